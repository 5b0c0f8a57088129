package com.landabex.backend.service.impl;

import com.landabex.accounting.event.CostAdjustmentPostedEvent;
import com.landabex.accounting.service.AccountingService;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.BulkPriceUpdateDto;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.dto.ProductDto;
import com.landabex.backend.dto.ProductIngredientDto;
import com.landabex.backend.dto.ProductLookupDto;
import com.landabex.backend.dto.ProductPackagingDto;
import com.landabex.backend.dto.ProductRequest;
import com.landabex.backend.dto.RepricePreviewDto;
import com.landabex.backend.dto.RepriceResultDto;
import com.landabex.backend.entity.AdjustmentReason;
import com.landabex.backend.entity.Category;
import com.landabex.backend.entity.PackagingPrice;
import com.landabex.backend.entity.PriceList;
import com.landabex.backend.entity.Product;
import com.landabex.backend.entity.ProductBatch;
import com.landabex.backend.entity.ProductIngredient;
import com.landabex.backend.entity.ProductPackaging;
import com.landabex.backend.entity.StockAdjustment;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.mapper.ProductMapper;
import com.landabex.backend.repository.CategoryRepository;
import com.landabex.backend.repository.PackagingPriceRepository;
import com.landabex.backend.repository.PriceListRepository;
import com.landabex.backend.repository.ProductBatchRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.repository.PurchaseItemRepository;
import com.landabex.backend.repository.SaleItemRepository;
import com.landabex.backend.repository.StockAdjustmentRepository;
import com.landabex.backend.service.AuditService;
import com.landabex.backend.service.ProductService;
import com.landabex.backend.service.StockAdjustmentService;
import com.landabex.backend.service.pricing.RepriceCalculator;
import com.landabex.backend.util.DbUtil;
import com.landabex.backend.util.MoneyTolerance;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

@Service
@RequiredArgsConstructor
@Slf4j
public class ProductServiceImpl implements ProductService {

    private static final Set<String> ALLOWED_PRICING_CURRENCIES = Set.of("USD", "SYP");

    // Audit constants for the bulk reprice.
    static final String BULK_REPRICE_ACTION = "BULK_REPRICE";
    static final String BULK_REPRICE_ENTITY_TYPE = "BULK_REPRICE";
    // Entity id recorded when the reprice is scoped to an explicit product
    // selection rather than a category; the selected ids are in the snapshot.
    static final long BULK_REPRICE_SELECTION_ENTITY_ID = 0L;

    private final ProductRepository productRepository;

    private final ProductBatchRepository productBatchRepository;

    private final CategoryRepository categoryRepository;

    private final StockAdjustmentService stockAdjustmentService;

    private final StockAdjustmentRepository stockAdjustmentRepository;

    private final SaleItemRepository saleItemRepository;

    private final PurchaseItemRepository purchaseItemRepository;

    private final AccountingService accountingService;

    private final PackagedClientFeatures clientFeatures;

    private final PackagingPriceRepository packagingPriceRepository;

    private final PriceListRepository priceListRepository;

    private final ApplicationEventPublisher eventPublisher;

    private final AuditService auditService;

    private final com.landabex.backend.service.EffectiveRateService effectiveRateService;

    @Override
    @Transactional
    public ProductDto addProduct(ProductRequest request) {
        normalizePricingCurrency(request);
        normalizeProductRecipes(request);

        checkCircularDependency(null, ingredientProductIdsOf(request));

        Category category = categoryRepository.findById(request.getCategoryId())
                .orElseThrow(() -> new ResourceNotFoundException(
                        "Category not found with id: " + request.getCategoryId()));

        if (productRepository.existsByNameIgnoreCaseAndCategoryIdAndDeletedFalse(
                request.getName().trim(), request.getCategoryId())) {
            throw new ResponseStatusException(HttpStatus.CONFLICT,
                    "A product with this name already exists in the selected category");
        }

        if (request.getBarcode() != null && !request.getBarcode().isBlank()
                && productRepository.existsByBarcodeAndDeletedFalse(request.getBarcode().trim())) {
            throw new ResponseStatusException(HttpStatus.CONFLICT,
                    "BARCODE_DUPLICATE: This barcode is already assigned to another product.");
        }

        Product product = ProductMapper.toEntity(request, category, this::resolveIngredientProduct);
        applyProductPricingGuardrails(product);
        product.setQuantityInStock(BigDecimal.ZERO);
        Product saved = productRepository.save(product);

        BigDecimal openingQty = request.getOpeningQuantity() != null
                ? request.getOpeningQuantity()
                : BigDecimal.ZERO;
        if (openingQty.compareTo(BigDecimal.ZERO) > 0 && product.getIngredients().isEmpty()) {
            BigDecimal baseUnits = toBaseUnits(saved, request.getOpeningPackagingIndex(), openingQty);
            stockAdjustmentService.recordSystemAdjustment(saved, baseUnits,
                    AdjustmentReason.OPENING_STOCK, "Initial stock on product creation",
                    null, null);

            // Opening stock with an expiry date also goes into a batch, upserted
            // by expiry date rather than blindly inserted.
            if (request.getOpeningStockExpiryDate() != null) {
                upsertOpeningStockBatch(saved, request.getOpeningStockExpiryDate(),
                        baseUnits);
            }
        }

        // Re-fetch from DB so the return value reflects the stored state.
        return ProductMapper.toDto(productRepository.findById(saved.getId()).orElse(saved));
    }

    @Override
    @Transactional(readOnly = true)
    public ProductDto getProductById(Long id) {
        Product product = productRepository.findByIdAndDeletedFalseWithRecipe(id)
                .orElseThrow(() -> new ResourceNotFoundException("Product not found with id: " + id));
        ProductDto dto = ProductMapper.toDto(product);
        // Same opening-stock rule as the paginated list.
        enrichOpeningStockCorrectable(List.of(dto));
        // Fill each packaging's selling price from the default price list.
        enrichSellingPrice(List.of(dto));
        return dto;
    }

