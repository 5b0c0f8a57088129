/*
 * Converts the client list to and from a single-sheet workbook. export loads every client from
 * ClientService, writes a styled header row and then one row per client in a fixed seven-column
 * order, and returns the workbook bytes. importFromExcel reads the first sheet of an uploaded
 * workbook in that same column order and passes each named row to ClientService.createClient. Both
 * directions use the cell helpers at the bottom, and the balance columns go through
 * PartyBalanceColumns. Import does not stop on a bad row: each row's outcome is tallied into the
 * returned ImportResultDto.
 */
package com.landabex.backend.service;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.ClientDto;
import com.landabex.backend.dto.ClientRequest;
import com.landabex.backend.dto.ImportResultDto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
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
 * Excel import/export for Clients.
 *
 * EXPORT columns (7):
 *   1. Name *
 *   2. Phone Number
 *   3. Address
 *   4. Balance
 *   5. Balance Currency
 *   6. Balance Rate
 *   7. Preferred Currency
 *
 * IMPORT reads column 1 as name plus the optional columns; rows without a name are
 * ignored. Rows rejected as duplicates are counted as "skipped" rather than errors.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ClientExcelService {

    /**
     * Provides the client list for export and receives each imported row.
     */
    private final ClientService             clientService;
    /**
     * Supplies the base currency passed to PartyBalanceColumns.resolve when balances are exported.
     */
    private final PackagedClientFeatures    clientFeatures;

    // ==================================================================
    //  EXPORT
    // ==================================================================

    public byte[] export() throws IOException {
        List<ClientDto> clients = clientService.getAllClients();

        // Try-with-resources closes the workbook once its bytes have been written out.
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet("Clients");
            sheet.setDefaultColumnWidth(24);
            // Freezes row 0 so the header stays visible while scrolling.
            sheet.createFreezePane(0, 1);

            CellStyle hdrStyle  = buildHeaderStyle(wb);
            CellStyle dataStyle = buildDataStyle(wb, false);
            CellStyle altStyle  = buildDataStyle(wb, true);

            String[] headers = {
                    "Name *", "Phone Number", "Address",
                    "Balance", "Balance Currency", "Balance Rate",
                    "Preferred Currency"
            };

            // Header cells follow headers[] order, and import reads the same positions: column 0
            // is the name, 3 to 5 the balance, and 6 the preferred currency.
            Row hdrRow = sheet.createRow(0);
            hdrRow.setHeightInPoints(28);
            for (int i = 0; i < headers.length; i++) {
                Cell c = hdrRow.createCell(i);
                c.setCellValue(headers[i]);
                c.setCellStyle(hdrStyle);
            }

            String baseCurrency = clientFeatures.getBaseCurrency();
            int ri = 1;
            for (ClientDto cl : clients) {
                Row row = sheet.createRow(ri);
                // Row index parity picks the style: the first data row (ri=1) is odd and gets the
                // shaded altStyle, ri=2 gets the plain style, and so on.
                CellStyle cs = (ri % 2 == 0) ? dataStyle : altStyle;
                ri++;

                strCell(row, 0, cl.getName(),              cs);
                strCell(row, 1, cl.getPhoneNumber(),       cs);
                strCell(row, 2, cl.getAddress(),           cs);

                // The stored balance and the native amount and currency are resolved against the
                // base currency into the amount, currency and rate that fill columns 3 to 5.
                PartyBalanceColumns bal = PartyBalanceColumns.resolve(
                        cl.getBalance(),
                        cl.getNativeBalanceAmount(),
                        cl.getNativeBalanceCurrency(),
                        baseCurrency);
                numCell(row, 3, bal.amount(),   cs);
                strCell(row, 4, bal.currency(), cs);
                numCell(row, 5, bal.rate(),     cs);
                strCell(row, 6, cl.getPreferredCurrency(), cs);
            }

            // Runs after every row exists so that widths fit the actual content, replacing the
            // default width of 24.
            for (int i = 0; i < headers.length; i++) sheet.autoSizeColumn(i);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            return out.toByteArray();
        }
    }

    // ==================================================================
    //  IMPORT
    // ==================================================================

    public ImportResultDto importFromExcel(MultipartFile file) throws IOException {
        ImportResultDto result = new ImportResultDto();

        // WorkbookFactory detects the format from the stream, so both .xls and .xlsx uploads open;
        // only the first sheet is read.
        try (Workbook wb = WorkbookFactory.create(file.getInputStream())) {
            Sheet sheet = wb.getSheetAt(0);

            // Starts at 1 to skip the header row; getLastRowNum is inclusive, and rows that were
            // never written come back null.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) continue;

                String name = readStr(row, 0);
                // A row with no name is dropped silently and is not counted as created, skipped or
                // an error.
                if (name == null || name.isBlank()) continue;

                ClientRequest req = new ClientRequest();
                req.setName(name.trim());
                req.setPhoneNumber(readStr(row, 1));
                req.setAddress(readStr(row, 2));

                // Opening balance columns.
                try {
                    // A malformed number in column 4 or 6 rejects the whole row before any client
                    // is created; r+1 turns the 0-based index into the row number Excel displays.
                    req.setOpeningBalance(readDecimal(row, 3));
                    req.setOpeningBalanceCurrency(PartyBalanceColumns.normaliseCurrency(readStr(row, 4)));
                    req.setOpeningBalanceRate(readDecimal(row, 5));
                } catch (NumberFormatException ex) {
                    result.addError("Row " + (r + 1) + ": '" + name.trim() + "' — " + ex.getMessage());
                    log.warn("Client import row {}: {}", r + 1, ex.getMessage());
                    continue;
                }

                // Normalised the same way as the balance currency in column 5.
                req.setPreferredCurrency(PartyBalanceColumns.normaliseCurrency(readStr(row, 6)));

                try {
                    clientService.createClient(req);
                    result.incrementCreated();
                } catch (Exception ex) {
                    String msg = (ex.getMessage() != null) ? ex.getMessage()
                            : ex.getClass().getSimpleName();
                    // A message containing "already exists" or "duplicate", in any letter case,
                    // counts as skipped. Any other failure becomes a row error, and a failure with
                    // no message is reported by its class name.
                    if (msg.toLowerCase().contains("already exists") ||
                            msg.toLowerCase().contains("duplicate")) {
                        result.incrementSkipped();
                    } else {
                        result.addError("Row " + (r + 1) + ": '" + name.trim() + "' — " + msg);
                        log.warn("Client import row {}: {}", r + 1, msg);
                    }
                }
            }
        }

        return result;
    }

    // ==================================================================
    //  SMALL HELPERS
    // ==================================================================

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

    /**
     * Always creates the cell so that styling and borders stay continuous across the row; a null
     * or blank value leaves the cell empty.
     */
    private static void strCell(Row row, int col, String val, CellStyle cs) {
        Cell c = row.createCell(col);
        if (val != null && !val.isBlank()) c.setCellValue(val);
        c.setCellStyle(cs);
    }

    /**
     * The amount is stored as a double because that is the numeric cell type; a null value leaves
     * the cell empty but styled.
     */
    private static void numCell(Row row, int col, BigDecimal val, CellStyle cs) {
        Cell c = row.createCell(col);
        if (val != null) c.setCellValue(val.doubleValue());
        c.setCellStyle(cs);
    }

    /**
     * Returns trimmed text, or null for a missing, blank, boolean, error or other unhandled cell.
     * Whole numbers lose their fraction, so a numeric cell holding 1234.0 reads as "1234", while
     * 2.5 reads as "2.5".
     */
    private static String readStr(Row row, int col) {
        Cell c = row.getCell(col);
        if (c == null) return null;
        String val = switch (c.getCellType()) {
            case STRING  -> c.getStringCellValue();
            case NUMERIC -> {
                double d = c.getNumericCellValue();
                yield d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
            }
            case FORMULA -> {
                // For a formula whose cached result is numeric, getStringCellValue throws, so the
                // catch reads the number instead; any other non-string result yields null.
                try { yield c.getStringCellValue(); }
                catch (Exception e) {
                    if (c.getCachedFormulaResultType() != CellType.NUMERIC) yield null;
                    double d = c.getNumericCellValue();
                    yield d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
                }
            }
            default -> null;
        };
        return (val == null || val.isBlank()) ? null : val.trim();
    }

    /**
     * Strips commas and spaces first, so "1,234.50" and "1 234.50" both parse to 1234.50.
     * Unparseable text is rethrown with the 1-based column number and the original text, and
     * importFromExcel turns that into a row error.
     */
    private static BigDecimal readDecimal(Row row, int col) {
        String s = readStr(row, col);
        if (s == null) return null;
        try { return new BigDecimal(s.replace(",", "").replace(" ", "")); }
        catch (NumberFormatException e) {
            throw new NumberFormatException("Invalid number in column " + (col + 1) + ": '" + s + "'");
        }
    }
}
