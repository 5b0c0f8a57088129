/*
 * Renders a partner equity statement as a landscape A4 PDF and returns its bytes. generate picks
 * English or Arabic labels and a font, and writes a title and a date range through
 * addBidiParagraph. It then builds a seven-column table with a header row from COLUMN_KEYS, one
 * striped row per partner via addDataRow, and a shaded total row. Each amount passes through
 * formatMoney, which converts from the base currency reported by the injected client features into
 * the requested display currency before formatting. The run direction is computed once from the
 * language and passed to every table and cell, so Arabic output lays out right to left.
 */
package com.landabex.accounting.service;

import com.landabex.accounting.dto.PartnerEquityRow;
import com.landabex.accounting.dto.ShareholderEquityStatementDto;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.util.CurrencyConverter;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ShareholderEquityPdfService {

    /**
     * Formats the statement's from and to dates as four-digit year, month and day for the subtitle
     * line.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Light fill shared by the header cells and the total row, so the total row matches the header
     * visually.
     */
    private static final Color HEADER_BG = new Color(245, 247, 250);
    private static final Color PRIMARY = new Color(102, 126, 234);

    /**
     * Column order for the header row; the array's length also sets the table's column count, and
     * addDataRow must add its seven cells in this same order, so a key added here without a
     * matching cell would shift every following row.
     */
    private static final String[] COLUMN_KEYS = {
            "partner", "opening", "contributions", "profitShare", "withdrawals", "reAllocation", "closing"
    };

    /**
     * Label sets keyed by language code; each set needs every COLUMN_KEYS entry plus title and
     * total, because a lookup by a missing key yields null text.
     */
    private static final Map<String, Map<String, String>> LABELS = Map.ofEntries(
            Map.entry("en", Map.ofEntries(
                    Map.entry("title", "Statement of Partner's Equity"),
                    Map.entry("partner", "Partner"),
                    Map.entry("opening", "Opening Balance"),
                    Map.entry("contributions", "Contributions"),
                    Map.entry("profitShare", "Profit Share"),
                    Map.entry("withdrawals", "Withdrawals"),
                    Map.entry("reAllocation", "Retained Earnings Allocation"),
                    Map.entry("closing", "Closing Balance"),
                    Map.entry("total", "Total")
            )),
            Map.entry("ar", Map.ofEntries(
                    Map.entry("title", "بيان حقوق الملكية"),
                    Map.entry("partner", "الشريك"),
                    Map.entry("opening", "الرصيد الافتتاحي"),
                    Map.entry("contributions", "المساهمات"),
                    Map.entry("profitShare", "حصة الربح"),
                    Map.entry("withdrawals", "المسحوبات"),
                    Map.entry("reAllocation", "تخصيص الأرباح المحتجزة"),
                    Map.entry("closing", "الرصيد الختامي"),
                    Map.entry("total", "الإجمالي")
            ))
    );

    /**
     * Supplies the base currency that formatMoney converts amounts from.
     */
    private final PackagedClientFeatures clientFeatures;

    /**
     * Builds the whole document in memory; rate reaches formatMoney for every amount, and a rate
     * of zero or less means no explicit rate is handed to the converter.
     */
    public byte[] generate(ShareholderEquityStatementDto statement, String lang, String currencyMode, double rate) {
        try {
            // An unrecognised language code such as "fr" falls back to the English labels.
            var l = LABELS.getOrDefault(lang, LABELS.get("en"));
            // Only "ar" switches to right-to-left, and this flag drives both the font choice and
            // the run direction used by every table and cell.
            boolean rtl = "ar".equals(lang);
            int runDir = rtl ? com.lowagie.text.pdf.PdfWriter.RUN_DIRECTION_RTL
                    : com.lowagie.text.pdf.PdfWriter.RUN_DIRECTION_LTR;

            com.lowagie.text.pdf.BaseFont bf;
            // Arabic text uses the bundled Arabic font, embedded with Identity-H encoding; if that
            // classpath resource cannot be loaded, generation continues with Helvetica instead of
            // failing.
            if (rtl) {
                try {
                    org.springframework.core.io.ClassPathResource res =
                            new org.springframework.core.io.ClassPathResource("fonts/NotoSansArabic-Regular.ttf");
                    bf = com.lowagie.text.pdf.BaseFont.createFont(res.getURL().toString(),
                            com.lowagie.text.pdf.BaseFont.IDENTITY_H,
                            com.lowagie.text.pdf.BaseFont.EMBEDDED);
                } catch (Exception e) {
                    bf = com.lowagie.text.pdf.BaseFont.createFont(
                            com.lowagie.text.pdf.BaseFont.HELVETICA,
                            com.lowagie.text.pdf.BaseFont.CP1252,
                            com.lowagie.text.pdf.BaseFont.NOT_EMBEDDED);
                }
            } else {
                bf = com.lowagie.text.pdf.BaseFont.createFont(
                        com.lowagie.text.pdf.BaseFont.HELVETICA,
                        com.lowagie.text.pdf.BaseFont.CP1252,
                        com.lowagie.text.pdf.BaseFont.NOT_EMBEDDED);
            }
            // Latin font for numbers.
            com.lowagie.text.pdf.BaseFont latinBf = com.lowagie.text.pdf.BaseFont.createFont(
                    com.lowagie.text.pdf.BaseFont.HELVETICA,
                    com.lowagie.text.pdf.BaseFont.CP1252,
                    com.lowagie.text.pdf.BaseFont.NOT_EMBEDDED);

            com.lowagie.text.Font titleFont = new com.lowagie.text.Font(bf, 18, com.lowagie.text.Font.BOLD, PRIMARY);
            com.lowagie.text.Font subtitleFont = new com.lowagie.text.Font(bf, 10, com.lowagie.text.Font.NORMAL, Color.GRAY);
            com.lowagie.text.Font headerFont = new com.lowagie.text.Font(bf, 9, com.lowagie.text.Font.BOLD, new Color(80, 80, 80));
            com.lowagie.text.Font cellFont = new com.lowagie.text.Font(bf, 9, com.lowagie.text.Font.NORMAL, new Color(50, 50, 50));
            // Amount cells and the whole total row use the Latin font whatever the language, so
            // digits and currency codes render in Helvetica even in Arabic output.
            com.lowagie.text.Font numberFont = new com.lowagie.text.Font(latinBf, 9, com.lowagie.text.Font.NORMAL, new Color(50, 50, 50));
            com.lowagie.text.Font totalFont = new com.lowagie.text.Font(latinBf, 9, com.lowagie.text.Font.BOLD, new Color(30, 30, 30));

            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // Landscape A4 with 36-point margins on all four sides.
            com.lowagie.text.Document doc = new com.lowagie.text.Document(
                    com.lowagie.text.PageSize.A4.rotate(), 36, 36, 36, 36);
            // The writer has to be attached before open; close flushes the finished PDF into out,
            // so toByteArray must come after close.
            com.lowagie.text.pdf.PdfWriter.getInstance(doc, out);
            doc.open();

            addBidiParagraph(doc, l.get("title"), titleFont, com.lowagie.text.Element.ALIGN_CENTER, runDir, 8, 6);

            // Both from and to must be non-null, otherwise the call fails and surfaces as the
            // wrapped RuntimeException.
            String period = statement.from().format(DATE_FMT) + "  —  " + statement.to().format(DATE_FMT);
            addBidiParagraph(doc, period, subtitleFont, com.lowagie.text.Element.ALIGN_CENTER, runDir, 0, 16);

            PdfPTable table = new PdfPTable(COLUMN_KEYS.length);
            table.setWidthPercentage(100);
            table.setRunDirection(runDir);

            for (String key : COLUMN_KEYS) {
                addHeaderCell(table, l.get(key), headerFont, runDir);
            }

            // Backgrounds alternate starting with white: the first partner is white, the second
            // gets the pale tint, the third is white again.
            boolean alt = false;
            for (PartnerEquityRow row : statement.rows()) {
                Color bg = alt ? new Color(250, 251, 253) : Color.WHITE;
                addDataRow(table, row, bg, cellFont, numberFont, runDir, currencyMode, rate);
                alt = !alt;
            }

            // The total row reuses the partner row layout: withLabel swaps in the localized total
            // label, and totalFont is passed for both the label and the amounts, giving a bold row
            // on the header fill.
            addDataRow(table, withLabel(statement.total(), l.get("total")), HEADER_BG, totalFont, totalFont,
                    runDir, currencyMode, rate);

            doc.add(table);
            doc.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate partner equity statement PDF", e);
        }
    }

    /**
     * Keeps the id and all six amounts unchanged and replaces only the display name.
     */
    private PartnerEquityRow withLabel(PartnerEquityRow row, String label) {
        return new PartnerEquityRow(row.shareholderId(), label,
                row.openingBalance(), row.contributions(), row.profitShare(),
                row.withdrawals(), row.retainedEarningsAllocation(), row.closingBalance());
    }

    /**
     * Emits exactly seven cells, one per COLUMN_KEYS entry and in the same order; the table starts
     * a new row after every seven cells, so a missing or extra cell here would misalign the rest
     * of the table.
     */
    private void addDataRow(PdfPTable table, PartnerEquityRow row, Color bg,
                            com.lowagie.text.Font nameFont, com.lowagie.text.Font numberFont,
                            int runDir, String currencyMode, double rate) {
        // Partner name (RTL-aware)
        addCell(table, row.shareholderName(), bg, nameFont, runDir, com.lowagie.text.Element.ALIGN_LEFT);
        // Amounts are right-aligned
        addCell(table, formatMoney(row.openingBalance(), currencyMode, rate), bg, numberFont,
                runDir, com.lowagie.text.Element.ALIGN_RIGHT);
        addCell(table, formatMoney(row.contributions(), currencyMode, rate), bg, numberFont,
                runDir, com.lowagie.text.Element.ALIGN_RIGHT);
        addCell(table, formatMoney(row.profitShare(), currencyMode, rate), bg, numberFont,
                runDir, com.lowagie.text.Element.ALIGN_RIGHT);
        addCell(table, formatMoney(row.withdrawals(), currencyMode, rate), bg, numberFont,
                runDir, com.lowagie.text.Element.ALIGN_RIGHT);
        addCell(table, formatMoney(row.retainedEarningsAllocation(), currencyMode, rate), bg, numberFont,
                runDir, com.lowagie.text.Element.ALIGN_RIGHT);
        addCell(table, formatMoney(row.closingBalance(), currencyMode, rate), bg, numberFont,
                runDir, com.lowagie.text.Element.ALIGN_RIGHT);
    }

    /** Add a paragraph wrapped in a no-border cell with an explicit run direction. */
    private void addBidiParagraph(com.lowagie.text.Document doc, String text, com.lowagie.text.Font font,
                                  int align, int runDir, float paddingTop, float paddingBottom)
            throws com.lowagie.text.DocumentException {
        // Run direction is applied to table cells but not to a paragraph added straight to the
        // document, so the text goes into a one-column table that spans the full width.
        PdfPTable wrapper = new PdfPTable(1);
        wrapper.setWidthPercentage(100);
        wrapper.setRunDirection(runDir);
        PdfPCell cell = new PdfPCell(new com.lowagie.text.Phrase(text, font));
        cell.setBorder(com.lowagie.text.Rectangle.NO_BORDER);
        cell.setHorizontalAlignment(align);
        cell.setRunDirection(runDir);
        // Padding acts as paragraph spacing: the title gets 8 above and 6 below, and the period
        // gets 0 above and 16 below to set it apart from the table.
        cell.setPaddingTop(paddingTop);
        cell.setPaddingBottom(paddingBottom);
        wrapper.addCell(cell);
        doc.add(wrapper);
    }

    /**
     * Header cells are always centred, with padding 6 on the shared header fill, whatever the
     * language.
     */
    private void addHeaderCell(PdfPTable table, String text, com.lowagie.text.Font font, int runDir) {
        PdfPCell cell = new PdfPCell(new com.lowagie.text.Phrase(text, font));
        cell.setBackgroundColor(HEADER_BG);
        cell.setPadding(6);
        cell.setRunDirection(runDir);
        cell.setHorizontalAlignment(com.lowagie.text.Element.ALIGN_CENTER);
        table.addCell(cell);
    }

    /**
     * Shared by partner rows and the total row; alignment comes from the caller, left for the name
     * column and right for amounts.
     */
    private void addCell(PdfPTable table, String text, Color bg, com.lowagie.text.Font font,
                         int runDir, int align) {
        PdfPCell cell = new PdfPCell(new com.lowagie.text.Phrase(text, font));
        cell.setBackgroundColor(bg);
        cell.setPadding(5);
        cell.setRunDirection(runDir);
        cell.setHorizontalAlignment(align);
        table.addCell(cell);
    }

    /**
     * A null amount prints as zero, a null currencyMode falls back to the base currency, and a
     * non-positive rate is passed to the converter as null.
     */
    private String formatMoney(BigDecimal amount, String currencyMode, double rate) {
        if (amount == null) amount = BigDecimal.ZERO;
        String base = clientFeatures.getBaseCurrency();
        String mode = currencyMode != null ? currencyMode : base;
        BigDecimal rateBd = rate > 0 ? java.math.BigDecimal.valueOf(rate) : null;
        BigDecimal displayAmount = CurrencyConverter.baseToDisplay(amount, base, mode, rateBd);

        // USD matches case-insensitively and gets a dollar prefix with two decimals, so 1234.567
        // becomes "$1,234.57"; any other code is rounded half-up to whole units with the code
        // appended, so 1234.5 in EUR becomes "1,235 EUR". Grouping separators follow the JVM
        // default locale.
        if ("USD".equalsIgnoreCase(mode)) {
            return "$" + String.format("%,.2f", displayAmount.setScale(2, java.math.RoundingMode.HALF_UP).doubleValue());
        } else {
            return String.format("%,.0f", displayAmount.setScale(0, java.math.RoundingMode.HALF_UP).doubleValue()) + " " + mode;
        }
    }
}
