/*
 * Static conversions between product entities, their request and response DTOs, and the packaging
 * and recipe-line child rows. Reading copies entity fields to a DTO, shows a null yield as 1 and
 * sets the recipe flag from whether any ingredient rows exist. Writing through toEntity or
 * applyRequest copies the scalar fields and merges recipe lines through mergeIngredients. It then
 * settles the make-to-stock, trackStock and yield values and merges packaging rows by id, so at
 * least one packaging is always left. Recipe lines need a caller-supplied id-to-product lookup,
 * and the three-argument applyRequest passes none, so it throws when the request carries recipe
 * lines.
 */
package com.landabex.backend.mapper;

import com.landabex.backend.dto.ProductDto;
import com.landabex.backend.dto.ProductIngredientDto;
import com.landabex.backend.dto.ProductPackagingDto;
import com.landabex.backend.dto.ProductRequest;
import com.landabex.backend.entity.Category;
import com.landabex.backend.entity.Product;
import com.landabex.backend.entity.ProductIngredient;
import com.landabex.backend.entity.ProductPackaging;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongFunction;
import java.util.stream.Collectors;

public class ProductMapper {

    public static ProductDto toDto(Product product) {
        // A null entity gives a null DTO instead of an exception.
        if (product == null) return null;
        ProductDto dto = new ProductDto();
        dto.setId(product.getId());
        dto.setName(product.getName());
        dto.setCategory(CategoryMapper.toDto(product.getCategory()));
        dto.setDescription(product.getDescription());
        dto.setCostPrice(product.getCostPrice());
        dto.setQuantityInStock(product.getQuantityInStock());
        dto.setBaseUnit(product.getBaseUnit());
        dto.setPackagings(toPackagingDtoList(product.getPackagings()));
        dto.setBarcode(product.getBarcode());
        dto.setBarcodeType(product.getBarcodeType());
        dto.setWeighed(product.isWeighed());
        dto.setCreatedAt(product.getCreatedAt());
        dto.setUpdatedAt(product.getUpdatedAt());
        dto.setDeleted(product.isDeleted());
        dto.setTrackStock(product.isTrackStock());
        dto.setSystem(product.isSystem());
        dto.setPricingCurrency(product.getPricingCurrency());
        dto.setIngredients(toIngredientDtoList(product.getIngredients()));
        // The recipe flag is not stored: it is true only when at least one ingredient row exists.
        dto.setRecipe(product.getIngredients() != null && !product.getIngredients().isEmpty());
        dto.setCanBeIngredient(product.isCanBeIngredient());
        dto.setMakeToStock(product.isMakeToStock());
        // A null stored yield is shown as 1, the same default that applyRequest writes.
        dto.setRecipeYield(product.getRecipeYield() != null ? product.getRecipeYield() : BigDecimal.ONE);
        return dto;
    }

    /**
     * Creates a new entity from a request.
     *
     * @param ingredientLookup id → ingredient product (may be {@code null} when the
     *                         request carries no recipe lines)
     */
    public static Product toEntity(ProductRequest request, Category category,
                                   java.util.function.LongFunction<Product> ingredientLookup) {
        Product product = new Product();
        // A new product always starts not deleted; every other field comes from applyRequest, so
        // creating and updating share one code path.
        product.setDeleted(false);
        applyRequest(product, request, category, ingredientLookup);
        return product;
    }

    /**
     * No-lookup overload. Throws if the request carries recipe lines (callers
     * must use the four-arg variant in that case).
     */
    public static void applyRequest(Product product, ProductRequest request, Category category) {
        // A null lookup makes mergeIngredients throw IllegalStateException if the request has any
        // recipe lines; with none, the recipe is just cleared.
        applyRequest(product, request, category, null);
    }

