/*
 * Handles create, read, update and delete for price lists, and upserts or deletes the price a list
 * assigns to one product packaging. Promotion to default always demotes the current default first,
 * inside the same transaction, via clearDefaultFlag. The default list cannot be un-flagged or
 * deleted here, and system lists cannot be deleted. Packaging prices are keyed by the (price list,
 * packaging) pair, with the currency falling back to the configured base currency. Entities become
 * DTOs only through toDto and toPackagingPriceDto.
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.PackagingPriceDto;
import com.landabex.backend.dto.PackagingPriceRequest;
import com.landabex.backend.dto.PriceListDto;
import com.landabex.backend.dto.PriceListRequest;
import com.landabex.backend.entity.PackagingPrice;
import com.landabex.backend.entity.PriceList;
import com.landabex.backend.entity.ProductPackaging;
import com.landabex.backend.repository.PackagingPriceRepository;
import com.landabex.backend.repository.PriceListRepository;
import com.landabex.backend.repository.ProductPackagingRepository;
import com.landabex.backend.service.PriceListService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manages price lists and the per-packaging prices within each list.
 *
 * <pre>
 * Price List
 *   └─ Packaging Price  (one row per packaging in the list)
 *        └─ Product Packaging  (belongs to a product)
 * </pre>
 *
 * Business rules enforced here:
 * <ul>
 *   <li>When assigning a new default, the previous one is demoted automatically.</li>
 *   <li>The default price list cannot be deleted or have its default flag removed directly.</li>
 *   <li>System-managed price lists cannot be deleted.</li>
 * </ul>
 */
@Service
@RequiredArgsConstructor
public class PriceListServiceImpl implements PriceListService {

    private final PriceListRepository priceListRepository;
    private final PackagingPriceRepository packagingPriceRepository;
    private final ProductPackagingRepository packagingRepository;
    /**
     * Used only to supply the base currency when a packaging price request gives none.
     */
    private final PackagedClientFeatures clientFeatures;

    // ─────────────────────────────────────────────────────────────────────────
    // Price List CRUD
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    @Transactional(readOnly = true)
    public List<PriceListDto> getAll() {
        // Maps every price list with no filtering, so system and default lists are included.
        return priceListRepository.findAll().stream()
                .map(this::toDto)
                .toList();
    }

    @Override
    @Transactional(readOnly = true)
    public PriceListDto getById(Long id) {
        // Throws a RuntimeException through findOrThrow when the id is unknown.
        return toDto(findOrThrow(id));
    }

    @Override
    @Transactional
    public PriceListDto create(PriceListRequest request) {
        // The demotion runs in the same transaction as the save, so if the save throws a
        // RuntimeException the old default's demotion is rolled back too.
        if (request.isDefault()) {
            // Demote any existing default before creating the new one
            clearDefaultFlag();
        }
        // This method never sets the system flag, so a list created here keeps whatever the entity
        // gives it by default.
        PriceList entity = new PriceList();
        entity.setNameEn(request.getNameEn());
        entity.setNameAr(request.getNameAr());
        entity.setDescription(request.getDescription());
        entity.setDefault(request.isDefault());
        return toDto(priceListRepository.save(entity));
    }

    @Override
    @Transactional
    public PriceListDto update(Long id, PriceListRequest request) {
        // Outcome by flags: current default with a request for false throws; non-default with a
        // request for true demotes the old default; unchanged flags just update the fields.
        PriceList entity = findOrThrow(id);

        // Protect the default list from being demoted
        if (entity.isDefault() && !request.isDefault()) {
            throw new RuntimeException("Cannot unset the default price list directly. " +
                    "Assign a different price list as default instead.");
        }

        if (request.isDefault() && !entity.isDefault()) {
            // Promotion: demote the current default first
            clearDefaultFlag();
        }

        entity.setNameEn(request.getNameEn());
        entity.setNameAr(request.getNameAr());
        entity.setDescription(request.getDescription());
        entity.setDefault(request.isDefault());
        return toDto(priceListRepository.save(entity));
    }

