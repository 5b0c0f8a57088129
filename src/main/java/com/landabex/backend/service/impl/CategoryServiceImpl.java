/*
 * Product categories: create, read, rename and soft-delete. Names are unique among the active
 * categories; the seeded system category can be neither changed nor deleted. Deleting a category
 * soft-deletes its products too, and is refused while any of them still has stock.
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.dto.CategoryDto;
import com.landabex.backend.dto.CategoryRequest;
import com.landabex.backend.entity.Category;
import com.landabex.backend.exception.CategoryHasStockedProductsBlocksDeletionException;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.mapper.CategoryMapper;
import com.landabex.backend.repository.CategoryRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.service.CategoryService;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/**
 * Every public method runs in a Spring transaction, read-only for the lookups, and every lookup
 * goes only through categories whose deleted flag is false, so a soft-deleted category behaves as
 * absent.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CategoryServiceImpl implements CategoryService {

    private final CategoryRepository categoryRepository;
    private final ProductRepository productRepository;

    @Override
    @Transactional
    public CategoryDto createCategory(CategoryRequest request) {
        // The name is trimmed first; a missing request or a blank name fails with 400 before any
        // repository call.
        String name = requireName(request);
        // Only active categories count as a clash, so a soft-deleted category with the same name
        // gets past this check and is restored below.
        if (categoryRepository.existsByNameAndDeletedFalse(name)) {
            throw new ResponseStatusException(HttpStatus.CONFLICT,
                    "A category with this name already exists");
        }

        // A soft-deleted category of the same name is brought back rather than duplicated; a
        // rename may have left more than one, and the first is taken.
        Optional<Category> deleted = categoryRepository.findFirstByNameAndDeletedTrueOrderByIdAsc(name);
        Category category = deleted.orElseGet(Category::new);
        category.setName(name);
        // A restored category does not keep its old description: it is replaced by the request's
        // trimmed description, or null if that is blank.
        category.setDescription(trimToNull(request.getDescription()));
        // Needed for the restored row, which still carries deleted=true; for a new category it
        // only sets the flag explicitly.
        category.setDeleted(false);
        Category saved = categoryRepository.save(category);
        // When a row was restored, the saved id is that row's old id, not a new one.
        if (deleted.isPresent()) {
            log.info("Category '{}' (id {}) restored from soft delete", name, saved.getId());
        }
        return CategoryMapper.toDto(saved);
    }

    @Override
    @Transactional(readOnly = true)
    public CategoryDto getCategoryById(Long id) {
        // findActive gives not-found both for an unknown id and for a soft-deleted one.
        return CategoryMapper.toDto(findActive(id));
    }

    @Override
    @Transactional(readOnly = true)
    public CategoryDto getCategoryByName(String name) {
        // The lookup uses the trimmed name, so " Tools " finds a category stored as "Tools".
        String key = name != null ? name.trim() : null;
        return categoryRepository.findByNameAndDeletedFalse(key)
                .map(CategoryMapper::toDto)
                .orElseThrow(() -> new ResourceNotFoundException("Category not found with name: " + key));
    }

    @Override
    @Transactional(readOnly = true)
    public List<CategoryDto> getAllCategories() {
        // Sorting happens in memory by ascending id; ids 3, 1, 2 come out as 1, 2, 3.
        return categoryRepository.findAllByDeletedFalse().stream()
                .sorted(Comparator.comparing(Category::getId))
                .map(CategoryMapper::toDto)
                .toList();
    }

    @Override
    @Transactional
    public CategoryDto updateCategory(Long id, CategoryRequest request) {
        // The category is loaded before the system check, so an unknown id gives not-found rather
        // than a 400.
        Category category = findActive(id);
        requireNotSystem(category, "changed");
        String name = requireName(request);

        // Another active category already holding the new name blocks the rename; re-casing or
        // keeping the category's own name does not.
        categoryRepository.findByNameAndDeletedFalse(name)
                .filter(other -> !other.getId().equals(category.getId()))
                .ifPresent(other -> {
                    throw new ResponseStatusException(HttpStatus.CONFLICT,
                            "A category with this name already exists");
                });

        // Name and description are both replaced; leaving the description out of the request
        // clears it to null.
        category.setName(name);
        category.setDescription(trimToNull(request.getDescription()));
        return CategoryMapper.toDto(categoryRepository.save(category));
    }

    @Override
    @Transactional
    public void deleteCategory(Long id) {
        Category category = findActive(id);
        requireNotSystem(category, "deleted");

        // Only active, non-system products that track stock and have a quantity above zero block
        // deletion; a product with zero or negative stock, or one that does not track stock, is
        // soft-deleted with the category.
        long stocked = productRepository
                .countByCategoryIdAndDeletedFalseAndSystemFalseAndTrackStockTrueAndQuantityInStockGreaterThan(
                        id, BigDecimal.ZERO);
        if (stocked > 0) {
            throw new CategoryHasStockedProductsBlocksDeletionException(
                    "Category '" + category.getName() + "' cannot be deleted: " + stocked
                            + " of its products still have stock",
                    (int) stocked);
        }

        // Products are soft-deleted in the same transaction as the category, so an exception rolls
        // both back; the returned count is used only for the log line.
        int products = productRepository.softDeleteByCategoryId(id);
        category.setDeleted(true);
        categoryRepository.save(category);
        log.info("Category '{}' (id {}) deleted together with {} product(s)", category.getName(), id, products);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private Category findActive(Long id) {
        return categoryRepository.findByIdAndDeletedFalse(id)
                .orElseThrow(() -> new ResourceNotFoundException("Category not found with id: " + id));
    }

    /**
     * The verb completes the 400 message, e.g. "changed" gives "The system category cannot be
     * changed".
     */
    private static void requireNotSystem(Category category, String verb) {
        if (category.isSystem()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "The system category cannot be " + verb);
        }
    }

    private static String requireName(CategoryRequest request) {
        String name = request != null ? trimToNull(request.getName()) : null;
        if (name == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Category name is required");
        }
        return name;
    }

    /**
     * "  Tools " becomes "Tools", while null, "" and "   " all become null.
     */
    private static String trimToNull(String s) {
        return (s == null || s.isBlank()) ? null : s.trim();
    }
}