    public static void applyRequest(Product product, ProductRequest request, Category category,
                                    java.util.function.LongFunction<Product> ingredientLookup) {
        product.setName(request.getName());
        product.setCategory(category);
        product.setDescription(request.getDescription());
        product.setCostPrice(request.getCostPrice());
        // A missing base unit falls back to a fixed default unit name, which also names the
        // default packaging that may be created at the end.
        product.setBaseUnit(request.getBaseUnit() != null ? request.getBaseUnit() : "قطعة");
        product.setBarcode(request.getBarcode());
        product.setBarcodeType(request.getBarcodeType());
        product.setWeighed(request.isWeighed());
        product.setPricingCurrency(request.getPricingCurrency());

        // ── Recipe / virtual-stock ──────────────────────────────────────────
        // Order matters: the recipe rows must be merged before we set trackStock
        // so a recipe-driven product can have its trackStock overridden correctly.
        boolean hasRecipeLines = request.getIngredients() != null
                && !request.getIngredients().isEmpty();
        product.setCanBeIngredient(request.isCanBeIngredient());
        // mergeIngredients sets trackStock itself, true when the recipe is cleared and false when
        // lines remain, so the trackStock branch below must run after it to override that value.
        mergeIngredients(product, request.getIngredients(), ingredientLookup);

        // Make-to-stock is kept only when there are recipe lines: a request with makeToStock true
        // and no ingredients stores false.
        product.setMakeToStock(hasRecipeLines && request.isMakeToStock());

        // Recipe-driven products are non-stock — the only exception is Make-to-Stock,
        // where the flag is forced true. For a plain recipe item it stays false.
        // A non-recipe product keeps the caller-controlled trackStock.
        if (product.isMakeToStock()) {
            // A make-to-stock recipe holds real stock, which overrides the false that
            // mergeIngredients just set.
            product.setTrackStock(true);
        } else if (!hasRecipeLines) {
            // A non-recipe product swaps the true set by mergeIngredients for the caller's choice,
            // while a plain recipe product skips both branches and keeps false.
            product.setTrackStock(request.isTrackStock());
        }

        // Recipe output yield: how many units one recipe batch produces.
        // Only a recipe product with a positive yield keeps it; anything else → 1.
        java.math.BigDecimal yield = request.getRecipeYield();
        // Example: a yield of 12 with recipe lines stores 12, but a yield of 0, a negative or null
        // yield, or 12 without recipe lines all store 1.
        boolean yieldApplies = hasRecipeLines && yield != null
                && yield.compareTo(java.math.BigDecimal.ZERO) > 0;
        product.setRecipeYield(yieldApplies ? yield : java.math.BigDecimal.ONE);

        // A null packaging list counts as empty, which removes every existing packaging that has
        // an id and then triggers the default-packaging fallback below.
        List<ProductPackagingDto> incoming =
                request.getPackagings() != null ? request.getPackagings() : Collections.emptyList();

        // Existing rows are indexed by id before removal so that incoming DTOs can be matched to
        // the managed rows and updated in place.
        Map<Long, ProductPackaging> existingById = new HashMap<>();
        for (ProductPackaging p : product.getPackagings()) {
            if (p.getId() != null) {
                existingById.put(p.getId(), p);
            }
        }
        Set<Long> keptIds = new HashSet<>();
        for (ProductPackagingDto d : incoming) {
            if (d.getId() != null) {
                keptIds.add(d.getId());
            }
        }
        // Removes existing rows whose id is missing from the request, while rows without an id
        // stay. Example: existing ids {1,2,3} and request ids {1,3} remove row 2.
        product.getPackagings().removeIf(p -> p.getId() != null && !keptIds.contains(p.getId()));

        for (ProductPackagingDto pdto : incoming) {
            ProductPackaging pkg;
            // A DTO id that matches no existing row is treated as new, so a fresh row is created
            // and attached rather than the call failing.
            if (pdto.getId() != null && existingById.containsKey(pdto.getId())) {
                pkg = existingById.get(pdto.getId());
            } else {
                pkg = new ProductPackaging();
                pkg.setProduct(product);
                product.getPackagings().add(pkg);
            }
            pkg.setName(pdto.getName());
            // A null conversion factor defaults to 1, which makes the packaging equal to one base
            // unit.
            pkg.setConversionFactor(
                    pdto.getConversionFactor() != null ? pdto.getConversionFactor() : BigDecimal.ONE);
            pkg.setBarcode(pdto.getBarcode());
            pkg.setDefault(pdto.isDefault());
        }

        // Ensures the product keeps at least one packaging: if none remain, a default named after
        // the base unit with factor 1 is added.
        if (product.getPackagings().isEmpty()) {
            ProductPackaging base = new ProductPackaging();
            base.setProduct(product);
            base.setName(product.getBaseUnit());
            base.setConversionFactor(BigDecimal.ONE);
            base.setDefault(true);
            product.getPackagings().add(base);
        }
    }

