package com.landabex.accounting.service;

import com.landabex.accounting.dto.FixedAssetDto;
import com.landabex.accounting.dto.FixedAssetRequest;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.ImportResultDto;
import com.landabex.backend.util.CurrencyConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Handles Excel export and import for fixed assets.
 *
 * <p>Export columns:</p>
 * <pre>
 *   A  Name *
 *   B  Category
 *   C  Purchase Date (yyyy-MM-dd)
 *   D  Amount *                 (purchase cost in the entry currency)
 *   E  Currency                 (entry currency; blank = base)
 *   F  Rate
 *   G  Useful Life (months) *
 *   H  Residual Value           (in the entry currency)
 *   I  Opening Balance          (TRUE / FALSE)
 *   J  Status                   ── columns J..O are informational: import ignores them,
 *   K  Disposal Date               except that a DISPOSED row is skipped
 *   L  Disposal Proceeds
 *   M  Base Cost
 *   N  Accumulated Depreciation
 *   O  Net Book Value
 * </pre>
 *
 * <p>Import behaviour:</p>
 * <ul>
 *   <li>Row 1 is the header — skipped.</li>
 *   <li>A blank Name cell causes the row to be skipped.</li>
 *   <li>Each row is created through {@link FixedAssetService#create}, so its purchase journal is
 *       posted exactly as for an asset entered by hand.</li>
 *   <li>A row matching an existing asset (same name, purchase date and amount) or marked DISPOSED
 *       is counted as skipped, so re-importing an export never posts an asset twice.</li>
 *   <li>Errors on individual rows are collected and returned — the rest of the file is still processed.</li>
 * </ul>
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class FixedAssetExcelService {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private static final String[] HEADERS = {
        "Name *", "Category", "Purchase Date (" + DATE_PATTERN + ")", "Amount *", "Currency", "Rate",
        "Useful Life (months) *", "Residual Value", "Opening Balance",
        "Status", "Disposal Date", "Disposal Proceeds", "Base Cost",
        "Accumulated Depreciation", "Net Book Value"
    };

    private final FixedAssetService fixedAssetService;
    private final PackagedClientFeatures clientFeatures;

    // ── Export ─────────────────────────────────────────────────────────────────

    public byte[] export() throws IOException {
        List<FixedAssetDto> assets = fixedAssetService.getAll();
        String baseCurrency = clientFeatures.getBaseCurrency();

        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet("Fixed Assets");
            sheet.setDefaultColumnWidth(20);
            sheet.createFreezePane(0, 1);

            CellStyle hdrStyle  = buildHeaderStyle(wb);
            CellStyle dataStyle = buildDataStyle(wb, false);
            CellStyle altStyle  = buildDataStyle(wb, true);

            Row hdrRow = sheet.createRow(0);
            hdrRow.setHeightInPoints(28);
            for (int i = 0; i < HEADERS.length; i++) {
                Cell c = hdrRow.createCell(i);
                c.setCellValue(HEADERS[i]);
                c.setCellStyle(hdrStyle);
            }

            int ri = 1;
            for (FixedAssetDto a : assets) {
                Row row = sheet.createRow(ri);
                CellStyle cs = (ri % 2 == 0) ? dataStyle : altStyle;
                ri++;
                strCell(row, 0, a.name(), cs);
                strCell(row, 1, a.category(), cs);
                dateCell(row, 2, a.purchaseDate(), cs);
                // The amount as entered; fall back to the base cost for rows without one.
                numCell(row, 3, a.purchaseCost() != null ? a.purchaseCost() : a.basePurchaseCost(), cs);
                strCell(row, 4, a.purchaseCost() != null ? a.currencyMode() : baseCurrency, cs);
                numCell(row, 5, a.currencyRate(), cs);
                numCell(row, 6, BigDecimal.valueOf(a.usefulLifeMonths()), cs);
                // The residual value is stored in base; shown in the entry currency so that the
                // row re-imports with the same meaning as the amount beside it.
                BigDecimal residual = a.purchaseCost() != null
                        ? CurrencyConverter.baseToDisplay(a.residualValue(), baseCurrency,
                                a.currencyMode(), a.currencyRate())
                        : a.residualValue();
                numCell(row, 7, residual, cs);
                strCell(row, 8, a.openingBalance() ? "TRUE" : "FALSE", cs);
                strCell(row, 9, a.status(), cs);
                dateCell(row, 10, a.disposalDate(), cs);
                numCell(row, 11, a.disposalProceeds(), cs);
                numCell(row, 12, a.basePurchaseCost(), cs);
                numCell(row, 13, a.accumulatedDepreciation(), cs);
                numCell(row, 14, a.netBookValue(), cs);
            }

            for (int i = 0; i < HEADERS.length; i++) {
                sheet.autoSizeColumn(i);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            return out.toByteArray();
        }
    }

    // ── Import ─────────────────────────────────────────────────────────────────

    public ImportResultDto importFromExcel(MultipartFile file) throws IOException {
        ImportResultDto result = new ImportResultDto();
        List<FixedAssetDto> existing = new java.util.ArrayList<>(fixedAssetService.getAll());

        try (Workbook wb = WorkbookFactory.create(file.getInputStream())) {
            Sheet sheet = wb.getSheetAt(0);

            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) continue;

                String name = readStr(row, 0);
                if (name == null || name.isBlank()) continue;
                name = name.trim();

                try {
                    String status = readStr(row, 9);
                    if (status != null && "DISPOSED".equalsIgnoreCase(status)) {
                        result.incrementSkipped();
                        continue;
                    }

                    BigDecimal amount = readDecimal(row, 3);
                    if (amount == null) {
                        throw new IllegalArgumentException("Amount is missing or not a number");
                    }
                    BigDecimal life = readDecimal(row, 6);
                    if (life == null) {
                        throw new IllegalArgumentException("Useful life (months) is missing or not a number");
                    }
                    if (life.stripTrailingZeros().scale() > 0) {
                        throw new IllegalArgumentException("Useful life (months) must be a whole number");
                    }
                    BigDecimal rate = readDecimal(row, 5);
                    BigDecimal residual = readDecimal(row, 7);
                    if (rate == null && readStr(row, 5) != null || residual == null && readStr(row, 7) != null) {
                        throw new IllegalArgumentException("Currency rate or residual value is not a number");
                    }
                    LocalDate purchaseDate = readDate(row, 2);

                    FixedAssetRequest req = new FixedAssetRequest();
                    req.setName(name);
                    req.setCategory(readStr(row, 1));
                    req.setPurchaseDate(purchaseDate);
                    req.setAmount(amount);
                    req.setCurrencyMode(normaliseCurrency(readStr(row, 4)));
                    req.setCurrencyRate(rate);
                    req.setUsefulLifeMonths(life.intValueExact());
                    req.setResidualValue(residual);
                    req.setOpeningBalance(isTrue(readStr(row, 8)));

                    if (isDuplicate(existing, req)) {
                        result.incrementSkipped();
                        continue;
                    }

                    FixedAssetDto created = fixedAssetService.create(req);
                    existing.add(created);
                    result.incrementCreated();
                } catch (Exception ex) {
                    String msg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
                    result.addError("Row " + (r + 1) + ": '" + name + "' — " + msg);
                    log.warn("Fixed asset import row {}: {}", r + 1, msg);
                }
            }
        }

        return result;
    }

    /**
     * Same name (ignoring case), same purchase date and same entered amount as an asset that is
     * already on the books. A row without a date matches on name and amount only when the
     * existing asset was bought today, which is the date the service would give it.
     */
    private static boolean isDuplicate(List<FixedAssetDto> existing, FixedAssetRequest req) {
        LocalDate date = req.getPurchaseDate() != null ? req.getPurchaseDate() : LocalDate.now();
        for (FixedAssetDto a : existing) {
            if (a.name() == null || !a.name().trim().equalsIgnoreCase(req.getName())) continue;
            if (!date.equals(a.purchaseDate())) continue;
            BigDecimal cost = a.purchaseCost() != null ? a.purchaseCost() : a.basePurchaseCost();
            if (cost != null && cost.compareTo(req.getAmount()) == 0) return true;
        }
        return false;
    }

    // ── Style helpers ──────────────────────────────────────────────────────────

    private static CellStyle buildHeaderStyle(Workbook wb) {
        Font font = wb.createFont();
        font.setBold(true);
        font.setColor(IndexedColors.WHITE.getIndex());
        font.setFontHeightInPoints((short) 10);

        CellStyle cs = wb.createCellStyle();
        cs.setFont(font);
        cs.setAlignment(HorizontalAlignment.CENTER);
        cs.setVerticalAlignment(VerticalAlignment.CENTER);
        cs.setFillForegroundColor(IndexedColors.GREY_50_PERCENT.getIndex());
        cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cs.setBorderBottom(BorderStyle.THIN);
        cs.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        return cs;
    }

    private static CellStyle buildDataStyle(Workbook wb, boolean alternate) {
        CellStyle cs = wb.createCellStyle();
        cs.setVerticalAlignment(VerticalAlignment.CENTER);
        cs.setBorderBottom(BorderStyle.HAIR);
        cs.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        if (alternate) {
            cs.setFillForegroundColor(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());
            cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        return cs;
    }

    private static void strCell(Row row, int col, String val, CellStyle cs) {
        Cell c = row.createCell(col);
        if (val != null && !val.isBlank()) c.setCellValue(val);
        c.setCellStyle(cs);
    }

    private static void numCell(Row row, int col, BigDecimal val, CellStyle cs) {
        Cell c = row.createCell(col);
        if (val != null) c.setCellValue(val.doubleValue());
        c.setCellStyle(cs);
    }

    private static void dateCell(Row row, int col, LocalDate val, CellStyle cs) {
        Cell c = row.createCell(col);
        if (val != null) c.setCellValue(val.format(DateTimeFormatter.ofPattern(DATE_PATTERN)));
        c.setCellStyle(cs);
    }

    // ── Read helpers ───────────────────────────────────────────────────────────

    private static String readStr(Row row, int col) {
        Cell c = row.getCell(col);
        if (c == null) return null;
        String val = switch (c.getCellType()) {
            case STRING  -> c.getStringCellValue();
            case NUMERIC -> {
                if (DateUtil.isCellDateFormatted(c)) {
                    yield c.getLocalDateTimeCellValue().toLocalDate().toString();
                }
                double d = c.getNumericCellValue();
                yield (d == Math.floor(d)) ? String.valueOf((long) d) : String.valueOf(d);
            }
            case BOOLEAN -> c.getBooleanCellValue() ? "TRUE" : "FALSE";
            case FORMULA -> {
                if (c.getCachedFormulaResultType() == CellType.NUMERIC) {
                    double d = c.getNumericCellValue();
                    yield (d == Math.floor(d)) ? String.valueOf((long) d) : String.valueOf(d);
                }
                if (c.getCachedFormulaResultType() == CellType.BOOLEAN) yield c.getBooleanCellValue() ? "TRUE" : "FALSE";
                if (c.getCachedFormulaResultType() != CellType.STRING) yield null;
                yield c.getStringCellValue();
            }
            default      -> null;
        };
        return (val == null || val.isBlank()) ? null : val.trim();
    }

    private static BigDecimal readDecimal(Row row, int col) {
        String s = readStr(row, col);
        if (s == null) return null;
        try { return new BigDecimal(s.replace(",", "").replace(" ", "")); }
        catch (NumberFormatException e) { return null; }
    }

    /** Null for an empty cell; a cell that holds something other than a date is an error. */
    private static LocalDate readDate(Row row, int col) {
        Cell c = row.getCell(col);
        if (c == null) return null;
        if (c.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(c)) {
            return c.getLocalDateTimeCellValue().toLocalDate();
        }
        String s = readStr(row, col);
        if (s == null) return null;
        try {
            return LocalDate.parse(s, DateTimeFormatter.ofPattern(DATE_PATTERN));
        } catch (Exception e) {
            throw new IllegalArgumentException("Purchase date '" + s + "' is not a " + DATE_PATTERN + " date");
        }
    }

    private static String normaliseCurrency(String raw) {
        if (raw == null || raw.isBlank()) return null;
        return raw.trim().toUpperCase(Locale.ROOT);
    }

    // TRUE / FALSE / نعم / لا / 1 / 0 / YES
    private static boolean isTrue(String val) {
        return val != null && ("TRUE".equalsIgnoreCase(val) || "YES".equalsIgnoreCase(val)
                || "نعم".equals(val) || "1".equals(val));
    }
}
