/*
 * Builds an xlsx workbook from the product list that ProductService returns and hands it back as a
 * byte array. export loads the products, the price lists ordered by id and a price map keyed by
 * packaging and then price list. It sizes the packaging column groups from the product with the
 * most packagings. It then writes four sheets in turn: Products, Ingredients, Ref - Categories and
 * Ref - Price Lists. The Category dropdown on Products reads its options from Ref - Categories by
 * sheet name, so that sheet name and the category count passed between the two writers must stay
 * in step. The cell styles are built once per workbook in Styles and passed to every writer.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.ProductDto;
import com.landabex.backend.dto.ProductIngredientDto;
import com.landabex.backend.dto.ProductPackagingDto;
import com.landabex.backend.entity.PackagingPrice;
import com.landabex.backend.entity.PriceList;
import com.landabex.backend.repository.PackagingPriceRepository;
import com.landabex.backend.repository.PriceListRepository;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Exports the full product catalog to a multi-sheet xlsx.
 */
@Service
@RequiredArgsConstructor
public class ProductExcelExportService {

    private final ProductService productService;
    private final PriceListRepository priceListRepository;
    private final PackagingPriceRepository packagingPriceRepository;

    // Number of product columns before packaging groups start.
    private static final int FIXED_COLS = 14;

    /**
     * Expiry dates are written as text in this four-digit-year, month, day pattern, not as Excel
     * date cells.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    /**
     * Option lists for the strict dropdowns built in applyDropdownValidations; Excel's error box
     * rejects a value typed outside the list.
     */
    private static final String[] BARCODE_TYPES = {"INTERNAL", "MANUFACTURER"};
    /**
     * Options for the base-unit column, index 4 of Products.
     */
    private static final String[] BASE_UNITS = {"قطعة", "kg", "g", "liter", "ml",
            "box", "pack", "dozen", "meter", "yard"};
    /**
     * Options for the pricing-currency column, index 6; the validation also allows an empty cell.
     */
    private static final String[] PRICING_CURRENCIES = {"USD", "SYP"};

    /** Rows of dropdown-validation coverage beyond the products actually present at export time —
     *  leaves room for rows added manually after export. */
    private static final int EXTRA_VALIDATION_ROWS = 2000;

    /** Reserved-range buffer on Ref - Categories so users can append new categories that the
     *  Category dropdown still picks up. */
    private static final int CATEGORY_REF_BUFFER_ROWS = 200;