    /**
     * Sync {@link ProductIngredient} rows on a product from the request DTO.
     *
     * <p>Strategy:
     * <ul>
     *   <li>An empty / null incoming list clears all recipe rows → product is
     *       made a standard tracked (non-recipe) item.</li>
     *   <li>Otherwise, replace the row set, dropping rows whose id is absent
     *       from the incoming list. Rows with matching ids are updated in
     *       place; rows without ids are created.</li>
     * </ul>
     *
     * <p>The DTO references ingredients by id, so this method takes an
     * {@link java.util.function.LongFunction} that resolves an id → {@link Product}.
     */
    public static void mergeIngredients(
            Product product,
            List<ProductIngredientDto> incoming,
            java.util.function.LongFunction<Product> ingredientLookup) {

        // A null list is handled the same as an empty one.
        List<ProductIngredientDto> dtos = incoming != null ? incoming : Collections.emptyList();

        if (dtos.isEmpty()) {
            // Standard tracked product: drop all recipe lines.
            product.getIngredients().clear();
            // Clearing the recipe turns stock tracking on, and applyRequest may then replace this
            // with the request's trackStock.
            product.setTrackStock(true);
            return;
        }

        // The lookup is only required once recipe lines exist, so callers with no recipe may pass
        // null.
        if (ingredientLookup == null) {
            throw new IllegalStateException(
                    "ingredientLookup is required when saving recipe lines");
        }

        Map<Long, ProductIngredient> existingById = new HashMap<>();
        for (ProductIngredient row : product.getIngredients()) {
            if (row.getId() != null) existingById.put(row.getId(), row);
        }
        Set<Long> keptIds = new HashSet<>();
        for (ProductIngredientDto d : dtos) {
            if (d.getId() != null) keptIds.add(d.getId());
        }
        // Uses the same id-based merge as packagings: existing rows whose id is missing from the
        // request are dropped, and rows without an id stay.
        product.getIngredients().removeIf(row -> row.getId() != null && !keptIds.contains(row.getId()));

        // Each line is checked just before it is applied, so a failing line throws after earlier
        // lines have already been written to the entity. If every line passes, trackStock is set
        // to false once the loop ends.
        for (ProductIngredientDto dto : dtos) {
            if (dto.getIngredientProductId() == null) {
                throw new IllegalArgumentException("ingredientProductId is required for each recipe line");
            }
            // The quantity must be strictly positive, so both 0 and null are rejected.
            if (dto.getQuantity() == null || dto.getQuantity().compareTo(BigDecimal.ZERO) <= 0) {
                throw new IllegalArgumentException("ingredient quantity must be greater than zero");
            }
            // Guard: a product can never be an ingredient of itself.
            if (product.getId() != null && product.getId().equals(dto.getIngredientProductId())) {
                throw new IllegalArgumentException("A product cannot be an ingredient of itself");
            }
            // The referenced product is resolved through the caller's function, then rejected if
            // it is deleted or not flagged as usable as an ingredient.
            Product raw = ingredientLookup.apply(dto.getIngredientProductId());
            if (raw.isDeleted()) {
                throw new IllegalArgumentException(
                        "Ingredient product is deleted: " + dto.getIngredientProductId());
            }
            if (!raw.isCanBeIngredient()) {
                throw new IllegalArgumentException(
                        "Only products flagged as ingredients can be used in a recipe: "
                                + dto.getIngredientProductId());
            }

            ProductIngredient row;
            // A DTO id that matches no existing row creates a new row rather than failing.
            if (dto.getId() != null && existingById.containsKey(dto.getId())) {
                row = existingById.get(dto.getId());
            } else {
                row = new ProductIngredient();
                row.setParentProduct(product);
                product.getIngredients().add(row);
            }
            // The parent is set again for matched rows too, so every row left in the list points
            // at this product.
            row.setParentProduct(product);
            row.setIngredient(raw);
            row.setQuantity(dto.getQuantity());
        }

        // Recipe-driven products are non-stock.
        product.setTrackStock(false);
    }

    /**
     * A null list maps to an empty list; otherwise elements map one-for-one in the same order.
     */
    public static List<ProductPackagingDto> toPackagingDtoList(List<ProductPackaging> packagings) {
        if (packagings == null) {
            return Collections.emptyList();
        }
        return packagings.stream().map(ProductMapper::toPackagingDto).collect(Collectors.toList());
    }

    public static ProductPackagingDto toPackagingDto(ProductPackaging p) {
        if (p == null) return null;
        ProductPackagingDto dto = new ProductPackagingDto();
        dto.setId(p.getId());
        dto.setName(p.getName());
        dto.setConversionFactor(p.getConversionFactor());
        dto.setBarcode(p.getBarcode());
        dto.setDefault(p.isDefault());
        return dto;
    }

    public static List<ProductIngredientDto> toIngredientDtoList(List<ProductIngredient> rows) {
        // Null and empty lists both map to an immutable empty list.
        if (rows == null || rows.isEmpty()) return Collections.emptyList();
        return rows.stream().map(ProductMapper::toIngredientDto).collect(Collectors.toList());
    }

    public static ProductIngredientDto toIngredientDto(ProductIngredient row) {
        if (row == null) return null;
        ProductIngredientDto dto = new ProductIngredientDto();
        dto.setId(row.getId());
        dto.setQuantity(row.getQuantity());
        // A row with no ingredient product gives a DTO with only id and quantity. Otherwise
        // ingredientStock holds the ingredient's current on-hand quantity.
        if (row.getIngredient() != null) {
            dto.setIngredientProductId(row.getIngredient().getId());
            dto.setIngredientName(row.getIngredient().getName());
            dto.setIngredientBaseUnit(row.getIngredient().getBaseUnit());
            dto.setIngredientStock(row.getIngredient().getQuantityInStock());
        }
        return dto;
    }
}
