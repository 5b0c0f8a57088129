/*
 * Imports products from an uploaded Excel workbook, then links recipes from an optional sheet
 * named "Ingredients". Price lists are loaded first, and the Ingredients sheet is pre-scanned for
 * parent keys. The headers in row index 1 of the first sheet are mapped to column indices, with
 * positional fallbacks. Each data row becomes a ProductRequest that goes to
 * productService.addProduct, after which its per-packaging prices are saved through savePrices.
 * Row-level problems are recorded in the result instead of aborting, and makeToStockByKey carries
 * each row's make-to-stock flag from the product pass into the recipe pass.
 */
package com.landabex.backend.service;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.ProductDto;
import com.landabex.backend.dto.ProductImportResultDto;
import com.landabex.backend.dto.ProductIngredientDto;
import com.landabex.backend.dto.ProductPackagingDto;
import com.landabex.backend.dto.ProductRequest;
import com.landabex.backend.entity.Category;
import com.landabex.backend.entity.PackagingPrice;
import com.landabex.backend.entity.PriceList;
import com.landabex.backend.entity.ProductPackaging;
import com.landabex.backend.repository.CategoryRepository;
import com.landabex.backend.repository.PackagingPriceRepository;
import com.landabex.backend.repository.PriceListRepository;
import com.landabex.backend.repository.ProductPackagingRepository;
import com.landabex.backend.repository.ProductRepository;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Keeps no state between imports. All per-import data lives in locals of importFromExcel, and the
 * final fields are collaborators supplied through the Lombok-generated constructor.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProductImportService {

    /**
     * Does the actual product creation and recipe replacement; this class only parses rows and
     * adapts them into requests.
     */
    private final ProductService productService;
    private final CategoryRepository categoryRepository;
    private final ProductRepository productRepository;
    private final ProductPackagingRepository packagingRepository;
    private final PackagingPriceRepository packagingPriceRepository;
    /**
     * Supplies the base currency stamped on every imported packaging price.
     */
    private final PackagedClientFeatures clientFeatures;
    private final PriceListRepository priceListRepository;

    /**
     * Returns the created, skipped and recipe-linked counts plus row errors. An IOException comes
     * only from opening or reading the upload, while failures inside a row are caught and reported
     * per row.
     */
    public ProductImportResultDto importFromExcel(MultipartFile file) throws IOException {
        ProductImportResultDto result = new ProductImportResultDto();

        // Load all price lists once — used for both name (packaging cols) and ID (packaging-price matrix)
        var allPriceLists = priceListRepository.findAll(Sort.by("id"));
        // Keyed by Arabic name so that a price header can name its list. On duplicate names the
        // merge keeps the earlier entry, and because the list is sorted by id, the lowest id wins.
        var plByNameAr = allPriceLists.stream()
                .collect(Collectors.toMap(PriceList::getNameAr, pl -> pl, (a, b) -> a));
        // Has no merge function because ids are unique. savePrices uses it to turn the stored ids
        // back into PriceList entities.
        var plById = allPriceLists.stream()
                .collect(Collectors.toMap(PriceList::getId, pl -> pl));

        // try-with-resources closes the workbook. Product rows are always read from the first
        // sheet, whatever its name.
        try (Workbook wb = WorkbookFactory.create(file.getInputStream())) {
            Sheet sheet = wb.getSheetAt(0);

            // Scan the Ingredients sheet upfront so we can zero-out BOM parents
            Set<String> bomParentKeys = collectBomParentKeys(wb);

            // Track makeToStock by product key (name and barcode) so processIngredientsSheet
            // can pass it along without a DB round-trip.
            Map<String, Boolean> makeToStockByKey = new HashMap<>();

            // Row 1 = Arabic headers (0-based index 1)
            Row headerRow = sheet.getRow(1);
            // Returning here also skips processIngredientsSheet, so a workbook without this header
            // row imports nothing at all.
            if (headerRow == null) return result;

            // Build column map from Arabic header names → column index
            Map<String, Integer> colMap = new HashMap<>();
            // Iterating a Row visits only cells that exist. Header text is trimmed, and a repeated
            // header ends up pointing at its rightmost column because later puts overwrite earlier
            // ones.
            for (Cell c : headerRow) {
                String val = cellString(c);
                if (val != null && !val.isBlank()) {
                    colMap.put(val.trim(), c.getColumnIndex());
                }
            }

            // Resolve base column indices (use header text → column index)
            int colName        = colMap.getOrDefault("الاسم *", 0);
            // Each lookup falls back to a fixed position when its header text is absent. For
            // example, a sheet whose category header was renamed is still read from column 1.
            int colCategory    = colMap.getOrDefault("القسم *", 1);
            int colBarcode     = colMap.getOrDefault("الباركود", 2);
            int colBarcodeType = colMap.getOrDefault("نوع الباركود", 3);
            int colBaseUnit    = colMap.getOrDefault("وحدة القياس", 4);
            int colCost        = colMap.getOrDefault("سعر التكلفة", 5);
            int colPricingCcy  = colMap.getOrDefault("عملة التسعير", 6);
            int colQty         = colMap.getOrDefault("الكمية", 7);
            int colExpiry      = colMap.getOrDefault("تاريخ الصلاحية", 8);
            int colIngredient  = colMap.getOrDefault("مكوّن وصفة", 9);
            int colMakeToStock = colMap.getOrDefault("إنتاج مسبق للمخزون", 10);
            int colDesc        = colMap.getOrDefault("الوصف", 11);
            // These two have no positional fallback: -1 marks the column as absent, and the row
            // loop checks >= 0 before reading, so the flags simply take their defaults.
            int colWeighed      = colMap.getOrDefault("موزون؟",          -1);
            int colTrackStock   = colMap.getOrDefault("تتبع المخزون؟",   -1);

            // Packaging columns: map t1/t2/t3... → (nameCol, factorCol, barcodeCol, defaultCol)
            // We scan for "تN - الاسم" headers to find how many packagings exist
            List<Integer> pkgStartCols = colMap.entrySet().stream()
                    .filter(e -> e.getKey().matches("ت\\d+ - الاسم"))
                    .sorted(Comparator.comparingInt(e -> extractPkgNum(e.getKey())))
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toList());

            // Price list columns per packaging: two-pass to handle arbitrary column order.
            // Key = packaging number (same as pkgStartCols numbering); value = list of (col index, PriceList)
            Map<Integer, List<PriceColEntry>> pkgPriceCols = new HashMap<>();
            // Each price header names a packaging number and a price list. The part before " - "
            // gives the number, and the text after the price word is looked up by Arabic name.
            // Headers that name an unknown list are ignored, so values in those columns are never
            // imported.
            for (var e : colMap.entrySet()) {
                String key = e.getKey();
                if (!key.matches("ت\\d+ - سعر .+")) continue;
                int pkgNum = extractPkgNum(key.substring(0, key.indexOf(" - ")));
                // The offset 6 is the length of the dash, the space, the three-letter price word
                // and the trailing space, so the substring starts at the list name.
                String listNameAr = key.substring(key.indexOf("- سعر ") + 6).trim();
                var pl = plByNameAr.get(listNameAr);
                if (pl == null) continue;
                pkgPriceCols.computeIfAbsent(pkgNum, x -> new ArrayList<>())
                        .add(new PriceColEntry(e.getValue(), pl));
            }

            // Process data rows (row index 2 = first data row 0-based)
            for (int r = 2; r <= sheet.getLastRowNum(); r++) {
                // getLastRowNum is 0-based and inclusive, so the final row is read. Rows never
                // written come back null and are skipped.
                Row row = sheet.getRow(r);
                if (row == null) continue;

                String name = cellString(row, colName);
                // A blank name skips the row without an error or a skipped count, so spacer rows
                // leave no trace in the result.
                if (name == null || name.isBlank()) continue;
                name = name.trim();

                // --- Resolve or create category ---
                String categoryName = cellString(row, colCategory);
                if (categoryName == null || categoryName.isBlank()) {
                    // Messages report r + 1, the row number Excel shows; for example, index 2 is
                    // reported as row 3.
                    result.addError("صف " + (r + 1) + ": القسم مطلوب للمنتج '" + name + "'");
                    continue;
                }
                categoryName = categoryName.trim();
                Category category;
                try {
                    // A missing category is created on first use, so later rows with the same
                    // trimmed name find it through findByNameAndDeletedFalse.
                    category = resolveOrCreateCategory(categoryName);
                } catch (Exception ex) {
                    result.addError("صف " + (r + 1) + ": خطأ في القسم '" + categoryName + "': " + ex.getMessage());
                    continue;
                }

                // --- Check duplicate ---
                if (productRepository.existsByNameIgnoreCaseAndCategoryIdAndDeletedFalse(name, category.getId())) {
                    result.incrementSkipped();
                    continue;
                }

                // --- Build ProductRequest ---
                ProductRequest req = new ProductRequest();
                req.setName(name);
                req.setCategoryId(category.getId());
                req.setBarcode(nullIfBlank(cellString(row, colBarcode)));
                req.setBarcodeType(nullIfBlank(cellString(row, colBarcodeType)));
                req.setBaseUnit(firstNonBlank(cellString(row, colBaseUnit), "قطعة"));
                // A blank or non-numeric cost becomes zero, because cellDecimal returns the given
                // default on a parse failure.
                req.setCostPrice(cellDecimal(row, colCost, BigDecimal.ZERO));
                req.setPricingCurrency(nullIfBlank(cellString(row, colPricingCcy)));
                req.setOpeningStockExpiryDate(cellDate(row, colExpiry));
                req.setCanBeIngredient(isTrue(cellString(row, colIngredient)));
                req.setMakeToStock(isTrue(cellString(row, colMakeToStock)));
                req.setWeighed(colWeighed >= 0 && isTrue(cellString(row, colWeighed)));
                req.setTrackStock(parseTrackStock(colTrackStock >= 0 ? cellString(row, colTrackStock) : null));
                // A weighed product needs a weight unit, so any base unit other than kg or g is
                // replaced by kg. This runs before the default packaging is built, so that
                // packaging is also named kg.
                if (req.isWeighed() && !"kg".equals(req.getBaseUnit()) && !"g".equals(req.getBaseUnit()))
                    req.setBaseUnit("kg");
                // Stored before addProduct runs, so a row that later fails creation still
                // contributes its flag, while rows skipped as duplicates contribute none. Keys are
                // lowercased to match the lowercase lookups in processIngredientsSheet.
                makeToStockByKey.put(name.toLowerCase(), req.isMakeToStock());
                if (req.getBarcode() != null) makeToStockByKey.put(req.getBarcode().toLowerCase(), req.isMakeToStock());

                // Quantity: make-to-order BOM parents open with zero; other products use the quantity column
                BigDecimal openingQty = cellDecimal(row, colQty, BigDecimal.ZERO);
                // Example: a row listed as a parent in Ingredients, with make-to-stock false and
                // quantity 10, opens with 0. The same row with make-to-stock true keeps 10. A
                // parent matches on its lowercased name or its barcode.
                boolean willBeMakeToOrderBom = !req.isMakeToStock()
                        && (bomParentKeys.contains(name.toLowerCase())
                            || (req.getBarcode() != null && bomParentKeys.contains(req.getBarcode().toLowerCase())));
                if (willBeMakeToOrderBom) openingQty = BigDecimal.ZERO;
                req.setOpeningQuantity(openingQty);
                req.setDescription(nullIfBlank(cellString(row, colDesc)));

                // --- Packagings ---
                List<ProductPackagingDto> packagings = new ArrayList<>();
                // rowPrices[i] = map of priceListId → price for packaging i (0-based)
                List<Map<Long, BigDecimal>> rowPrices = new ArrayList<>();

                // Packagings are read in header-number order. Each one occupies four consecutive
                // columns starting at its name column: name, factor, barcode and default flag.
                for (int i = 0; i < pkgStartCols.size(); i++) {
                    int pkgStart  = pkgStartCols.get(i);
                    // Position + 1 in the sorted order, used as the key into pkgPriceCols.
                    int pkgNum    = i + 1; // 1-based packaging number matching column names
                    String pkgName = cellString(row, pkgStart); // colN = name
                    // break rather than continue, so any slot after the first empty name is
                    // ignored even if it is filled.
                    if (pkgName == null || pkgName.isBlank()) break; // stop at the first empty slot

                    ProductPackagingDto pkg = new ProductPackagingDto();
                    pkg.setName(pkgName.trim());
                    // A blank or non-numeric factor defaults to 1.
                    pkg.setConversionFactor(cellDecimal(row, pkgStart + 1, BigDecimal.ONE));
                    pkg.setBarcode(nullIfBlank(cellString(row, pkgStart + 2)));
                    pkg.setDefault(isTrue(cellString(row, pkgStart + 3)));
                    packagings.add(pkg);

                    // Collect prices for this packaging row (matrix format)
                    Map<Long, BigDecimal> prices = new LinkedHashMap<>();
                    for (var pce : pkgPriceCols.getOrDefault(pkgNum, List.of())) {
                        BigDecimal price = cellDecimal(row, pce.colIndex(), null);
                        // Blank, unparsable, zero and negative prices are all dropped.
                        if (price != null && price.compareTo(BigDecimal.ZERO) > 0) {
                            prices.put(pce.priceList().getId(), price);
                        }
                    }
                    // rowPrices grows in step with packagings, so index i in one list belongs to
                    // index i in the other. savePrices relies on this pairing.
                    rowPrices.add(prices);
                }

                // With no packaging columns filled, a single default packaging named after the
                // base unit with factor 1 is added. Its empty price map keeps rowPrices aligned.
                if (packagings.isEmpty()) {
                    // Default base packaging
                    ProductPackagingDto base = new ProductPackagingDto();
                    base.setName(req.getBaseUnit());
                    base.setConversionFactor(BigDecimal.ONE);
                    base.setDefault(true);
                    packagings.add(base);
                    rowPrices.add(Map.of());
                }

                // Ensure at least one default
                boolean hasDefault = packagings.stream().anyMatch(ProductPackagingDto::isDefault);
                // Only the no-default case is corrected, by promoting the first packaging. Several
                // default flags are passed through unchanged.
                if (!hasDefault) packagings.get(0).setDefault(true);

                req.setPackagings(packagings);

                try {
                    // Each product is created in its own call, so a failing row does not undo the
                    // rows before it.
                    ProductDto created = productService.addProduct(req);
                    result.incrementCreated();

                    // Save packaging-price matrix entries using plById for ID-based lookup
                    savePrices(created.getId(), packagings, rowPrices, plById);

                } catch (Exception ex) {
                    String msg = ex.getMessage();
                    // Falls back to the exception's class name when it has no message.
                    result.addError("صف " + (r + 1) + ": '" + name + "' — " + (msg != null ? msg : ex.getClass().getSimpleName()));
                    log.warn("Import: failed at row {} product '{}': {}", r + 1, name, msg);
                }
            }

            // Sheet 2: Ingredients (optional)
            processIngredientsSheet(wb, result, makeToStockByKey);
        }

        // If the header row is missing, an empty result has already been returned above.
        return result;
    }

    /**
     * Works in two passes so that each parent's recipe is sent in a single
     * replaceRecipeIngredients call holding all of its rows.
     */
    private void processIngredientsSheet(Workbook wb, ProductImportResultDto result,
                                         Map<String, Boolean> makeToStockByKey) {
        // Columns on this sheet are fixed: 0 parent name, 1 parent barcode, 2 yield, 3 ingredient
        // name, 4 quantity. Row 0 is the header.
        Sheet sheet = wb.getSheet("Ingredients");
        if (sheet == null) return;                    // sheet is optional
        // A last row index below 1 means only the header row, or nothing, is present.
        if (sheet.getLastRowNum() < 1) return;        // only header present

        // Group ingredient rows by parent product ID, preserving insertion order.
        // Key = resolved parent product ID; Value = list of sheet row indices for that parent.
        Map<Long, List<Integer>> rowsByParentId = new LinkedHashMap<>();
        // First yield found among the parent's rows (applies to all rows of that parent).
        Map<Long, BigDecimal> recipeYieldByParentId = new HashMap<>();

        // Make-to-stock per parent (taken from the first row of each parent that resolves it).
        Map<Long, Boolean> makeToStockByParentId = new HashMap<>();

        // Pass 1: resolve parents and group their ingredient rows.
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null) continue;

            String parentName    = nullIfBlank(cellString(row, 0));
            String parentBarcode = nullIfBlank(cellString(row, 1));
            if (parentName == null && parentBarcode == null) continue;

            Long parentId;
            try {
                // Parents are resolved against the database, so both products created earlier in
                // this import and ones that already existed are found.
                parentId = resolveProductIdByBarcodeOrName(parentBarcode, parentName);
            } catch (IllegalStateException ambiguous) {
                result.addError("صف " + (r + 1) + ": " + ambiguous.getMessage());
                continue;
            }
            if (parentId == null) {
                String label = parentName != null ? parentName : parentBarcode; // parentName takes priority
                result.addError("صف " + (r + 1) + ": المنتج الأصل '" + label + "' غير موجود");
                continue;
            }

            // Grouping by the resolved id joins rows that name the same parent in different ways,
            // such as by name in one row and by barcode in another.
            rowsByParentId.computeIfAbsent(parentId, k -> new ArrayList<>()).add(r);

            // Keep the first yield found for each parent.
            BigDecimal yield = cellDecimal(row, 2, null);
            // The yield comes from the first row that has one, which is not necessarily the
            // parent's first row.
            if (yield != null && !recipeYieldByParentId.containsKey(parentId)) {
                recipeYieldByParentId.put(parentId, yield);
            }

            // Resolve makeToStock once per parent using the match key from this row.
            Boolean rowMakeToStock = null;
            // The barcode is tried before the name, matching the order used in
            // resolveProductIdByBarcodeOrName. A parent absent from this file's product sheet gets
            // no entry, so null is passed to replaceRecipeIngredients for it.
            if (parentBarcode != null && makeToStockByKey.containsKey(parentBarcode.toLowerCase())) {
                rowMakeToStock = makeToStockByKey.get(parentBarcode.toLowerCase());
            } else if (parentName != null && makeToStockByKey.containsKey(parentName.toLowerCase())) {
                rowMakeToStock = makeToStockByKey.get(parentName.toLowerCase());
            }
            if (rowMakeToStock != null) makeToStockByParentId.putIfAbsent(parentId, rowMakeToStock);
        }

        // Pass 2: for each parent, build the full ingredient list and call replaceRecipeIngredients once.
        for (var entry : rowsByParentId.entrySet()) {
            Long parentId = entry.getKey();
            List<ProductIngredientDto> ingredientDtos = new ArrayList<>();

            // Invalid rows are skipped one by one, so a recipe can still be saved with only its
            // valid ingredients.
            for (int r : entry.getValue()) {
                Row row = sheet.getRow(r);

                String ingredientName = nullIfBlank(cellString(row, 3));
                if (ingredientName == null) { result.addError("صف " + (r + 1) + ": اسم المكوّن مطلوب"); continue; }

                Long ingredientId;
                try {
                    // Ingredients are matched by name only, never by barcode. The match may also
                    // switch on canBeIngredient.
                    ingredientId = resolveAndFlagIngredient(ingredientName);
                } catch (IllegalStateException ambiguous) {
                    result.addError("صف " + (r + 1) + ": " + ambiguous.getMessage());
                    continue;
                }
                if (ingredientId == null) {
                    result.addError("صف " + (r + 1) + ": المكوّن '" + ingredientName + "' غير موجود");
                    continue;
                }

                BigDecimal qty = cellDecimal(row, 4, null);
                // Blank, non-numeric, zero and negative quantities are all rejected.
                if (qty == null || qty.compareTo(BigDecimal.ZERO) <= 0) {
                    result.addError("صف " + (r + 1) + ": كمية المكوّن '" + ingredientName + "' غير صالحة");
                    continue;
                }

                ProductIngredientDto dto = new ProductIngredientDto();
                dto.setIngredientProductId(ingredientId);
                dto.setQuantity(qty);
                ingredientDtos.add(dto);
            }

            // A parent with no valid ingredients is left untouched and is not counted.
            if (ingredientDtos.isEmpty()) continue;

            // The yield defaults to 1 when none of the parent's rows gave one.
            BigDecimal yield = recipeYieldByParentId.getOrDefault(parentId, BigDecimal.ONE);
            try {
                productService.replaceRecipeIngredients(parentId, yield, makeToStockByParentId.get(parentId), ingredientDtos);
                result.incrementRecipesLinked();
            } catch (Exception ex) {
                String msg = ex.getMessage();
                result.addError("المنتج #" + parentId + ": " + (msg != null ? msg : ex.getClass().getSimpleName()));
            }
        }
    }

    /**
     * Resolves a product by barcode (exact, preferred) or name (case-insensitive, fallback).
     * Returns null if not found. Throws IllegalStateException if the name matches multiple products.
     */
    private Long resolveProductIdByBarcodeOrName(String barcode, String name) {
        // When a barcode is given but matches nothing, lookup falls through to the name. When it
        // does match, the name is never consulted.
        if (barcode != null) {
            var byBarcode = productRepository.findByBarcodeAndDeletedFalse(barcode);
            if (byBarcode.isPresent()) return byBarcode.get().getId();
        }
        if (name != null) {
            var matches = productRepository.findByNameIgnoreCaseAndDeletedFalse(name);
            if (matches.size() > 1) {
                throw new IllegalStateException("عدة منتجات بنفس الاسم '" + name + "' — يرجى استخدام الباركود للتمييز بينها");
            }
            if (matches.size() == 1) return matches.get(0).getId();
        }
        return null;
    }

    /** Resolves a product by name and ensures it has canBeIngredient=true.
     *  Returns null if not found. Throws IllegalStateException if multiple products share the name. */
    private Long resolveAndFlagIngredient(String name) {
        var matches = productRepository.findByNameIgnoreCaseAndDeletedFalse(name);
        if (matches.size() > 1) {
            throw new IllegalStateException("عدة منتجات بنفس الاسم '" + name + "' — يرجى استخدام اسم أكثر تحديدًا");
        }
        if (matches.isEmpty()) return null;
        var ingredient = matches.get(0);
        // Saves only when the flag actually changes, so ingredients that are already flagged cost
        // no write.
        if (!ingredient.isCanBeIngredient()) {
            ingredient.setCanBeIngredient(true);
            productRepository.save(ingredient);
        }
        return ingredient.getId();
    }

    /**
     * Stored packagings are matched to requested ones by lowercase name, since addProduct's result
     * is used only for its id. For example, a requested "Box" matches a stored "box". A requested
     * packaging with no stored match gets no prices.
     */
    private void savePrices(Long productId, List<ProductPackagingDto> requested,
                            List<Map<Long, BigDecimal>> rowPrices,
                            Map<Long, PriceList> plById) {
        List<ProductPackaging> saved = packagingRepository.findByProductId(productId);
        // Keep first match on duplicate names to avoid IllegalStateException
        Map<String, ProductPackaging> savedByName = saved.stream()
                .collect(Collectors.toMap(p -> p.getName().toLowerCase(), p -> p, (a, b) -> a));

        List<PackagingPrice> toSave = new ArrayList<>();
        // Both bounds are checked, although importFromExcel always passes lists of equal length.
        for (int i = 0; i < requested.size() && i < rowPrices.size(); i++) {
            Map<Long, BigDecimal> prices = rowPrices.get(i);
            if (prices.isEmpty()) continue;
            ProductPackaging pkg = savedByName.get(requested.get(i).getName().toLowerCase());
            if (pkg == null) continue;
            for (var e : prices.entrySet()) {
                PriceList pl = plById.get(e.getKey());
                if (pl == null) continue;
                PackagingPrice pp = new PackagingPrice();
                pp.setPackaging(pkg);
                pp.setPriceList(pl);
                pp.setPrice(e.getValue());
                // The currency is always the base currency, whatever the row's pricing-currency
                // column says.
                pp.setCurrency(clientFeatures.getBaseCurrency());
                toSave.add(pp);
            }
        }
        // All prices for the product go in one saveAll call, and the call is skipped when there is
        // nothing to save.
        if (!toSave.isEmpty()) packagingPriceRepository.saveAll(toSave);
    }

    /**
     * Only non-deleted categories are searched, so a deleted category with the same name does not
     * stop a new one from being created.
     */
    @Transactional
    public Category resolveOrCreateCategory(String name) {
        return categoryRepository.findByNameAndDeletedFalse(name)
                .orElseGet(() -> {
                    Category cat = new Category();
                    cat.setName(name);
                    cat.setDeleted(false);
                    return categoryRepository.save(cat);
                });
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Returns lowercase name+barcode strings for every product that appears as
     *  a parent in the Ingredients sheet — these are BOM parents; make-to-order
     *  ones must not be opened with a quantity. */
    private Set<String> collectBomParentKeys(Workbook wb) {
        // Runs before any product is created. It reads the same fixed columns 0 and 1 that pass 1
        // of processIngredientsSheet uses, keeping names and barcodes in one set.
        Sheet ingredientsSheet = wb.getSheet("Ingredients");
        if (ingredientsSheet == null) return Set.of();
        Set<String> keys = new HashSet<>();
        // Starts at 1 to skip the header row.
        for (int r = 1; r <= ingredientsSheet.getLastRowNum(); r++) {
            Row row = ingredientsSheet.getRow(r);
            if (row == null) continue;
            String name    = nullIfBlank(cellString(row, 0));
            String barcode = nullIfBlank(cellString(row, 1));
            if (name    != null) keys.add(name.toLowerCase());
            if (barcode != null) keys.add(barcode.toLowerCase());
        }
        return keys;
    }

    /**
     * Strips every non-digit, so a header for packaging 12 yields 12. Text with no digits leaves
     * an empty string, which fails to parse and gives 0.
     */
    private static int extractPkgNum(String header) {
        // "ت3 - الاسم" → 3
        try { return Integer.parseInt(header.replaceAll("[^0-9]", "")); }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * row.getCell returns null for a missing cell, which the overload below turns into null.
     */
    private static String cellString(Row row, int col) {
        return cellString(row.getCell(col));
    }

    private static String cellString(Cell c) {
        if (c == null) return null;
        // Turns every cell kind into text, so all parsing downstream works on strings.
        return switch (c.getCellType()) {
            case STRING  -> c.getStringCellValue();
            // Date-formatted numbers become ISO yyyy-MM-dd text, which cellDate can parse back.
            case NUMERIC -> {
                if (DateUtil.isCellDateFormatted(c))
                    yield c.getLocalDateTimeCellValue().toLocalDate().toString();
                double d = c.getNumericCellValue();
                // Whole numbers print without a fraction, e.g. 12.0 becomes "12", so numeric
                // barcodes and a flag of 1 compare as text. A value like 2.5 stays "2.5".
                yield d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
            }
            case BOOLEAN -> c.getBooleanCellValue() ? "TRUE" : "FALSE";
            case FORMULA -> {
                // Computed cells (e.g. =5000/5000): use the cached formula result.
                CellType cached = c.getCachedFormulaResultType();
                if (cached == CellType.NUMERIC) {
                    double d = c.getNumericCellValue();
                    yield d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
                }
                if (cached == CellType.BOOLEAN) yield c.getBooleanCellValue() ? "TRUE" : "FALSE";
                // Error or blank cached results become null.
                if (cached != CellType.STRING) yield null;
                yield c.getStringCellValue();
            }
            // Blank and error cells, among others, become null.
            default -> null;
        };
    }

    private static BigDecimal cellDecimal(Row row, int col, BigDecimal defaultVal) {
        String s = cellString(row, col);
        if (s == null || s.isBlank()) return defaultVal;
        // Commas and spaces are removed first, e.g. "1,250.50" parses as 1250.50. The caller
        // chooses what an unparsable value becomes: zero, one or null.
        try { return new BigDecimal(s.replace(",", "").replace(" ", "")); }
        catch (NumberFormatException e) { return defaultVal; }
    }

    private static LocalDate cellDate(Row row, int col) {
        Cell c = row.getCell(col);
        if (c == null) return null;
        // A real date cell is preferred. Otherwise the text must be an ISO date, and anything else
        // yields null without an error.
        if (c.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(c)) {
            return c.getLocalDateTimeCellValue().toLocalDate();
        }
        String s = cellString(c);
        if (s == null || s.isBlank()) return null;
        try { return LocalDate.parse(s); } catch (Exception e) { return null; }
    }

    // TRUE / FALSE / نعم / لا / 1 / 0
    private static boolean isTrue(String val) {
        // Only "TRUE" is matched case-insensitively. A numeric cell holding 1 matches because
        // cellString prints it as "1".
        return "TRUE".equalsIgnoreCase(val) || "نعم".equals(val) || "1".equals(val);
    }

    private static boolean isFalse(String val) {
        return "FALSE".equalsIgnoreCase(val) || "لا".equals(val) || "0".equals(val);
    }

    /** "تتبع المخزون؟": only an explicit FALSE/لا/0 opts out; blank or anything
     *  else defaults to tracked (true). */
    private static boolean parseTrackStock(String val) {
        if (val == null || val.isBlank()) return true;
        // Example: "no" is not an opt-out word here, so it leaves stock tracked.
        return !isFalse(val);
    }

    private static String nullIfBlank(String s) {
        // Also trims the values it keeps.
        return (s == null || s.isBlank()) ? null : s.trim();
    }

    private static String firstNonBlank(String... vals) {
        // Returns the first non-blank value trimmed, or null when every value is blank.
        for (String v : vals) if (v != null && !v.isBlank()) return v.trim();
        return null;
    }

    /** Pairs a sheet column index with its PriceList (used for packaging price matrix). */
    private record PriceColEntry(int colIndex, PriceList priceList) {}
}