    /**
     * One read-only transaction covers the product, price-list and packaging-price queries.
     */
    @Transactional(readOnly = true)
    public byte[] export() throws IOException {
        List<ProductDto> products = productService.getAllProducts();
        // Sorted by id so each price list keeps the same column offset inside every packaging
        // group and the same row order on Ref - Price Lists; the header loop and the data loop
        // both index this list by position.
        List<PriceList> priceLists = priceListRepository.findAll(Sort.by("id"));

        // Built before the workbook so each packaging's price cells are a map lookup rather than a
        // query.
        Map<Long, Map<Long, BigDecimal>> priceMap = buildPriceMap();

        // A null packaging list counts as zero, and the floor of 1 lays out at least one packaging
        // group even when no product has packagings or the product list is empty.
        int maxPkgs = Math.max(1, products.stream()
                .mapToInt(p -> p.getPackagings() != null ? p.getPackagings().size() : 0)
                .max().orElse(0));
        // Each group holds name, conversion factor, barcode and default flag, followed by one
        // price column per price list; for example, 3 price lists make a group 7 columns wide, and
        // group k starts at column 14 + 7k.
        int colsPerPkg = 4 + priceLists.size();

        // Distinct category names → populate a "Ref - Categories" sheet so the Category dropdown
        // (data validation) stays maintainable in Excel without hardcoding names here.
        Set<String> categoryNames = new LinkedHashSet<>();
        // The LinkedHashSet drops duplicate names and keeps first-seen order. Products with no
        // category or no category name add nothing.
        for (ProductDto p : products) {
            if (p.getCategory() != null && p.getCategory().getName() != null) {
                categoryNames.add(p.getCategory().getName());
            }
        }

        // try-with-resources closes the workbook after its bytes have been copied out.
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Styles s = new Styles(wb);

            // The order of these calls sets the sheet tab order. The category count lets the
            // Category dropdown range cover every name that writeRefCategoriesSheet writes.
            writeProductsSheet(wb, s, products, priceLists, priceMap, maxPkgs, colsPerPkg, categoryNames.size());
            writeIngredientsSheet(wb, s, products);
            writeRefCategoriesSheet(wb, s, categoryNames);
            writeRefPriceListsSheet(wb, s, priceLists);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            return out.toByteArray();
        }
    }

    // ========================================================================
    // PRODUCTS SHEET
    // ========================================================================
    private void writeProductsSheet(XSSFWorkbook wb, Styles s, List<ProductDto> products,
                                     List<PriceList> priceLists, Map<Long, Map<Long, BigDecimal>> priceMap,
                                     int maxPkgs, int colsPerPkg, int categoryRefCount) {
        // Row 0 holds merged group titles and row 1 the column headers. Products fill one row each
        // from row 2. Columns 0 to 13 are fixed and are followed by maxPkgs packaging groups of
        // colsPerPkg columns each.
        Sheet sheet = wb.createSheet("Products");
        sheet.createFreezePane(0, 2);       // freeze group row + header row
        sheet.setDefaultColumnWidth(16);

        // ── Row 0: Group headers ──
        Row grpRow = sheet.createRow(0);
        grpRow.setHeightInPoints(22);
        cell(grpRow, 0, "معلومات المنتج", s.groupProduct);
        // The title spans the fixed columns 0 through FIXED_COLS - 1 on row 0.
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, FIXED_COLS - 1));

        for (int k = 0; k < maxPkgs; k++) {
            int base = FIXED_COLS + k * colsPerPkg;
            // Each packaging group gets its own numbered title in the teal group style, merged
            // across its full width.
            cell(grpRow, base, "تعبئة " + (k + 1), s.groupPackaging);
            if (colsPerPkg > 1) {
                sheet.addMergedRegion(new CellRangeAddress(0, 0, base, base + colsPerPkg - 1));
            }
        }

        // ── Row 1: Column headers ──
        Row hdrRow = sheet.createRow(1);
        hdrRow.setHeightInPoints(32);

        String[] fixedHdrs = {"الاسم *", "القسم *", "الباركود", "نوع الباركود", "وحدة القياس",
                "سعر التكلفة", "عملة التسعير", "الكمية", "تاريخ الصلاحية", "مكوّن وصفة", "إنتاج مسبق للمخزون", "الوصف", "موزون؟", "تتبع المخزون؟"};
        // The array length must match FIXED_COLS, because the packaging headers start at column
        // FIXED_COLS.
        for (int i = 0; i < fixedHdrs.length; i++) hdr(hdrRow, i, fixedHdrs[i], s);

        for (int k = 0; k < maxPkgs; k++) {
            int base = FIXED_COLS + k * colsPerPkg;
            hdr(hdrRow, base,     "ت" + (k + 1) + " - الاسم",    s);
            hdr(hdrRow, base + 1, "ت" + (k + 1) + " - التحويل",  s);
            hdr(hdrRow, base + 2, "ت" + (k + 1) + " - الباركود", s);
            hdr(hdrRow, base + 3, "ت" + (k + 1) + " - افتراضي",  s);
            for (int j = 0; j < priceLists.size(); j++) {
                // Price columns are titled with each price list's Arabic name, in the same order
                // as the data loop.
                hdr(hdrRow, base + 4 + j, "ت" + (k + 1) + " - سعر " + priceLists.get(j).getNameAr(), s);
            }
        }

        // ── Data rows ──
        int ri = 2;
        for (ProductDto p : products) {
            Row row = sheet.createRow(ri);
            // Stripes follow the sheet row index, so the first product row (index 2) gets the
            // plain style and the next the tinted one.
            CellStyle cs = (ri % 2 == 0) ? s.data : s.dataAlt;
            ri++;

            str(row, 0, p.getName(),                                                                       cs);
            str(row, 1, p.getCategory() != null ? p.getCategory().getName() : null,                       cs);
            str(row, 2, p.getBarcode(),                                                                    cs);
            str(row, 3, p.getBarcodeType(),                                                                cs);
            str(row, 4, p.getBaseUnit(),                                                                   cs);
            num(row, 5, p.getCostPrice(),                                                                  cs);
            str(row, 6, p.getPricingCurrency(),                                                            cs);
            num(row, 7, p.getQuantityInStock(),                                                            cs);
            date(row, 8, p.getNearestExpiryDate(),                                                         cs);
            bool(row, 9, p.isCanBeIngredient(),                                                            cs);
            bool(row, 10, p.isMakeToStock(),                                                               cs);
            str(row, 11, p.getDescription(),                                                               cs);
            bool(row, 12, p.isWeighed(),                                                                   cs);
            bool(row, 13, p.isTrackStock(),                                                                cs);

            // A null packaging list is treated as empty, so every group for that product falls
            // into the blank branch.
            List<ProductPackagingDto> pkgs = p.getPackagings() != null ? p.getPackagings() : List.of();
            for (int k = 0; k < maxPkgs; k++) {
                int base = FIXED_COLS + k * colsPerPkg;
                // A packaging's group position is its index in the product's packaging list.
                if (k < pkgs.size()) {
                    ProductPackagingDto pkg = pkgs.get(k);
                    str(row, base,     pkg.getName(),             cs);
                    num(row, base + 1, pkg.getConversionFactor(), cs);
                    str(row, base + 2, pkg.getBarcode(),          cs);
                    bool(row, base + 3, pkg.isDefault(),          cs);

                    // A packaging with no prices maps to an empty map, and a price list with no
                    // entry yields null; either way num leaves the cell blank but styled.
                    Map<Long, BigDecimal> prices = priceMap.getOrDefault(pkg.getId(), Map.of());
                    for (int j = 0; j < priceLists.size(); j++) {
                        num(row, base + 4 + j, prices.get(priceLists.get(j).getId()), cs);
                    }
                } else {
                    // blank but styled cells for alignment
                    for (int c = base; c < base + colsPerPkg; c++) {
                        row.createCell(c).setCellStyle(cs);
                    }
                }
            }
        }

        // Column widths
        for (int i = 0; i < FIXED_COLS; i++) sheet.autoSizeColumn(i);

        // Dropdown validations on the columns that have a known option set. Applies to current rows
        // + some headroom for rows typed in later.
        int lastValidationRow = Math.max(ri, 2) + EXTRA_VALIDATION_ROWS;
        applyDropdownValidations(sheet, lastValidationRow, categoryRefCount);
    }

    /**
     * Adds dropdown (data-validation) lists to the category, barcode type, base unit and pricing
     * currency columns. The Category list is sourced from the "Ref - Categories" sheet (see
     * {@link #writeRefCategoriesSheet}); the others are fixed lists.
     */
    private void applyDropdownValidations(Sheet sheet, int lastRow, int categoryRefCount) {
        // Category, barcode type, base unit and currency sit at columns 1, 3, 4 and 6, matching
        // the fixed header array.
        DataValidationHelper dv = sheet.getDataValidationHelper();

        // Category (new or existing) — range covers current rows plus a buffer, so categories added
        // in Excel after export still pick up their dropdown without re-exporting first.
        int categoryRangeEnd = categoryRefCount + 1 + CATEGORY_REF_BUFFER_ROWS;
        // A2 in Excel's 1-based notation is data row index 1 on the reference sheet. For example,
        // 5 categories give A2:A206, which covers the 5 names plus 200 empty cells.
        String categoryRange = "'Ref - Categories'!$A$2:$A$" + categoryRangeEnd;
        // No error box is configured for Category, unlike the three fixed-list columns below.
        addValidation(sheet, dv, dv.createFormulaListConstraint(categoryRange), lastRow, 1, false, null, null);

        addValidation(sheet, dv, dv.createExplicitListConstraint(BARCODE_TYPES), lastRow, 3, true,
                "نوع باركود غير صالح", "الرجاء اختيار INTERNAL أو MANUFACTURER فقط.");
        addValidation(sheet, dv, dv.createExplicitListConstraint(BASE_UNITS), lastRow, 4, true,
                "وحدة قياس غير صالحة", "الرجاء اختيار إحدى الوحدات المتاحة من القائمة.");
        addValidation(sheet, dv, dv.createExplicitListConstraint(PRICING_CURRENCIES), lastRow, 6, true,
                "عملة غير صالحة", "الرجاء اختيار USD أو SYP، أو تركها فارغة لاستخدام العملة الافتراضية.");
    }

    private static void addValidation(Sheet sheet, DataValidationHelper dv, DataValidationConstraint constraint,
                                       int lastRow, int col, boolean strict, String errorTitle, String errorText) {
        // Rows start at index 2 to skip the group and header rows, and lastRow is inclusive.
        CellRangeAddressList range = new CellRangeAddressList(2, lastRow, col, col);
        DataValidation validation = dv.createValidation(constraint, range);
        validation.setSuppressDropDownArrow(true);
        // Empty cells pass validation, so optional columns can be left blank.
        validation.setEmptyCellAllowed(true);
        // Only strict validations get the STOP style and the titled error message; the title and
        // text may be null otherwise.
        if (strict) {
            validation.setErrorStyle(DataValidation.ErrorStyle.STOP);
            validation.setShowErrorBox(true);
            validation.createErrorBox(errorTitle, errorText);
        }
        sheet.addValidationData(validation);
    }

    // ========================================================================
    // INGREDIENTS SHEET
    // ========================================================================
    private void writeIngredientsSheet(XSSFWorkbook wb, Styles s, List<ProductDto> products) {
        // Writes one row per ingredient, repeating the owning product's name, barcode and recipe
        // yield on each row. Products with a null or empty ingredient list add no rows.
        Sheet sheet = wb.createSheet("Ingredients");
        sheet.createFreezePane(0, 1);
        sheet.setDefaultColumnWidth(24);

        Row hdrRow = sheet.createRow(0);
        hdrRow.setHeightInPoints(28);
        String[] cols = {"اسم المنتج", "باركود المنتج", "كمية الوصفة", "اسم المكوّن", "الكمية"};
        for (int i = 0; i < cols.length; i++) hdr(hdrRow, i, cols[i], s);

        int ri = 1;
        for (ProductDto p : products) {
            if (p.getIngredients() == null || p.getIngredients().isEmpty()) continue;
            for (ProductIngredientDto ing : p.getIngredients()) {
                Row row = sheet.createRow(ri);
                // The counter starts at 1 here, so the first ingredient row gets the tinted style,
                // the reverse of Products.
                CellStyle cs = (ri % 2 == 0) ? s.data : s.dataAlt;
                ri++;
                str(row, 0, p.getName(),           cs);
                str(row, 1, p.getBarcode(),         cs);
                num(row, 2, p.getRecipeYield(),   cs);
                str(row, 3, ing.getIngredientName(), cs);
                num(row, 4, ing.getQuantity(),      cs);
            }
        }
        for (int i = 0; i < cols.length; i++) sheet.autoSizeColumn(i);
    }

    // ========================================================================
    // REF - CATEGORIES SHEET (data source for the Category dropdown)
    // ========================================================================
    private void writeRefCategoriesSheet(XSSFWorkbook wb, Styles s, Set<String> categoryNames) {
        // This sheet name must match the quoted name in the formula range built in
        // applyDropdownValidations.
        Sheet sheet = wb.createSheet("Ref - Categories");
        sheet.setDefaultColumnWidth(28);

        Row headerRow = sheet.createRow(0);
        hdr(headerRow, 0, "القسم", s);

        int ri = 1;
        for (String name : categoryNames) {
            // Names fill A2 downward in first-seen order, with no cell style.
            sheet.createRow(ri++).createCell(0).setCellValue(name);
        }
        sheet.autoSizeColumn(0);

        // The note sits in C1, outside column A, so the dropdown range never picks it up.
        Cell note = headerRow.createCell(2);
        note.setCellValue("لإضافة قسم جديد إلى القائمة المنسدلة في صفحة Products، أضف اسمه في أي خلية فارغة بعمود A هنا.");
        // Width is in 1/256 of a character, so 15360 gives a column about 60 characters wide.
        sheet.setColumnWidth(2, 15360);
    }

    // ========================================================================
    // REF - PRICE LISTS SHEET (documentation only — not a dropdown source)
    // ========================================================================
    private void writeRefPriceListsSheet(XSSFWorkbook wb, Styles s, List<PriceList> priceLists) {
        // Lists the price lists in the same id order used for the Products price columns.
        Sheet sheet = wb.createSheet("Ref - Price Lists");
        sheet.setDefaultColumnWidth(22);

        Row hdrRow = sheet.createRow(0);
        hdr(hdrRow, 0, "اسم قائمة الأسعار", s);
        hdr(hdrRow, 1, "الاسم بالعربي", s);
        hdr(hdrRow, 2, "افتراضي", s);

        int ri = 1;
        for (PriceList pl : priceLists) {
            Row row = sheet.createRow(ri++);
            str(row, 0, pl.getNameEn(), s.data);
            str(row, 1, pl.getNameAr(), s.data);
            bool(row, 2, pl.isDefault(), s.data);
        }
        for (int i = 0; i < 3; i++) sheet.autoSizeColumn(i);
    }

    // ========================================================================
    // HELPERS
    // ========================================================================
    private Map<Long, Map<Long, BigDecimal>> buildPriceMap() {
        Map<Long, Map<Long, BigDecimal>> map = new HashMap<>();
        // Nested by packaging id and then price list id. A later row for the same pair overwrites
        // the earlier price.
        for (PackagingPrice pp : packagingPriceRepository.findAllWithDetails()) {
            map.computeIfAbsent(pp.getPackaging().getId(), k -> new HashMap<>())
               .put(pp.getPriceList().getId(), pp.getPrice());
        }
        return map;
    }

    /**
     * Always applies the shared header style, whereas cell below takes the style from the caller.
     */
    private static void hdr(Row row, int col, String val, Styles s) {
        Cell c = row.createCell(col);
        c.setCellValue(val);
        c.setCellStyle(s.header);
    }

    private static void cell(Row row, int col, String val, CellStyle cs) {
        Cell c = row.createCell(col);
        c.setCellValue(val);
        c.setCellStyle(cs);
    }

    private static void str(Row row, int col, String val, CellStyle cs) {
        Cell c = row.createCell(col);
        // Null or blank strings still create a styled empty cell, so borders and stripes stay
        // continuous.
        if (val != null && !val.isBlank()) c.setCellValue(val);
        c.setCellStyle(cs);
    }

    private static void num(Row row, int col, BigDecimal val, CellStyle cs) {
        Cell c = row.createCell(col);
        // BigDecimal values are stored as double cells.
        if (val != null) c.setCellValue(val.doubleValue());
        c.setCellStyle(cs);
    }

    private static void bool(Row row, int col, boolean val, CellStyle cs) {
        Cell c = row.createCell(col);
        // Booleans are written as the text TRUE or FALSE rather than as boolean cells.
        c.setCellValue(val ? "TRUE" : "FALSE");
        c.setCellStyle(cs);
    }

    private static void date(Row row, int col, LocalDate val, CellStyle cs) {
        Cell c = row.createCell(col);
        // A new formatter is built on each call from DATE_PATTERN; a null date leaves the cell
        // empty.
        if (val != null) c.setCellValue(val.format(DateTimeFormatter.ofPattern(DATE_PATTERN)));
        c.setCellStyle(cs);
    }

    // ========================================================================
    // STYLES
    // ========================================================================
    private static final class Styles {
        /**
         * Five styles are created once per workbook in the constructor and shared by every cell
         * that uses them, rather than being created for each cell.
         */
        final CellStyle groupProduct;
        final CellStyle groupPackaging;
        final CellStyle header;
        final CellStyle data;
        final CellStyle dataAlt;

        Styles(Workbook wb) {
            // The bold white 11-point font is for the group title row, and the 10-point one below
            // is for column headers.
            Font whiteFont = wb.createFont();
            whiteFont.setBold(true);
            whiteFont.setColor(IndexedColors.WHITE.getIndex());
            whiteFont.setFontHeightInPoints((short) 11);

            Font hdrFont = wb.createFont();
            hdrFont.setBold(true);
            hdrFont.setColor(IndexedColors.WHITE.getIndex());
            hdrFont.setFontHeightInPoints((short) 10);

            // Product and packaging group titles differ only in fill colour: dark blue and dark
            // teal.
            groupProduct   = groupStyle(wb, whiteFont, IndexedColors.DARK_BLUE.getIndex());
            groupPackaging = groupStyle(wb, whiteFont, IndexedColors.DARK_TEAL.getIndex());

            header = wb.createCellStyle();
            header.setFont(hdrFont);
            header.setAlignment(HorizontalAlignment.CENTER);
            header.setVerticalAlignment(VerticalAlignment.CENTER);
            header.setFillForegroundColor(IndexedColors.GREY_50_PERCENT.getIndex());
            header.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            header.setWrapText(true);
            borders(header, BorderStyle.THIN, IndexedColors.GREY_25_PERCENT.getIndex());

            data = wb.createCellStyle();
            data.setVerticalAlignment(VerticalAlignment.CENTER);
            borders(data, BorderStyle.HAIR, IndexedColors.GREY_25_PERCENT.getIndex());

            dataAlt = wb.createCellStyle();
            dataAlt.setVerticalAlignment(VerticalAlignment.CENTER);
            // The tinted variant of data, used on alternate rows for striping.
            dataAlt.setFillForegroundColor(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());
            dataAlt.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            borders(dataAlt, BorderStyle.HAIR, IndexedColors.GREY_25_PERCENT.getIndex());
        }

        /**
         * Group titles get a centred bold font and a solid fill but no borders.
         */
        private static CellStyle groupStyle(Workbook wb, Font font, short color) {
            CellStyle cs = wb.createCellStyle();
            cs.setFont(font);
            cs.setAlignment(HorizontalAlignment.CENTER);
            cs.setVerticalAlignment(VerticalAlignment.CENTER);
            cs.setFillForegroundColor(color);
            cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            return cs;
        }

        /**
         * Applies one border style and one colour to all four sides.
         */
        private static void borders(CellStyle cs, BorderStyle style, short color) {
            cs.setBorderTop(style);    cs.setTopBorderColor(color);
            cs.setBorderBottom(style); cs.setBottomBorderColor(color);
            cs.setBorderLeft(style);   cs.setLeftBorderColor(color);
            cs.setBorderRight(style);  cs.setRightBorderColor(color);
        }
    }
}