    @Override
    @Transactional
    public void delete(Long id) {
        // The system check runs first, so a list that is both system-managed and default gets the
        // system message.
        PriceList entity = findOrThrow(id);

        if (entity.isSystem()) {
            throw new RuntimeException("This is a system-managed price list and cannot be deleted.");
        }

        if (entity.isDefault()) {
            throw new RuntimeException("Cannot delete the default price list. " +
                    "Assign a different default first.");
        }

        priceListRepository.delete(entity);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Packaging prices within a price list
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    @Transactional(readOnly = true)
    public List<PackagingPriceDto> getPackagingPrices(Long priceListId) {
        // Does not check that the list exists; an unknown id yields whatever the repository
        // returns for it, typically an empty list.
        return packagingPriceRepository.findByPriceListId(priceListId).stream()
                .map(this::toPackagingPriceDto)
                .toList();
    }

    @Override
    @Transactional
    public PackagingPriceDto upsertPackagingPrice(Long priceListId, PackagingPriceRequest request) {
        // Both the list and the packaging must exist before anything is written; either one
        // missing throws.
        PriceList priceList = findOrThrow(priceListId);
        ProductPackaging packaging = packagingRepository.findById(request.getPackagingId())
                .orElseThrow(() -> new RuntimeException("Packaging not found: " + request.getPackagingId()));

        // If a price already exists for this packaging+list pair → update it
        PackagingPrice entry = packagingPriceRepository
                .findByPriceListIdAndPackagingId(priceListId, request.getPackagingId())
                .orElseGet(PackagingPrice::new);

        // For an existing entry these two setters repeat the values it was looked up by; for a new
        // one they set its key.
        entry.setPriceList(priceList);
        entry.setPackaging(packaging);
        entry.setPrice(request.getPrice());
        // A null currency in the request falls back to the configured base currency.
        entry.setCurrency(request.getCurrency() != null ? request.getCurrency() : clientFeatures.getBaseCurrency());

        return toPackagingPriceDto(packagingPriceRepository.save(entry));
    }

    @Override
    @Transactional
    public void deletePackagingPrice(Long priceListId, Long packagingId) {
        // No check that the list exists is made before the repository delete.
        packagingPriceRepository.deleteByPriceListIdAndPackagingId(priceListId, packagingId);
    }

    /**
     * Returns all packaging prices for a single product, across every price list.
     */
    @Override
    @Transactional(readOnly = true)
    public List<PackagingPriceDto> getPackagingPricesForProduct(Long productId) {
        // Only this path fills in the price list id and names; other callers of
        // toPackagingPriceDto leave them unset.
        return packagingPriceRepository.findByProductId(productId).stream()
                .map(pp -> {
                    PackagingPriceDto dto = toPackagingPriceDto(pp);
                    dto.setPriceListId(pp.getPriceList().getId());
                    dto.setPriceListName(pp.getPriceList().getNameEn());
                    dto.setPriceListNameAr(pp.getPriceList().getNameAr());
                    return dto;
                })
                .toList();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Private helpers
    // ─────────────────────────────────────────────────────────────────────────

    private PriceList findOrThrow(Long id) {
        return priceListRepository.findById(id)
                .orElseThrow(() -> new RuntimeException("Price list not found: " + id));
    }

    /** Demotes the current default price list (if any). */
    private void clearDefaultFlag() {
        // Demotes only the single row the repository returns; when no list is default, nothing
        // happens.
        priceListRepository.findByIsDefaultTrue().ifPresent(existing -> {
            existing.setDefault(false);
            priceListRepository.save(existing);
        });
    }

    private PriceListDto toDto(PriceList entity) {
        PriceListDto dto = new PriceListDto();
        dto.setId(entity.getId());
        dto.setNameEn(entity.getNameEn());
        dto.setNameAr(entity.getNameAr());
        dto.setDescription(entity.getDescription());
        dto.setDefault(entity.isDefault());
        dto.setSystem(entity.isSystem());
        return dto;
    }

    /**
     * Reads through packaging to its product, so every entry needs a packaging that has a product,
     * or this throws.
     */
    private PackagingPriceDto toPackagingPriceDto(PackagingPrice entity) {
        PackagingPriceDto dto = new PackagingPriceDto();
        dto.setId(entity.getId());
        dto.setPackagingId(entity.getPackaging().getId());
        dto.setPackagingName(entity.getPackaging().getName());
        dto.setProductId(entity.getPackaging().getProduct().getId());
        dto.setProductName(entity.getPackaging().getProduct().getName());
        dto.setPrice(entity.getPrice());
        dto.setCurrency(entity.getCurrency());
        return dto;
    }
}