    @Override
    @Transactional(readOnly = true)
    public List<ProductDto> getAllProducts() {
        return productRepository.findByDeletedFalseOrderByIdDesc()
                .stream()
                .map(ProductMapper::toDto)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<ProductLookupDto> getProductsForLookup() {
        List<ProductLookupDto> products = stitchLookupPackagings(
                productRepository.findAllSellableForLookup(),
                productRepository.findAllPackagingLookupRowsForSellable());
        stitchRecipeIngredients(products);
        return products;
    }

    @Override
    @Transactional(readOnly = true)
    public List<ProductLookupDto> getProductsCatalogForLookup() {
        return stitchLookupPackagings(
                productRepository.findAllCatalogForLookup(),
                productRepository.findAllPackagingLookupRowsForCatalog());
    }

    @Override
    @Transactional(readOnly = true)
    public List<ProductLookupDto> getRawMaterialsForLookup() {
        // Raw-material lookups also carry their recipe ingredient rows.
        List<ProductLookupDto> materials = stitchLookupPackagings(
                productRepository.findAllCanBeIngredientForLookup(),
                productRepository.findAllPackagingLookupRowsForIngredients());
        stitchRecipeIngredients(materials);
        return materials;
    }

    @Override
    @Transactional(readOnly = true)
    public List<ProductDto> getAllRawMaterials() {
        return productRepository.findAllByCanBeIngredientTrueAndDeletedFalse()
                .stream()
                .map(ProductMapper::toDto)
                .collect(Collectors.toList());
    }

    private List<ProductLookupDto> stitchLookupPackagings(
            List<ProductLookupDto> products,
            List<Object[]> packagingRows) {
        if (products.isEmpty()) return products;

        // Group raw packaging rows by product ID and collect all packaging IDs.
        Map<Long, List<ProductLookupDto.PackagingLookup>> byProductId = new HashMap<>();
        Map<Long, ProductLookupDto.PackagingLookup> byPackagingId = new HashMap<>();

        for (Object[] row : packagingRows) {
            Long productId = (Long) row[0];
            ProductLookupDto.PackagingLookup pkg = (ProductLookupDto.PackagingLookup) row[1];
            byProductId.computeIfAbsent(productId, k -> new ArrayList<>()).add(pkg);
            if (pkg.getId() != null) {
                byPackagingId.put(pkg.getId(), pkg);
            }
        }

        // Stitch selling prices in a single batch query (default price list only).
        if (!byPackagingId.isEmpty()) {
            List<PackagingPrice> defaultPrices =
                    packagingPriceRepository.findDefaultPricesForPackagingIds(byPackagingId.keySet());
            for (PackagingPrice pp : defaultPrices) {
                ProductLookupDto.PackagingLookup lookup =
                        byPackagingId.get(pp.getPackaging().getId());
                if (lookup != null) {
                    lookup.setRetailPrice(pp.getPrice());
                    lookup.setPriceCurrency(pp.getCurrency());
                }
            }

            // Fallback for packagings without a default-list price: take a price
            // from any list. One batched query for just the still-null ids.
            Set<Long> stillNull = byPackagingId.entrySet().stream()
                    .filter(e -> e.getValue().getRetailPrice() == null)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
            if (!stillNull.isEmpty()) {
                List<PackagingPrice> fallbackPrices =
                        packagingPriceRepository.findAnyPriceForPackagingIds(stillNull);
                for (PackagingPrice pp : fallbackPrices) {
                    ProductLookupDto.PackagingLookup lookup =
                            byPackagingId.get(pp.getPackaging().getId());
                    if (lookup != null && lookup.getRetailPrice() == null) {
                        lookup.setRetailPrice(pp.getPrice());
                        lookup.setPriceCurrency(pp.getCurrency());
                    }
                }
            }
        }

        // Attach packagings to each product in the response list.
        for (ProductLookupDto p : products) {
            List<ProductLookupDto.PackagingLookup> pkgs = byProductId.get(p.getId());
            if (pkgs != null) {
                p.setPackagings(pkgs);
            }
        }

        return products;
    }

    /**
     * Computes {@code recipeAvailableQuantity} for every recipe product in the given list
     * with a single batch query, from the live stock of the recipe's ingredients.
     *
     * <p>Skipped when the {@code productRecipes} feature is disabled.</p>
     */
    private void enrichRecipeAvailability(List<ProductDto> products) {
        if (!clientFeatures.isProductRecipesEnabled() || products.isEmpty()) return;

        // No recipe products on this page — skip the batch query.
        if (products.stream().noneMatch(ProductDto::isRecipe)) return;

        // Flat lookup index: parentId → list of ingredient lookup rows.
        Map<Long, List<ProductLookupDto.RecipeIngredientLookup>> byParentId = new HashMap<>();
        for (Object[] row : productRepository.findAllRecipeIngredientLookupRows()) {
            Long parentId = DbUtil.toLong(row[0]);
            boolean trackStock = row[5] != null && Boolean.TRUE.equals(row[5]);
            ProductLookupDto.RecipeIngredientLookup ing = new ProductLookupDto.RecipeIngredientLookup(
                    DbUtil.toLong(row[1]),
                    DbUtil.toDecimal(row[2]),
                    DbUtil.toDecimal(row[3]),
                    (String) row[4],
                    trackStock);
            byParentId.computeIfAbsent(parentId, k -> new ArrayList<>()).add(ing);
        }

        for (ProductDto p : products) {
            if (!p.isRecipe()) continue;
            p.setRecipeAvailableQuantity(
                    computeRecipeAvailableQuantity(byParentId.get(p.getId()), p.getRecipeYield()));
        }
    }

    /**
     * Shared calculation: given the ingredient lines for one recipe product, returns
     * {@code floor(min over tracked ingredients of (remaining_i × yield / quantityPerBase_i)) }
     * in parent units. Untracked ingredients are ignored for MIN-across-inputs purposes; if
     * every ingredient is untracked, returns {@code null} ("unlimited / not tracked").
     * Empty list ⇒ {@code ZERO} (no recipe defined, can't make anything).
     */
    private BigDecimal computeRecipeAvailableQuantity(
            List<ProductLookupDto.RecipeIngredientLookup> lines, BigDecimal recipeYield) {
        if (lines == null || lines.isEmpty()) return BigDecimal.ZERO;
        BigDecimal yield = recipeYield != null && recipeYield.compareTo(BigDecimal.ZERO) > 0
                ? recipeYield : BigDecimal.ONE;
        BigDecimal minUnits = null;
        boolean anyTracked = false;
        for (ProductLookupDto.RecipeIngredientLookup ing : lines) {
            if (!ing.isTrackStock()) continue;
            anyTracked = true;
            BigDecimal perBatch = ing.getQuantityPerBase();
            if (perBatch == null || perBatch.compareTo(BigDecimal.ZERO) <= 0) continue;
            BigDecimal remaining = ing.getQuantityInStock() != null
                    ? ing.getQuantityInStock() : BigDecimal.ZERO;
            BigDecimal units = remaining.multiply(yield)
                    .divide(perBatch, 0, RoundingMode.FLOOR);
            if (minUnits == null || units.compareTo(minUnits) < 0) {
                minUnits = units;
            }
        }
        if (!anyTracked) return null;
        return minUnits != null ? minUnits.max(BigDecimal.ZERO) : BigDecimal.ZERO;
    }

    /** Effective stock for display/filtering. Recipe products use availability, not direct stock. */
    private BigDecimal effectiveStock(ProductDto product) {
        if (product.isRecipe() && product.getRecipeAvailableQuantity() != null) {
            return product.getRecipeAvailableQuantity();
        }
        return product.getQuantityInStock() != null ? product.getQuantityInStock() : BigDecimal.ZERO;
    }

    /**
     * Batch-enriches {@code nearestExpiryDate} and {@code activeBatchCount} for every
     * product in the list with a single GROUP BY query. No-op when no products to enrich.
     */
    private void enrichBatchExpiry(List<ProductDto> products) {
        if (products.isEmpty()) {
            return;
        }
        List<Long> productIds = products.stream().map(ProductDto::getId).collect(Collectors.toList());
        Map<Long, Object[]> summaryByProductId = new java.util.HashMap<>();
        for (Object[] row : productBatchRepository.findActiveBatchSummaryByProductIds(productIds)) {
            summaryByProductId.put((Long) row[0], row);
        }
        for (ProductDto product : products) {
            Object[] row = summaryByProductId.get(product.getId());
            if (row == null) {
                product.setActiveBatchCount(0);
                continue;
            }
            product.setNearestExpiryDate((java.time.LocalDate) row[1]);
            product.setActiveBatchCount(((Number) row[2]).intValue());
        }
    }

    /**
     * Batch-enriches {@code openingStockCorrectable} for every product in the list with a
     * few bulk {@code IN} queries rather than per-product existence checks.
     */
    private void enrichOpeningStockCorrectable(List<ProductDto> products) {
        if (products.isEmpty()) {
            return;
        }
        List<Long> ids = products.stream()
                .filter(p -> !p.isSystem() && !p.isRecipe())
                .map(ProductDto::getId)
                .collect(java.util.stream.Collectors.toList());
        if (ids.isEmpty()) {
            return;
        }

        java.util.Collection<Long> withNonOpeningAdjustment = stockAdjustmentRepository
                .findProductIdsWithNonOpeningAdjustment(ids, AdjustmentReason.OPENING_STOCK);
        Set<Long> withSales = saleItemRepository.findDistinctProductIdsIn(ids);
        Set<Long> withPurchases = purchaseItemRepository.findDistinctProductIdsIn(ids);

        for (ProductDto product : products) {
            if (product.isSystem() || product.isRecipe()) {
                continue;
            }
            boolean correctable = !withNonOpeningAdjustment.contains(product.getId())
                    && !withSales.contains(product.getId())
                    && !withPurchases.contains(product.getId());
            product.setOpeningStockCorrectable(correctable);
        }
    }

    /**
     * Fills each packaging's {@code retailPrice}/{@code priceCurrency} from the
     * default price list. One batched query for the whole page, mirroring the
     * lookup variant above.
     */
    private void enrichSellingPrice(List<ProductDto> products) {
        if (products.isEmpty()) {
            return;
        }
        Map<Long, ProductPackagingDto> byPackagingId = new HashMap<>();
        for (ProductDto p : products) {
            if (p.getPackagings() == null) continue;
            for (ProductPackagingDto pkg : p.getPackagings()) {
                if (pkg.getId() != null) {
                    byPackagingId.put(pkg.getId(), pkg);
                }
            }
        }
        if (byPackagingId.isEmpty()) {
            return;
        }
        List<PackagingPrice> defaultPrices =
                packagingPriceRepository.findDefaultPricesForPackagingIds(byPackagingId.keySet());
        for (PackagingPrice pp : defaultPrices) {
            ProductPackagingDto pkg = byPackagingId.get(pp.getPackaging().getId());
            if (pkg != null) {
                pkg.setRetailPrice(pp.getPrice());
                pkg.setPriceCurrency(pp.getCurrency());
            }
        }
    }

    private void stitchRecipeIngredients(List<ProductLookupDto> products) {
        if (!clientFeatures.isProductRecipesEnabled() || products.isEmpty()) return;

        Map<Long, List<ProductLookupDto.RecipeIngredientLookup>> byParentId = new HashMap<>();
        for (Object[] row : productRepository.findAllRecipeIngredientLookupRows()) {
            Long parentId = DbUtil.toLong(row[0]);
            boolean trackStock = row[5] != null && Boolean.TRUE.equals(row[5]);
            ProductLookupDto.RecipeIngredientLookup ingredient = new ProductLookupDto.RecipeIngredientLookup(
                    DbUtil.toLong(row[1]),
                    DbUtil.toDecimal(row[2]),
                    DbUtil.toDecimal(row[3]),
                    (String) row[4],
                    trackStock);
            byParentId.computeIfAbsent(parentId, k -> new ArrayList<>()).add(ingredient);
        }

        for (ProductLookupDto product : products) {
            List<ProductLookupDto.RecipeIngredientLookup> lines = byParentId.get(product.getId());
            if (lines != null && !lines.isEmpty()) {
                product.setRecipe(true);
                product.setRecipeIngredients(lines);
            }
        }
    }

    @Override
    @Transactional(readOnly = true)
    public PaginatedResponse<ProductDto> getProducts(
            int page, int size, String search, Long categoryId,
            String stockFilter, String recipeFilter, String sortBy, String sortOrder) {
        Sort.Direction direction = "desc".equalsIgnoreCase(sortOrder)
                ? Sort.Direction.DESC : Sort.Direction.ASC;

        Sort sort;
        switch (sortBy != null ? sortBy.toLowerCase() : "id") {
            case "name":
                sort = Sort.by(direction, "name");
                break;
            case "price":
                sort = Sort.by(direction, "costPrice");
                break;
            case "stock":
                sort = Sort.by(direction, "quantityInStock");
                break;
            case "category":
                sort = Sort.by(direction, "category.name");
                break;
            default:
                sort = Sort.by(direction, "id");
                break;
        }

        Pageable pageable = PageRequest.of(page, size, sort);

        String searchParam = (search != null && !search.trim().isEmpty()) ? search.trim() : null;
        String recipeFilterParam = (recipeFilter != null && !recipeFilter.isEmpty())
                ? recipeFilter.toLowerCase() : null;

        Page<Product> productPage = productRepository.findFiltered(
                searchParam, null, categoryId, recipeFilterParam, null, pageable);

        List<ProductDto> products = productPage.getContent().stream()
                .map(ProductMapper::toDto)
                .collect(Collectors.toList());

        enrichRecipeAvailability(products);
        enrichBatchExpiry(products);
        enrichOpeningStockCorrectable(products);
        enrichSellingPrice(products);

        // Stock filter has no DB-level predicate (it is computed from recipe
        // availability or stored stock, both materialized here), so it is
        // applied post-fetch. Because of that, `totalElements` and `totalPages`
        // reflect the unfiltered query.
        if (stockFilter != null && !stockFilter.isEmpty()) {
            switch (stockFilter.toLowerCase()) {
                case "instock":
                    products = products.stream()
                            .filter(p -> effectiveStock(p).compareTo(BigDecimal.ZERO) > 0)
                            .collect(Collectors.toList());
                    break;
                case "outofstock":
                    products = products.stream()
                            .filter(p -> effectiveStock(p).compareTo(BigDecimal.ZERO) == 0)
                            .collect(Collectors.toList());
                    break;
                case "lowstock":
                    products = products.stream()
                            .filter(p -> {
                                BigDecimal stock = effectiveStock(p);
                                return stock.compareTo(BigDecimal.ZERO) > 0
                                        && stock.compareTo(BigDecimal.TEN) <= 0;
                            })
                            .collect(Collectors.toList());
                    break;
                default:
                    break;
            }
        }

        PaginatedResponse<ProductDto> response = new PaginatedResponse<>();
        response.setContent(products);
        response.setPage(page);
        response.setSize(size);
        response.setTotalElements(productPage.getTotalElements());
        response.setTotalPages(productPage.getTotalPages());
        response.setFirst(page == 0);
        response.setLast(page >= productPage.getTotalPages() - 1);

        return response;
    }

    @Override
    @Transactional
    public ProductDto updateProduct(Long id, ProductRequest request) {
        normalizePricingCurrency(request);
        normalizeProductRecipes(request);
        checkCircularDependency(id, ingredientProductIdsOf(request));
        // Fetch with the recipe loaded so its ingredient rows can be updated in place.
        Product product = productRepository.findByIdAndDeletedFalseWithRecipe(id)
                .orElseThrow(() -> new ResourceNotFoundException("Product not found with id: " + id));
        Category category = categoryRepository.findById(request.getCategoryId())
                .orElseThrow(() -> new ResourceNotFoundException(
                        "Category not found with id: " + request.getCategoryId()));

        if (productRepository.existsByNameIgnoreCaseAndCategoryIdAndDeletedFalseAndIdNot(
                request.getName().trim(), request.getCategoryId(), id)) {
            throw new ResponseStatusException(HttpStatus.CONFLICT,
                    "A product with this name already exists in the selected category");
        }

        if (request.getBarcode() != null && !request.getBarcode().isBlank()
                && productRepository.existsByBarcodeAndDeletedFalseAndIdNot(request.getBarcode().trim(), id)) {
            throw new ResponseStatusException(HttpStatus.CONFLICT,
                    "BARCODE_DUPLICATE: This barcode is already assigned to another product.");
        }

        // Block direct cost-price changes when the product is NOT a recipe AND has stock on hand.
        // The path for that is adjustCost(), which posts a cost adjustment event.
        // Recipe products derive their cost from ingredients, not from this field directly.
        if (product.getIngredients().isEmpty()) {
            BigDecimal oldCost = product.getCostPrice() != null ? product.getCostPrice() : BigDecimal.ZERO;
            BigDecimal requestedCost = request.getCostPrice() != null ? request.getCostPrice() : BigDecimal.ZERO;
            BigDecimal qty = product.getQuantityInStock() != null ? product.getQuantityInStock() : BigDecimal.ZERO;
            if (!MoneyTolerance.isUnchanged(oldCost, requestedCost) && qty.compareTo(BigDecimal.ZERO) > 0) {
                throw new ResponseStatusException(HttpStatus.CONFLICT,
                        "Cost price cannot be changed directly when stock is on hand. "
                        + "Use the 'Adjust Cost' action to revalue inventory with a journal entry.");
            }
        }

        // Block turning stock tracking OFF while units are still in stock; the
        // stock has to be zeroed first through a stock adjustment. Recipe
        // products are exempt here.
        if (product.getIngredients().isEmpty()
                && product.isTrackStock() && !request.isTrackStock()) {
            BigDecimal qty = product.getQuantityInStock() != null
                    ? product.getQuantityInStock() : BigDecimal.ZERO;
            if (qty.compareTo(BigDecimal.ZERO) > 0) {
                throw new ResponseStatusException(HttpStatus.CONFLICT,
                        "Cannot stop tracking stock while inventory is on hand ("
                        + qty + " " + product.getBaseUnit() + "). "
                        + "Zero out the stock first (Adjust Stock), then turn off tracking.");
            }
        }

        ProductMapper.applyRequest(product, request, category, this::resolveIngredientProduct);
        applyProductPricingGuardrails(product);
        return ProductMapper.toDto(productRepository.save(product));
    }

    /**
     * Replaces the recipe ingredients of a product in a single transaction.
     *
     * @param recipeYield   output multiplier; {@code null} or non-positive resets to 1
     * @param makeToStock   requested make-to-stock flag; {@code null} keeps the current
     *                      value. Make-to-stock is only kept while the recipe has ingredients.
     * @param ingredients   full replacement list of ingredient lines
     */
    @Override
    @Transactional
    public ProductDto replaceRecipeIngredients(Long productId, java.math.BigDecimal recipeYield,
                                               Boolean makeToStock,
                                               List<ProductIngredientDto> ingredients) {
        // Keep this a real backend gate, not merely a UI affordance.
        if (!clientFeatures.isProductRecipesEnabled()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN,
                    "productRecipes feature is not enabled");
        }
        List<Long> ingredientProductIds = ingredients == null ? List.of()
                : ingredients.stream()
                        .map(ProductIngredientDto::getIngredientProductId)
                        .filter(id -> id != null)
                        .distinct()
                        .collect(Collectors.toList());
        checkCircularDependency(productId, ingredientProductIds);
        Product product = productRepository.findByIdAndDeletedFalseWithRecipe(productId)
                .orElseThrow(() -> new ResourceNotFoundException("Product not found with id: " + productId));

        product.setRecipeYield(recipeYield != null && recipeYield.compareTo(java.math.BigDecimal.ZERO) > 0
                ? recipeYield : java.math.BigDecimal.ONE);
        ProductMapper.mergeIngredients(product, ingredients, this::resolveIngredientProduct);
        // Decided after the merge so it observes the new ingredients: an empty
        // recipe is never make-to-stock. An omitted flag keeps the current value.
        boolean effectiveMakeToStock = (makeToStock != null ? makeToStock : product.isMakeToStock())
                && !product.getIngredients().isEmpty();
        // Same guard as in updateProduct: an untracked product must not keep
        // a stored quantity on hand.
        if (!effectiveMakeToStock && !product.isTrackStock()) {
            BigDecimal qty = product.getQuantityInStock() != null
                    ? product.getQuantityInStock() : BigDecimal.ZERO;
            if (qty.compareTo(BigDecimal.ZERO) > 0) {
                throw new ResponseStatusException(HttpStatus.CONFLICT,
                        "Cannot stop tracking stock while inventory is on hand ("
                        + qty + " " + product.getBaseUnit() + "). "
                        + "Zero out the stock first (Adjust Stock), then turn off tracking.");
            }
        }
        product.setMakeToStock(effectiveMakeToStock);
        // A make-to-stock product always tracks stock.
        if (product.isMakeToStock()) {
            product.setTrackStock(true);
        }
        applyProductPricingGuardrails(product);
        return ProductMapper.toDto(productRepository.save(product));
    }

    /**
     * Re-values on-hand inventory to a corrected cost price. The {@code newCostPrice}
     * is interpreted in the product's {@code pricingCurrency} (or base currency when
     * none is set). For foreign-currency pricing products, {@code currencyRate} is
     * used to convert the delta to the base accounting currency.
     *
     * Formula:
     *   Δcost = newCostPrice − oldCostPrice   (in pricing currency)
     *   adjustmentBase = Δcost × qtyInStock   (converted to base currency)
     */
    @Override
    @Transactional
    public ProductDto adjustCost(Long id, com.landabex.backend.dto.AdjustCostRequest request) {
        BigDecimal newCost = request.getNewCostPrice();
        if (newCost == null || newCost.signum() < 0) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "New cost price must be zero or greater");
        }

        Product product = productRepository.findByIdAndDeletedFalse(id)
                .orElseThrow(() -> new ResourceNotFoundException("Product not found with id: " + id));

        if (product.isSystem()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "System products cannot have their cost adjusted");
        }
        // A recipe's cost is derived from its ingredients (applyProductPricingGuardrails).
        if (!product.getIngredients().isEmpty()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN,
                    "Recipe product cost is derived from ingredients. Adjust ingredient costs through purchases instead.");
        }

        BigDecimal oldCost = product.getCostPrice() != null ? product.getCostPrice() : BigDecimal.ZERO;
        if (MoneyTolerance.isUnchanged(oldCost, newCost)) {
            return ProductMapper.toDto(product);
        }

        BigDecimal qty = product.getQuantityInStock() != null ? product.getQuantityInStock() : BigDecimal.ZERO;
        String pricingCurrency = product.getPricingCurrency();
        BigDecimal rate = request.getCurrencyRate();

        // Compute the per-unit delta in display currency, then multiply by on-hand qty
        BigDecimal deltaInPricingCurrency = newCost.subtract(oldCost).multiply(qty);

        String base = clientFeatures.getBaseCurrency();
        // No rate in the request: stock priced in another currency is converted at the effective rate.
        if ((rate == null || rate.signum() <= 0) && pricingCurrency != null && !pricingCurrency.equalsIgnoreCase(base)) {
            rate = effectiveRateService.getEffectiveRate();
        }
        boolean isForeign = pricingCurrency != null &&
                !pricingCurrency.equalsIgnoreCase(base) && rate != null && rate.compareTo(BigDecimal.ZERO) > 0;

        if (pricingCurrency != null && !pricingCurrency.equalsIgnoreCase(base) && !isForeign
                && qty.compareTo(BigDecimal.ZERO) > 0) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "A positive currency rate is required to revalue stock priced in " + pricingCurrency);
        }

        BigDecimal adjustmentBase;
        if (isForeign) {
            adjustmentBase = com.landabex.backend.util.CurrencyConverter.displayToBase(
                    deltaInPricingCurrency, base, pricingCurrency, rate);
        } else {
            adjustmentBase = deltaInPricingCurrency;
        }

        product.setCostPrice(newCost);
        productRepository.save(product);

        // Only post when there's actual on-hand stock — zero qty means nothing to revalue
        if (qty.compareTo(BigDecimal.ZERO) > 0 && adjustmentBase.compareTo(BigDecimal.ZERO) != 0) {
            eventPublisher.publishEvent(new CostAdjustmentPostedEvent(
                    this, id, adjustmentBase, pricingCurrency,
                    isForeign ? rate : null, request.getNote()));
        }

        return ProductMapper.toDto(product);
    }

    /**
     * Sets the selling price of one packaging of the product in the default
     * price list, creating the price row when none exists yet. A new row gets
     * the base currency; an existing row keeps its currency.
     */
    @Override
    @Transactional
    public ProductDto adjustSellingPrice(Long id, com.landabex.backend.dto.AdjustSellingPriceRequest request) {
        BigDecimal newPrice = request.getPrice();
        if (newPrice == null || newPrice.signum() < 0) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "New selling price must be zero or greater");
        }
        if (request.getPackagingId() == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "packagingId is required");
        }

        Product product = productRepository.findByIdAndDeletedFalse(id)
                .orElseThrow(() -> new ResourceNotFoundException("Product not found with id: " + id));
        if (product.isSystem()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN,
                    "System products cannot have their selling price adjusted here");
        }

        ProductPackaging packaging = product.getPackagings().stream()
                .filter(pkg -> pkg.getId().equals(request.getPackagingId()))
                .findFirst()
                .orElseThrow(() -> new ResourceNotFoundException(
                        "Packaging not found on this product: " + request.getPackagingId()));

        PriceList defaultList = priceListRepository.findByIsDefaultTrue()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.CONFLICT,
                        "No default price list exists"));

        var entry = packagingPriceRepository
                .findByPriceListIdAndPackagingId(defaultList.getId(), packaging.getId())
                .orElseGet(PackagingPrice::new);
        entry.setPriceList(defaultList);
        entry.setPackaging(packaging);
        entry.setPrice(newPrice);
        if (entry.getCurrency() == null) {
            entry.setCurrency(clientFeatures.getBaseCurrency());
        }
        packagingPriceRepository.save(entry);

        return ProductMapper.toDto(product);
    }

    @Override
    @Transactional
    public ProductDto correctOpeningStock(Long id, com.landabex.backend.dto.CorrectOpeningStockRequest request) {
        BigDecimal newCost = request.getCostPrice();
        if (newCost == null || newCost.signum() < 0) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Cost price must be zero or greater");
        }

        Product product = productRepository.findByIdAndDeletedFalseWithRecipe(id)
                .orElseThrow(() -> new ResourceNotFoundException("Product not found with id: " + id));
        if (product.isSystem()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN,
                    "System products cannot have their opening stock corrected");
        }
        if (!product.getIngredients().isEmpty()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN,
                    "Recipe products do not carry their own stock — nothing to correct");
        }

        // Opening stock can only be corrected while the product has no activity
        // other than opening-stock adjustments: no other adjustments, sales or purchases.
        List<StockAdjustment> history =
                stockAdjustmentRepository.findByProductIdOrderByCreatedAtDesc(id);
        boolean hasNonOpeningAdjustment = history.stream()
                .anyMatch(a -> a.getReason() != AdjustmentReason.OPENING_STOCK);
        if (hasNonOpeningAdjustment
                || saleItemRepository.existsByProduct_Id(id)
                || purchaseItemRepository.existsByProduct_Id(id)) {
            throw new ResponseStatusException(HttpStatus.CONFLICT,
                    "This product already has activity (sales, purchases, or stock adjustments). "
                    + "Use 'Adjust Cost' / 'Stock Adjustment' instead — opening stock can only be "
                    + "corrected before anything has happened to the product.");
        }

        // Reverse and remove every prior opening-stock movement, then post the
        // corrected one as if the product were new.
        for (StockAdjustment old : history) {
            accountingService.reverseStockAdjustment(old.getId());
        }
        stockAdjustmentRepository.deleteAll(history);
        productBatchRepository.deleteAllByProductId(id);
        product.setQuantityInStock(BigDecimal.ZERO);
        product.setCostPrice(newCost);
        Product saved = productRepository.save(product);

        BigDecimal openingQty = request.getOpeningQuantity() != null
                ? request.getOpeningQuantity() : BigDecimal.ZERO;
        if (openingQty.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal baseUnits = toBaseUnits(saved, request.getOpeningPackagingIndex(), openingQty);
            stockAdjustmentService.recordSystemAdjustment(saved, baseUnits,
                    AdjustmentReason.OPENING_STOCK, "Opening stock corrected", null,
                    request.getCurrencyRate());
            if (request.getOpeningStockExpiryDate() != null) {
                upsertOpeningStockBatch(saved, request.getOpeningStockExpiryDate(), baseUnits);
            }
        }
        return ProductMapper.toDto(productRepository.findById(id).orElse(saved));
    }

    @Override
    @Transactional
    public void deleteProduct(Long id) {
        Product product = productRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Product not found with id: " + id));
        if (product.isSystem()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "System products cannot be deleted");
        }
        // Must clear existing stock first before deletion — use stock adjustment records
        BigDecimal stock = product.getQuantityInStock();
        if (product.isTrackStock() && stock != null && stock.compareTo(BigDecimal.ZERO) > 0) {
            throw new com.landabex.backend.exception.ProductHasStockBlocksDeletionException(
                    "Cannot delete this product — it still has " + stock + " " + product.getBaseUnit()
                    + " in stock. Record a stock adjustment first, then delete.",
                    stock
            );
        }
        // Deleting an already-deleted product changes nothing, so the barcode
        // suffix is never appended twice.
        if (product.isDeleted()) {
            return;
        }
        if (product.getBarcode() != null && !product.getBarcode().isBlank()) {
            product.setBarcode(product.getBarcode() + "__deleted_" + product.getId());
        }
        for (ProductPackaging packaging : product.getPackagings()) {
            if (packaging.getBarcode() != null && !packaging.getBarcode().isBlank()) {
                packaging.setBarcode(packaging.getBarcode() + "__deleted_" + packaging.getId());
            }
        }
        product.setDeleted(true);
        productRepository.save(product);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ProductDto> getLowStockProducts(int threshold) {
        return productRepository
                .findByQuantityInStockLessThanEqualAndDeletedFalseAndSystemFalseAndTrackStockTrueOrderByQuantityInStockAsc(BigDecimal.valueOf(threshold))
                .stream()
                .map(ProductMapper::toDto)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public PaginatedResponse<ProductDto> getLowStockProducts(int threshold, int page, int size) {
        int safePage = Math.max(0, page);
        int safeSize = size > 0 ? size : 10;

        Pageable pageable = PageRequest.of(safePage, safeSize, Sort.by(Sort.Direction.ASC, "quantityInStock"));
        Page<Product> productPage = productRepository
                .findByQuantityInStockLessThanEqualAndDeletedFalseAndSystemFalseAndTrackStockTrue(
                        BigDecimal.valueOf(threshold), pageable);

        List<ProductDto> products = productPage.getContent().stream()
                .map(ProductMapper::toDto)
                .collect(Collectors.toList());

        PaginatedResponse<ProductDto> response = new PaginatedResponse<>();
        response.setContent(products);
        response.setPage(safePage);
        response.setSize(safeSize);
        response.setTotalElements(productPage.getTotalElements());
        response.setTotalPages(productPage.getTotalPages());
        response.setFirst(productPage.isFirst());
        response.setLast(productPage.isLast());
        return response;
    }

    @Override
    @Transactional(readOnly = true)
    public ProductDto getProductByBarcode(String barcode) {
        Product product = productRepository.findByBarcodeAndDeletedFalse(barcode)
                .orElseThrow(() -> new ResourceNotFoundException("Product not found with barcode: " + barcode));
        return ProductMapper.toDto(product);
    }

    /** The computed changes plus the data needed to apply + audit + summarize them. */
    private record Computation(List<RepriceCalculator.RepriceRow> rows,
                               Map<Long, PackagingPrice> priceByPackaging,
                               Long defaultPriceListId,     // null when no products matched
                               PriceList defaultList,       // null when no products matched
                               Map<Long, ProductPackaging> packagingById) {}

    /**
     * The write path — re-prices every included product's packagings in the
     * default price list, creating price rows where a packaging has none, and
     * records one audit row with a snapshot of the run.
     */
    @Override
    @Transactional
    public RepriceResultDto updateCategoryPrices(BulkPriceUpdateDto payload) {
        Computation computation = compute(payload);
        List<RepriceCalculator.RepriceRow> all = computation.rows();
        if (all.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Nothing to reprice: no price rows matched");
        }

        List<PackagingPrice> modified = new ArrayList<>();
        for (RepriceCalculator.RepriceRow row : all) {
            if (row.skipReason() != null) continue;            // skipped — leave untouched
            PackagingPrice pp = computation.priceByPackaging().get(row.packagingId());
            if (row.createsRow()) {
                if (pp == null) {                              // unpriced row — create in the default list
                    pp = new PackagingPrice();
                    pp.setPriceList(computation.defaultList());
                    pp.setPackaging(computation.packagingById().get(row.packagingId()));
                }
                pp.setCurrency(row.currency());
            }
            pp.setPrice(row.newPrice());
            modified.add(pp);
        }
        if (!modified.isEmpty()) {
            packagingPriceRepository.saveAll(modified);
        }

        RepricePreviewDto outcome = RepricePreviewDto.from(all);
        // Audit the same numbers the manager was shown.
        recordRepriceAudit(payload, outcome, computation.defaultPriceListId());
        return RepriceResultDto.from(outcome);
    }

    /**
     * Writes one audit row for a completed bulk reprice: the request's
     * configuration and scope, summary counts, the skipped rows with their
     * reasons and the changed rows with old and new prices. The same summary
     * is logged.
     */
    private void recordRepriceAudit(BulkPriceUpdateDto payload, RepricePreviewDto outcome, Long priceListId) {
        Map<String, Object> snapshot = new java.util.LinkedHashMap<>();
        snapshot.put("priceListId", priceListId);
        String auditMode = payload.getMode() != null ? payload.getMode().name()
                : payload.isPercentage() ? "PERCENTAGE" : "FIXED";
        // SET_TO does not use a basis.
        snapshot.put("basis", "SET_TO".equals(auditMode) ? null
                : payload.getBasis() != null ? payload.getBasis().name() : "CURRENT_PRICE");
        snapshot.put("mode", auditMode);
        snapshot.put("amount", payload.getAmount());
        snapshot.put("adjustments", payload.getAdjustments());
        snapshot.put("categoryId", payload.getCategoryId());
        snapshot.put("productIds", payload.getProductIds());
        snapshot.put("productsAffected", outcome.productsAffected());    // products touched
        snapshot.put("priceRowsUpdated", outcome.priceRowsToUpdate());  // existing rows overwritten
        snapshot.put("priceRowsCreated", outcome.rows().stream()
                .filter(RepriceCalculator.RepriceRow::createsRow).count()); // unpriced rows created in the default list
        snapshot.put("unchanged", outcome.unchanged());                  // rows already at the target
        snapshot.put("skipped", outcome.skipped().stream()
                .map(r -> {
                    Map<String, Object> m = new java.util.LinkedHashMap<>();
                    m.put("productId", r.productId());
                    m.put("packagingId", r.packagingId());
                    m.put("reason", r.skipReason().name());
                    return m;
                })
                .toList());
        snapshot.put("changed", outcome.rows().stream()
                .map(r -> {
                    Map<String, Object> m = new java.util.LinkedHashMap<>();
                    m.put("productId", r.productId());
                    m.put("packagingId", r.packagingId());
                    m.put("currency", r.currency());
                    m.put("created", Boolean.valueOf(r.createsRow()));   // true = row did not exist before
                    m.put("oldPrice", r.oldPrice());
                    m.put("newPrice", r.newPrice());
                    return m;
                })
                .toList());
        // Category scope records the category id; a product selection records 0.
        long scopeEntity = payload.getCategoryId() != null ? payload.getCategoryId()
                : BULK_REPRICE_SELECTION_ENTITY_ID;
        auditService.recordWithSnapshot(
                BULK_REPRICE_ACTION,
                scopeEntity,
                BULK_REPRICE_ENTITY_TYPE,
                snapshot);
        log.info("Bulk reprice applied (transaction commits on return): priceListId={}, categoryId={}, productIds={}, productsAffected={}, priceRowsUpdated={}, unchanged={}, skipped={}, "
                        + "changed[packagingId:currency:oldPrice->newPrice]={}",
                priceListId, payload.getCategoryId(), payload.getProductIds(),
                outcome.productsAffected(), outcome.priceRowsToUpdate(), outcome.unchanged(), outcome.skipped().size(),
                outcome.rows().stream()
                        .map(r -> r.packagingId() + ":" + r.currency() + ":"
                                + (r.createsRow() ? "(created)" : r.oldPrice()) + "->" + r.newPrice())
                        .toList());
    }

    /** Preview — the same validated math for the Bulk Price Update page, never written. */
    @Override
    @Transactional(readOnly = true)
    public List<RepriceCalculator.RepriceRow> computeReprice(BulkPriceUpdateDto payload) {
        return compute(payload).rows();
    }

    /**
     * Shared scope/validation/row-computation for the preview and the apply. Enforces
     * the feature gate, exactly one scope, and a supplied amount or adjustments map.
     * Rows whose currency has no supplied adjustment are skipped with a reason,
     * never silently zeroed.
     */
    private Computation compute(BulkPriceUpdateDto payload) {
        if (!clientFeatures.isBulkPriceUpdateEnabled()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN,
                    "Bulk category price update feature is not enabled for this client");
        }
        if (payload == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "payload is required");
        }
        boolean hasCategory = payload.getCategoryId() != null;
        boolean hasSelection = payload.getProductIds() != null;
        if (hasCategory == hasSelection) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "exactly one of categoryId or productIds is required");
        }
        RepriceCalculator.RepriceBasis basis = payload.getBasis() != null
                ? payload.getBasis() : RepriceCalculator.RepriceBasis.CURRENT_PRICE;
        RepriceCalculator.RepriceMode mode = payload.getMode() != null ? payload.getMode()
                : payload.isPercentage() ? RepriceCalculator.RepriceMode.PERCENTAGE
                                         : RepriceCalculator.RepriceMode.FIXED;
        // Only the COST basis outside SET_TO reads the scalar amount; everything
        // else reads the per-currency adjustments map.
        boolean usesScalarAmount = basis == RepriceCalculator.RepriceBasis.COST
                && mode != RepriceCalculator.RepriceMode.SET_TO;
        if (mode == RepriceCalculator.RepriceMode.SET_TO && payload.getAmount() != null) {
            log.warn("Bulk reprice in SET_TO mode was sent a scalar amount ({}); it is ignored - SET_TO reads the per-currency adjustments map only.",
                    payload.getAmount());
        }
        if (usesScalarAmount) {
            if (payload.getAmount() == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "amount is required for the COST basis");
            }
        } else if (payload.getAdjustments() == null || payload.getAdjustments().isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "adjustments map is required");
        }

        // Scope — non-deleted products of the category, or the non-deleted
        // products of the explicit selection.
        List<Product> products;
        if (hasCategory) {
            if (!categoryRepository.existsById(payload.getCategoryId())) {
                throw new ResourceNotFoundException("Category not found with id: " + payload.getCategoryId());
            }
            products = productRepository.findByCategoryIdAndDeletedFalse(payload.getCategoryId());
        } else {
            products = productRepository.findAllById(new HashSet<>(payload.getProductIds()))
                    .stream().filter(p -> !p.isDeleted()).toList();
        }

        if (products.isEmpty()) {
            return new Computation(List.of(), Map.of(), null, null, Map.of());
        }
        PriceList defaultList = priceListRepository.findByIsDefaultTrue()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.CONFLICT,
                        "No default price list exists"));

        Set<Long> wantedProducts = products.stream().map(Product::getId).collect(Collectors.toSet());
        Map<Long, PackagingPrice> priceByPackaging = new HashMap<>();
        for (PackagingPrice pp : packagingPriceRepository.findForReprice(defaultList.getId(), wantedProducts)) {
            priceByPackaging.put(pp.getPackaging().getId(), pp);
        }

        String baseCurrency = clientFeatures.getBaseCurrency();
        List<RepriceCalculator.RepriceRow> out = new ArrayList<>();
        Map<Long, ProductPackaging> packagingById = new HashMap<>();
        for (Product product : products) {
            for (ProductPackaging packaging : product.getPackagings()) {
                packagingById.put(packaging.getId(), packaging);
                if (packaging.getConversionFactor() == null) {
                    throw new IllegalStateException("Packaging " + packaging.getId()
                            + " of product " + product.getId() + " has no conversion factor");
                }
                PackagingPrice price = priceByPackaging.get(packaging.getId());
                // A price row without a price value counts as unpriced.
                if (price != null && price.getPrice() == null) {
                    price = null;
                }
                BigDecimal amount;
                if (usesScalarAmount) {
                    amount = payload.getAmount();
                } else if (product.isSystem() || (price == null
                        && mode != RepriceCalculator.RepriceMode.SET_TO)) {
                    // System products, and unpriced rows outside SET_TO, get no adjustment.
                    amount = BigDecimal.ZERO;
                } else if (price == null) {
                    // Unpriced row under SET_TO: the new price row is created in
                    // the product's own pricing currency.
                    String createCurrency = RepriceCalculator.orBase(product.getPricingCurrency(), baseCurrency);
                    amount = adjustmentFor(payload, createCurrency, baseCurrency);
                    if (amount == null) {
                        out.add(new RepriceCalculator.RepriceRow(product.getId(), product.getName(),
                                packaging.getId(), packaging.getName(), createCurrency,
                                null, null, null, RepriceCalculator.SkipReason.NO_ADJUSTMENT_SUPPLIED));
                        continue;
                    }
                } else {
                    amount = adjustmentFor(payload, price.getCurrency(), baseCurrency);
                    if (amount == null) {
                        out.add(new RepriceCalculator.RepriceRow(product.getId(), product.getName(),
                                packaging.getId(), packaging.getName(),
                                price.getCurrency() != null ? price.getCurrency() : baseCurrency,
                                null, price.getPrice(), null, RepriceCalculator.SkipReason.NO_ADJUSTMENT_SUPPLIED));
                        continue;
                    }
                }
                out.add(RepriceCalculator.decide(product, packaging, price, basis, mode, amount, baseCurrency));
            }
        }
        return new Computation(out, priceByPackaging, defaultList.getId(), defaultList, packagingById);
    }

    /**
     * The supplied adjustment for a row in the given currency. A non-base row reads
     * the map by its currency code. A base-currency row reads the "BASE" key or the
     * base currency's code; "BASE" wins when both are given. Null = nothing supplied:
     * the caller skips, never zeroes.
     */
    private BigDecimal adjustmentFor(BulkPriceUpdateDto payload, String rowCurrency, String baseCurrency) {
        Map<String, BigDecimal> adj = payload.getAdjustments();
        // Non-base rows read the map by their own ISO code, no conversion.
        if (rowCurrency != null && !rowCurrency.equals(baseCurrency)) {
            return adj.get(rowCurrency);
        }
        // Base-currency rows: the BASE key and the base currency's code are two
        // spellings of the same slot. A conflict is logged and BASE is used.
        BigDecimal viaBase = adj.get("BASE");
        BigDecimal viaCode = baseCurrency == null ? null : adj.get(baseCurrency);
        if (viaBase != null && viaCode != null && viaBase.compareTo(viaCode) != 0) {
            log.warn("Bulk reprice supplied conflicting base-currency adjustments: "
                            + "\"{}\"={} and \"{}\"={}. Using \"{}\" (BASE wins).",
                    "BASE", viaBase, baseCurrency, viaCode,
                    "BASE");
        }
        return viaBase != null ? viaBase : viaCode;
    }

    /** A recipe ingredient must exist, not be deleted, and be flagged as canBeIngredient. */
    private Product resolveIngredientProduct(Long ingredientProductId) {
        Product raw = productRepository.findByIdAndDeletedFalse(ingredientProductId)
                .orElseThrow(() -> new ResourceNotFoundException(
                        "Ingredient product not found with id: " + ingredientProductId));
        if (!raw.isCanBeIngredient()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "Only products flagged as ingredients can be used in a recipe");
        }
        return raw;
    }

    /** The distinct, non-null ingredient product IDs of the request. */
    private List<Long> ingredientProductIdsOf(ProductRequest request) {
        if (request.getIngredients() == null) return List.of();
        return request.getIngredients().stream()
                .map(ProductIngredientDto::getIngredientProductId)
                .filter(id -> id != null)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Ensures {@code componentProductIds} (and the transitive closure of their
     * own ingredients) does not contain {@code parentProductId}.
     *
     * <p>Add-product path passes {@code parentProductId}={@code null} so any
     * recipe at create time is acyclic by construction (parent has no id yet
     * so nothing can reference it). Catches:
     * <ul>
     *   <li>self-loop on update — {@code componentProductIds} directly contains
     *       {@code parentProductId};</li>
     *   <li>indirect cycle on update — chain of existing ingredient rows
     *       eventually reaches {@code parentProductId}.</li>
     * </ul>
     */
    private void checkCircularDependency(Long parentProductId, List<Long> componentProductIds) {
        if (parentProductId == null || componentProductIds == null || componentProductIds.isEmpty()) return;
        if (componentProductIds.contains(parentProductId)) {
            throw new com.landabex.backend.exception.CircularDependencyException(
                    "A product cannot be an ingredient of itself.");
        }
        Set<Long> visited = new HashSet<>();
        Deque<Long> stack = new ArrayDeque<>(componentProductIds);
        while (!stack.isEmpty()) {
            Long current = stack.pop();
            if (current.equals(parentProductId)) {
                throw new com.landabex.backend.exception.CircularDependencyException(
                        "Circular dependency detected: this product is already a component (directly or indirectly) "
                                + "of the selected ingredient.");
            }
            if (!visited.add(current)) continue;
            // Pull the current component's own ingredients and walk deeper.
            stack.addAll(productRepository.findIngredientProductIdsByParentId(current));
        }
    }

    private void applyProductPricingGuardrails(Product product) {
        if (product.getIngredients() == null || product.getIngredients().isEmpty()) {
            return;
        }
        BigDecimal rolledUp = BigDecimal.ZERO;
        for (ProductIngredient row : product.getIngredients()) {
            Product raw = row.getIngredient();
            if (raw == null || row.getQuantity() == null) {
                continue;
            }
            BigDecimal ingredientCost = raw.getCostPrice() != null ? raw.getCostPrice() : BigDecimal.ZERO;
            rolledUp = rolledUp.add(row.getQuantity().multiply(ingredientCost));
        }
        BigDecimal yield = product.getRecipeYield() != null && product.getRecipeYield().compareTo(BigDecimal.ZERO) > 0
                ? product.getRecipeYield() : BigDecimal.ONE;
        product.setCostPrice(rolledUp.divide(yield, 6, RoundingMode.HALF_UP));
    }

    /**
     * When the {@code productRecipes} feature is disabled, ingredient lines in
     * the request are dropped.
     */
    private void normalizeProductRecipes(ProductRequest request) {
        if (clientFeatures.isProductRecipesEnabled()) return;
        if (request.getIngredients() != null && !request.getIngredients().isEmpty()) {
            log.debug("productRecipes feature disabled — ignoring ingredient lines");
        }
        request.setIngredients(null);
    }

    /**
     * Without the {@code multiCurrencyPricing} feature every product is priced
     * in the base currency, whatever the request says. With it, a blank value
     * falls back to the base currency and any other value must be in the
     * allow-list.
     */
    private void normalizePricingCurrency(ProductRequest request) {
        String raw = request.getPricingCurrency();
        String normalised = (raw == null || raw.isBlank()) ? null : raw.trim().toUpperCase();

        String base = clientFeatures.getBaseCurrency();
        if (!clientFeatures.isMultiCurrencyPricingEnabled()) {
            if (normalised != null && !normalised.equals(base)) {
                log.debug("Pricing currency '{}' ignored — multiCurrencyPricing feature disabled", normalised);
            }
            request.setPricingCurrency(base);
            return;
        }

        if (normalised == null) {
            request.setPricingCurrency(base);
            return;
        }
        if (!ALLOWED_PRICING_CURRENCIES.contains(normalised)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "Unsupported pricingCurrency: " + normalised
                    + " (allowed: " + ALLOWED_PRICING_CURRENCIES + ")");
        }
        request.setPricingCurrency(normalised);
    }

    /**
     * Upserts the {@link ProductBatch} row keyed by {@code (product, expiryDate)}
     * with {@code baseUnits} added to its quantity. Used for opening stock on
     * product creation and on opening-stock correction.
     */
    private void upsertOpeningStockBatch(Product product, LocalDate expiryDate, BigDecimal baseUnits) {
        if (expiryDate == null || baseUnits == null || baseUnits.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        ProductBatch batch = productBatchRepository
                .findByProductIdAndExpiryDate(product.getId(), expiryDate)
                .orElseGet(() -> {
                    ProductBatch created = new ProductBatch();
                    created.setProduct(product);
                    created.setExpiryDate(expiryDate);
                    created.setQuantity(BigDecimal.ZERO);
                    return created;
                });
        batch.setQuantity(batch.getQuantity().add(baseUnits));
        productBatchRepository.save(batch);
    }

    /**
     * Converts a quantity specified in a packaging's units to base units.
     * An out-of-range or missing index uses the first packaging.
     * Falls through to identity when no packagings are registered for the product.
     */
    private BigDecimal toBaseUnits(Product product, Integer packagingIndex, BigDecimal qty) {
        if (product.getPackagings() == null || product.getPackagings().isEmpty()) {
            return qty;
        }
        int idx = (packagingIndex != null && packagingIndex >= 0
                && packagingIndex < product.getPackagings().size())
                ? packagingIndex : 0;
        ProductPackaging pkg = product.getPackagings().get(idx);
        BigDecimal factor = pkg.getConversionFactor() != null ? pkg.getConversionFactor() : BigDecimal.ONE;
        return qty.multiply(factor);
    }
}
