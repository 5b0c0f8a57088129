/*
 * Builds an A4 financial report PDF in memory from a report summary, using the com.lowagie PDF
 * API, and returns its bytes. generate picks labels and run direction from the language, prepares
 * fonts, opens a Document over a byte buffer and then calls the section builders in a fixed order:
 * header, KPI rows, expense and deposit rows, monthly, daily, product, category and expense
 * tables, stock snapshot, footer. Each builder appends to the same open document, and most skip
 * themselves when their data is null, empty or zero. Money values pass through formatMoney, which
 * converts from the base currency supplied by the injected client features before formatting. Any
 * failure reaches the caller as a RuntimeException.
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.ReportSummaryDto;
import com.landabex.backend.util.CurrencyConverter;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.draw.LineSeparator;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

/**
 * Generates a PDF report from {@link ReportSummaryDto}.
 * Supports English (LTR) and Arabic (RTL) layouts.
 * All monetary values are displayed in the selected currency mode.
 */
@Service
public class ReportPdfService {

    /**
     * Used for the header period and for each daily row, giving zero-padded year-month-day text.
     */
    private static final DateTimeFormatter DATE_FMT   = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Colors the report title and the separator line under the header.
     */
    private static final Color             PRIMARY     = new Color(102, 126, 234);  // #667eea
    /**
     * formatMoney reads the base currency from this Spring-injected field, so an instance created
     * with new leaves it null and the first money value fails inside generate.
     */
    @Autowired
    private PackagedClientFeatures clientFeatures;
    /**
     * Shared by KPI cards, table header cells and the stock snapshot values; BORDER_COLOR also
     * draws the footer line.
     */
    private static final Color             HEADER_BG   = new Color(245, 247, 250);
    private static final Color             BORDER_COLOR= new Color(222, 226, 230);

    /**
     * Indexed directly by month number, so index 0 is an empty placeholder and month 3 maps to
     * index 3 with no subtraction.
     */
    private static final String[] MONTH_NAMES_EN = {"", "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    /**
     * Kept index-aligned with the English array and chosen instead of it only when the layout is
     * right-to-left.
     */
    private static final String[] MONTH_NAMES_AR = {"", "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
        "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};

    // ===== Label maps =====
    private static final Map<String, Map<String, String>> LABELS = new HashMap<>(Map.of(
        "en", new HashMap<>(Map.ofEntries(
            Map.entry("title",              "Financial Report"),
            Map.entry("slogan",             "Daman — accuracy and safety"),
            Map.entry("totalRevenue",       "Total Revenue"),
            Map.entry("totalCost",          "Total Cost"),
            Map.entry("grossProfit",        "Gross Profit"),
            Map.entry("profitMargin",       "Profit Margin"),
            Map.entry("sales",              "Sales"),
            Map.entry("returns",            "Returns"),
            Map.entry("itemsSold",          "Items Sold"),
            Map.entry("avgOrderValue",      "Avg Order Value"),
            Map.entry("revenueByDay",       "Revenue by Day"),
            Map.entry("revenueByMonth",     "Revenue by Month"),
            Map.entry("stockSnapshot",      "Current Stock Snapshot"),
            Map.entry("inventoryCostValue", "Inventory Cost Value"),
            Map.entry("inventorySellingValue", "Inventory Selling Value"),
            Map.entry("date",               "Date"),
            Map.entry("month",              "Month"),
            Map.entry("revenue",            "Revenue"),
            Map.entry("transactions",       "Transactions"),
            Map.entry("topProducts",        "Top Selling Products"),
            Map.entry("product",            "Product"),
            Map.entry("qtySold",            "Qty Sold"),
            Map.entry("categoryBreakdown",  "Revenue by Category"),
            Map.entry("category",           "Category"),
            Map.entry("operatingExpenses",  "Operating Expenses"),
            Map.entry("personalWithdrawals","Owner Withdrawals"),
            Map.entry("netProfit",          "Net Profit"),
            Map.entry("cashDeposits",       "Cash Deposits / Capital Injections"),
            Map.entry("expensesBreakdown",  "Cash-Out Breakdown by Category"),
            Map.entry("count",              "Count"),
            Map.entry("amount",             "Amount"),
            Map.entry("footer",             "Generated automatically — Daman POS")
        )),
        "ar", new HashMap<>(Map.ofEntries(
            Map.entry("title",              "التقرير المالي"),
            Map.entry("slogan",             "الضمان — دقة وأمان"),
            Map.entry("totalRevenue",       "إجمالي الإيرادات"),
            Map.entry("totalCost",          "إجمالي التكلفة"),
            Map.entry("grossProfit",        "إجمالي الربح"),
            Map.entry("profitMargin",       "هامش الربح"),
            Map.entry("sales",              "المبيعات"),
            Map.entry("returns",            "المرتجعات"),
            Map.entry("itemsSold",          "المنتجات المباعة"),
            Map.entry("avgOrderValue",      "متوسط قيمة الطلب"),
            Map.entry("revenueByDay",       "الإيرادات اليومية"),
            Map.entry("revenueByMonth",     "الإيرادات الشهرية"),
            Map.entry("stockSnapshot",      "لقطة المخزون الحالي"),
            Map.entry("inventoryCostValue", "قيمة المخزون بسعر التكلفة"),
            Map.entry("inventorySellingValue", "قيمة المخزون بسعر البيع"),
            Map.entry("date",               "التاريخ"),
            Map.entry("month",              "الشهر"),
            Map.entry("revenue",            "الإيرادات"),
            Map.entry("transactions",       "المعاملات"),
            Map.entry("topProducts",        "المنتجات الأكثر مبيعاً"),
            Map.entry("product",            "المنتج"),
            Map.entry("qtySold",            "الكمية المباعة"),
            Map.entry("categoryBreakdown",  "الإيرادات حسب الفئة"),
            Map.entry("category",           "الفئة"),
            Map.entry("operatingExpenses",  "مصروفات تشغيلية"),
            Map.entry("personalWithdrawals","مسحوبات شخصية"),
            Map.entry("netProfit",          "صافي الربح"),
            Map.entry("cashDeposits",       "إيداعات نقدية / تمويل"),
            Map.entry("expensesBreakdown",  "تفصيل السحوبات"),
            Map.entry("count",              "العدد"),
            Map.entry("amount",             "المبلغ"),
            Map.entry("footer",             "تم الإنشاء تلقائياً — Daman POS")
        ))
    ));

    /**
     * Generates the PDF report as a byte array.
     */
    public byte[] generate(ReportSummaryDto summary, String lang, String currencyMode, double currencyRate, String storeName) {
        // A single try covers font loading, document writes and the section builders, so checked
        // exceptions from any of them surface as the RuntimeException at the end.
        try {
            // LABELS is a HashMap, so a null or unknown lang such as "fr" falls back to English
            // labels; only exactly "ar" also switches to right-to-left below.
            Map<String, String> labels = LABELS.getOrDefault(lang, LABELS.get("en"));
            boolean rtl = "ar".equals(lang);
            // The chosen direction is passed to every table and cell, because these APIs apply a
            // run direction to table cells rather than to plain paragraphs.
            int runDir = rtl ? PdfWriter.RUN_DIRECTION_RTL : PdfWriter.RUN_DIRECTION_LTR;

            // Font setup — Arabic font embedding
            BaseFont bf;
            // The Arabic font is loaded from the classpath with Identity-H encoding and embedded
            // so Arabic glyphs render; if loading fails, Helvetica with CP1252 is used instead,
            // which has no Arabic characters, but the report is still produced.
            if (rtl) {
                try {
                    ClassPathResource res = new ClassPathResource("fonts/NotoSansArabic-Regular.ttf");
                    String fontPath = res.getURL().toString();
                    bf = BaseFont.createFont(fontPath, BaseFont.IDENTITY_H, true);
                } catch (Exception fontEx) {
                    bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
                }
            } else {
                bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
            }

            // These fonts are built on bf, so headings and labels pick up the Arabic-capable font
            // in Arabic mode.
            Font titleFont   = new Font(bf, 20, Font.BOLD, PRIMARY);
            Font subtitleFont = new Font(bf, 11, Font.NORMAL, Color.GRAY);
            Font sectionFont = new Font(bf, 14, Font.BOLD, new Color(50, 50, 50));
            Font labelFont   = new Font(bf, 9, Font.NORMAL, Color.GRAY);
            Font valueFont   = new Font(bf, 14, Font.BOLD, new Color(30, 30, 30));
            Font tableHeaderFont = new Font(bf, 9, Font.BOLD, new Color(80, 80, 80));
            // Latin/numeric font for table cells
            BaseFont latinBf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
            Font tableCellFont = new Font(bf, 9, Font.NORMAL, new Color(50, 50, 50));
            Font tableCellLatinFont = new Font(latinBf, 9, Font.NORMAL, new Color(50, 50, 50));
            Font footerFont  = new Font(bf, 8, Font.NORMAL, Color.GRAY);

            // Margins are 36 points on every side. Output accumulates in memory, so the whole PDF
            // is held in the byte array that is returned.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Document doc = new Document(PageSize.A4, 36, 36, 36, 36);
            // The writer must be attached before open(), and all sections must be added between
            // open() and close().
            PdfWriter.getInstance(doc, out);
            doc.open();

            // 1. Header
            addHeader(doc, summary, labels, titleFont, subtitleFont, runDir, storeName);

            // 2. KPI Cards
            addKpiCards(doc, summary, labels, labelFont, valueFont, runDir, currencyMode, currencyRate);

            // 2b. Expenses KPI row (if applicable)
            addExpensesKpiRow(doc, summary, labels, labelFont, valueFont, runDir, currencyMode, currencyRate);

            // 2c. General Deposits row (if applicable)
            addGeneralDepositsRow(doc, summary, labels, labelFont, valueFont, runDir, currencyMode, currencyRate);

            // 3. Monthly Revenue Table
            addMonthlyRevenueTable(doc, summary, labels, sectionFont, tableHeaderFont, tableCellFont, tableCellLatinFont, runDir, currencyMode, currencyRate, rtl);

            // 4. Daily Revenue Table
            addDailyRevenueTable(doc, summary, labels, sectionFont, tableHeaderFont, tableCellFont, tableCellLatinFont, runDir, currencyMode, currencyRate);

            // 5. Top Products
            addTopProducts(doc, summary, labels, sectionFont, tableHeaderFont, tableCellFont, tableCellLatinFont, runDir, currencyMode, currencyRate);

            // 6. Category Breakdown
            addCategoryBreakdown(doc, summary, labels, sectionFont, tableHeaderFont, tableCellFont, tableCellLatinFont, runDir, currencyMode, currencyRate);

            // 6b. Expenses Breakdown (if applicable)
            addExpensesBreakdown(doc, summary, labels, sectionFont, tableHeaderFont, tableCellFont, tableCellLatinFont, runDir, currencyMode, currencyRate);

            // 7. Stock Snapshot
            addStockSnapshot(doc, summary, labels, sectionFont, tableHeaderFont, tableCellLatinFont, runDir, currencyMode, currencyRate);

            // Footer
            addFooter(doc, labels, footerFont, runDir);

            // close() writes out the rest of the PDF, so toByteArray must come after it or the
            // returned bytes would be an incomplete file.
            doc.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Wraps every failure, including a null summary field dereferenced by a section
            // builder.
            throw new RuntimeException("Failed to generate report PDF", e);
        }
    }

    // ===== BiDi paragraph helper — sets RTL/LTR per element =====

    /**
     * Adds a single-line paragraph with the given run direction.
     * Uses a one-cell PdfPTable wrapper for element-level run direction control.
     */
    private void addBidiParagraph(Document doc, String text, Font font, int align, int runDir, float spacingBefore, float spacingAfter) throws DocumentException {
        // A one-column, full-width, borderless table acts as a paragraph that can carry a run
        // direction. The requested spacing becomes top and bottom cell padding, so the space sits
        // inside the wrapper rather than between document elements.
        PdfPTable wrapper = new PdfPTable(1);
        wrapper.setWidthPercentage(100);
        wrapper.setRunDirection(runDir);
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setBorder(0);
        cell.setHorizontalAlignment(align);
        cell.setRunDirection(runDir);
        cell.setPaddingTop(spacingBefore);
        cell.setPaddingBottom(spacingAfter);
        wrapper.addCell(cell);
        doc.add(wrapper);
    }

    // ===== Header =====
    private void addHeader(Document doc, ReportSummaryDto summary,
                           Map<String, String> labels, Font titleFont, Font subtitleFont, int runDir, String storeName) throws DocumentException {
        // Store name (large bold, dark gray)
        if (storeName != null && !storeName.isEmpty()) {
            // Derived from the title font's base font, so in Arabic mode a store name written in
            // Arabic still renders; it is printed only for a non-empty name.
            Font storeFont = new Font(titleFont.getBaseFont(), 22, Font.BOLD, new Color(50, 50, 50));
            addBidiParagraph(doc, storeName, storeFont, Element.ALIGN_CENTER, runDir, 10, 4);
        }
        // Daman slogan (small, subtle)
        Font sloganFont = new Font(titleFont.getBaseFont(), 10, Font.ITALIC, new Color(130, 130, 130));
        // The slogan and title are always printed, whether or not a store name was given.
        addBidiParagraph(doc, labels.get("slogan"), sloganFont, Element.ALIGN_CENTER, runDir, 0, 10);
        // Report title
        addBidiParagraph(doc, labels.get("title"), titleFont, Element.ALIGN_CENTER, runDir, 8, 16);

        // Both dates are dereferenced without a null check, so a summary missing either date makes
        // generate throw.
        String period = summary.getStartDate().format(DATE_FMT) + "  —  " +
                       summary.getEndDate().format(DATE_FMT);
        // The period string holds only digits, hyphens and a dash, and it uses the subtitle font
        // built on bf.
        addBidiParagraph(doc, period, subtitleFont, Element.ALIGN_CENTER, runDir, 8, 20);

        // Separator line
        LineSeparator line = new LineSeparator(1, 100, PRIMARY, Element.ALIGN_CENTER, -2);
        // The line is added as a Chunk followed by a newline, so the KPI tables start below it.
        doc.add(new Chunk(line));
        doc.add(Chunk.NEWLINE);
    }

    // ===== KPI Cards =====
    private void addKpiCards(Document doc, ReportSummaryDto summary,
                             Map<String, String> labels, Font labelFont, Font valueFont, int runDir,
                             String currencyMode, double rate) throws DocumentException {

        // Latin font for KPI values
        BaseFont latinBfKpi;
        // KPI values use Helvetica Bold so figures stay Latin in both languages; if that font
        // cannot be created, the value font's base font is reused.
        try {
            latinBfKpi = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, false);
        } catch (Exception e) {
            latinBfKpi = valueFont.getBaseFont();
        }
        Font latinValueFont = new Font(latinBfKpi, 14, Font.BOLD, new Color(30, 30, 30));

        // Four columns with exactly four addKpiCell calls fill one complete row. A different
        // number of cells would leave the last row incomplete.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setSpacingAfter(16);
        table.setRunDirection(runDir);

        addKpiCell(table, labels.get("totalRevenue"), formatMoney(summary.getTotalRevenue(), currencyMode, rate), labelFont, latinValueFont, runDir);
        addKpiCell(table, labels.get("totalCost"), formatMoney(summary.getTotalCost(), currencyMode, rate), labelFont, latinValueFont, runDir);
        addKpiCell(table, labels.get("grossProfit"), formatMoney(summary.getGrossProfit(), currencyMode, rate), labelFont, latinValueFont, runDir);
        // The profit margin is printed as returned with a percent sign and is not passed through
        // currency conversion or formatMoney.
        addKpiCell(table, labels.get("profitMargin"), summary.getProfitMargin() + "%", labelFont, latinValueFont, runDir);
        doc.add(table);

        // Second row KPIs
        PdfPTable table2 = new PdfPTable(4);
        table2.setWidthPercentage(100);
        table2.setSpacingAfter(20);
        table2.setRunDirection(runDir);

        // Counts are plain String.valueOf output, so there is no digit grouping and no currency.
        addKpiCell(table2, labels.get("sales"), String.valueOf(summary.getSalesCount()), labelFont, latinValueFont, runDir);
        addKpiCell(table2, labels.get("returns"), String.valueOf(summary.getReturnsCount()), labelFont, latinValueFont, runDir);
        addKpiCell(table2, labels.get("itemsSold"), String.valueOf(summary.getItemsSold()), labelFont, latinValueFont, runDir);
        addKpiCell(table2, labels.get("avgOrderValue"), formatMoney(summary.getAverageOrderValue(), currencyMode, rate), labelFont, latinValueFont, runDir);
        doc.add(table2);
    }

    /**
     * Content is added with addElement, which puts the cell in composite mode. In that mode the
     * paragraph alignments set below control the centering, and the cell's own horizontal
     * alignment does not.
     */
    private void addKpiCell(PdfPTable table, String label, String value, Font labelFont, Font valueFont, int runDir) {
        PdfPCell cell = new PdfPCell();
        cell.setBorderColor(BORDER_COLOR);
        cell.setBackgroundColor(HEADER_BG);
        cell.setPadding(10);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setRunDirection(runDir);

        Paragraph lbl = new Paragraph(label, labelFont);
        lbl.setAlignment(Element.ALIGN_CENTER);
        cell.addElement(lbl);

        Paragraph val = new Paragraph(value, valueFont);
        val.setAlignment(Element.ALIGN_CENTER);
        cell.addElement(val);
        table.addCell(cell);
    }

    // ===== Section Title =====
    private void addSectionTitle(Document doc, String text, Font font, int runDir) throws DocumentException {
        // Every section title goes through the bidi wrapper with 4 points of padding above and 6
        // below.
        addBidiParagraph(doc, text, font, Element.ALIGN_LEFT, runDir, 4, 6);
    }

    /**
     * Detects whether a string contains Arabic script characters.
     * Used to select the correct font (Arabic-capable vs Latin-only) for table cells.
     */
    private boolean containsArabic(String text) {
        // A null string returns false. Only the basic Arabic block U+0600 to U+06FF is checked,
        // and a single matching character anywhere is enough to return true.
        if (text == null) return false;
        for (char c : text.toCharArray()) {
            if (c >= 0x0600 && c <= 0x06FF) return true;
        }
        return false;
    }

    // ===== Daily Revenue Table =====
    private void addDailyRevenueTable(Document doc, ReportSummaryDto summary,
                                      Map<String, String> labels, Font sectionFont, Font headerFont, Font cellFont, Font latinFont, int runDir,
                                      String currencyMode, double rate) throws DocumentException {
        // The whole section, title included, is omitted when there are no daily rows.
        if (summary.getDailyRevenue() == null || summary.getDailyRevenue().isEmpty()) return;

        addSectionTitle(doc, labels.get("revenueByDay"), sectionFont, runDir);

        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        // Relative widths of 3:3:2 give the date and revenue columns equal space and a narrower
        // transactions column.
        table.setWidths(new float[]{3, 3, 2});
        table.setSpacingAfter(20);
        table.setRunDirection(runDir);

        // Header row
        addTableHeader(table, labels.get("date"), headerFont, runDir);
        addTableHeader(table, labels.get("revenue"), headerFont, runDir);
        addTableHeader(table, labels.get("transactions"), headerFont, runDir);

        // alt toggles after every row, so the first data row is white and the next is very light
        // grey, giving zebra striping.
        boolean alt = false;
        for (var dr : summary.getDailyRevenue()) {
            Color bg = alt ? new Color(250, 251, 253) : Color.WHITE;
            // Every cell in this table is Latin text, so cellFont is never used here.
            addCell(table, dr.getDate().format(DATE_FMT), bg, latinFont, runDir);
            addCell(table, formatMoney(dr.getRevenue(), currencyMode, rate), bg, latinFont, runDir);
            addCell(table, String.valueOf(dr.getTransactionCount()), bg, latinFont, runDir);
            alt = !alt;
        }
        doc.add(table);
    }

    // ===== Top Products =====
    private void addTopProducts(Document doc, ReportSummaryDto summary,
                                Map<String, String> labels, Font sectionFont, Font headerFont, Font cellFont, Font latinFont, int runDir,
                                String currencyMode, double rate) throws DocumentException {
        // The section is skipped when the top-product list is null or empty.
        if (summary.getTopProducts() == null || summary.getTopProducts().isEmpty()) return;

        addSectionTitle(doc, labels.get("topProducts"), sectionFont, runDir);

        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        // Widths of 4:2:3 give the product name the widest column.
        table.setWidths(new float[]{4, 2, 3});
        table.setSpacingAfter(20);
        table.setRunDirection(runDir);

        addTableHeader(table, labels.get("product"), headerFont, runDir);
        addTableHeader(table, labels.get("qtySold"), headerFont, runDir);
        addTableHeader(table, labels.get("revenue"), headerFont, runDir);

        boolean alt = false;
        for (var tp : summary.getTopProducts()) {
            Color bg = alt ? new Color(250, 251, 253) : Color.WHITE;
            // A null product name becomes an empty cell, so containsArabic and Phrase always
            // receive a non-null string.
            String name = tp.getProductName() != null ? tp.getProductName() : "";
            // Arabic-capable font only for names containing Arabic script
            Font nameFont = containsArabic(name) ? cellFont : latinFont;
            addCell(table, name, bg, nameFont, runDir);
            addCell(table, String.valueOf(tp.getQuantitySold()), bg, latinFont, runDir);
            addCell(table, formatMoney(tp.getRevenue(), currencyMode, rate), bg, latinFont, runDir);
            alt = !alt;
        }
        doc.add(table);
    }

    // ===== Category Breakdown =====
    private void addCategoryBreakdown(Document doc, ReportSummaryDto summary,
                                      Map<String, String> labels, Font sectionFont, Font headerFont, Font cellFont, Font latinFont, int runDir,
                                      String currencyMode, double rate) throws DocumentException {
        // The section is skipped when the category breakdown list is null or empty.
        if (summary.getCategoryBreakdown() == null || summary.getCategoryBreakdown().isEmpty()) return;

        addSectionTitle(doc, labels.get("categoryBreakdown"), sectionFont, runDir);

        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setWidths(new float[]{4, 2, 3});
        table.setSpacingAfter(20);
        table.setRunDirection(runDir);

        addTableHeader(table, labels.get("category"), headerFont, runDir);
        addTableHeader(table, labels.get("qtySold"), headerFont, runDir);
        addTableHeader(table, labels.get("revenue"), headerFont, runDir);

        boolean alt = false;
        for (var cr : summary.getCategoryBreakdown()) {
            Color bg = alt ? new Color(250, 251, 253) : Color.WHITE;
            // Null category names are treated the same way as product names above: they become
            // empty and use the Latin font.
            String name = cr.getCategoryName() != null ? cr.getCategoryName() : "";
            // Arabic-capable font only for names containing Arabic script
            Font nameFont = containsArabic(name) ? cellFont : latinFont;
            addCell(table, name, bg, nameFont, runDir);
            addCell(table, String.valueOf(cr.getQuantitySold()), bg, latinFont, runDir);
            addCell(table, formatMoney(cr.getRevenue(), currencyMode, rate), bg, latinFont, runDir);
            alt = !alt;
        }
        doc.add(table);
    }

    // ===== Table Helpers =====
    private void addTableHeader(PdfPTable table, String text, Font font, int runDir) {
        // Header cells use more padding (8) than data cells (7) and use the shaded header
        // background.
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setBackgroundColor(HEADER_BG);
        cell.setBorderColor(BORDER_COLOR);
        cell.setPadding(8);
        cell.setRunDirection(runDir);
        table.addCell(cell);
    }

    /**
     * Each cell carries the run direction, so column order and text direction follow the report
     * language.
     */
    private void addCell(PdfPTable table, String text, Color bg, Font font, int runDir) {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setBackgroundColor(bg);
        cell.setBorderColor(BORDER_COLOR);
        cell.setPadding(7);
        cell.setRunDirection(runDir);
        table.addCell(cell);
    }

    // ===== Monthly Revenue Table =====
    private void addMonthlyRevenueTable(Document doc, ReportSummaryDto summary,
                                        Map<String, String> labels, Font sectionFont, Font headerFont,
                                        Font cellFont, Font latinFont, int runDir, String currencyMode,
                                        double rate, boolean rtl) throws DocumentException {
        // The section is skipped when the monthly list is null or empty.
        if (summary.getMonthlyRevenue() == null || summary.getMonthlyRevenue().isEmpty()) return;

        addSectionTitle(doc, labels.get("revenueByMonth"), sectionFont, runDir);

        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setWidths(new float[]{3, 3, 2});
        table.setSpacingAfter(20);
        table.setRunDirection(runDir);

        addTableHeader(table, labels.get("month"), headerFont, runDir);
        addTableHeader(table, labels.get("revenue"), headerFont, runDir);
        addTableHeader(table, labels.get("transactions"), headerFont, runDir);

        // Because rtl is true only for "ar", this matches the label language.
        String[] monthNames = rtl ? MONTH_NAMES_AR : MONTH_NAMES_EN;

        boolean alt = false;
        for (var mr : summary.getMonthlyRevenue()) {
            Color bg = alt ? new Color(250, 251, 253) : Color.WHITE;
            // Month 3 gives "<year> - Mar" in English. Month 0 yields the empty placeholder. Month
            // 13 or above prints the number itself. A negative month indexes outside the array and
            // makes generate throw.
            String monthLabel = mr.getYear() + " - " +
                (mr.getMonth() < monthNames.length ? monthNames[mr.getMonth()] : String.valueOf(mr.getMonth()));
            // In Arabic mode the month name is Arabic, so the label gets the Arabic-capable font.
            // English labels stay in Helvetica.
            addCell(table, monthLabel, bg, containsArabic(monthLabel) ? cellFont : latinFont, runDir);
            addCell(table, formatMoney(mr.getRevenue(), currencyMode, rate), bg, latinFont, runDir);
            addCell(table, String.valueOf(mr.getTransactionCount()), bg, latinFont, runDir);
            alt = !alt;
        }
        doc.add(table);
    }

    // ===== Stock Snapshot =====
    private void addStockSnapshot(Document doc, ReportSummaryDto summary,
                                  Map<String, String> labels, Font sectionFont, Font headerFont,
                                  Font latinFont, int runDir, String currencyMode,
                                  double rate) throws DocumentException {
        // Only the cost value gates this section. A null selling value is still printed, as zero,
        // because formatMoney treats null as zero.
        if (summary.getInventoryCostValue() == null) return;

        addSectionTitle(doc, labels.get("stockSnapshot"), sectionFont, runDir);

        PdfPTable table = new PdfPTable(2);
        // The table is narrowed to 60% and placed on the left instead of spanning the page.
        table.setWidthPercentage(60);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setSpacingAfter(20);
        table.setRunDirection(runDir);

        addTableHeader(table, labels.get("inventoryCostValue"), headerFont, runDir);
        addTableHeader(table, labels.get("inventorySellingValue"), headerFont, runDir);
        // Both value cells use the same shade as header cells, so the two-cell snapshot reads as a
        // single block.
        addCell(table, formatMoney(summary.getInventoryCostValue(), currencyMode, rate), new Color(245, 247, 250), latinFont, runDir);
        addCell(table, formatMoney(summary.getInventorySellingValue(), currencyMode, rate), new Color(245, 247, 250), latinFont, runDir);
        doc.add(table);
    }

    // ===== Expenses KPI Row =====
    private void addExpensesKpiRow(Document doc, ReportSummaryDto summary,
                                   Map<String, String> labels, Font labelFont, Font valueFont,
                                   int runDir, String currencyMode, double rate) throws DocumentException {
        // Null totals count as zero, so a summary without expense data produces no row here.
        BigDecimal opEx = summary.getOperatingExpenses() != null ? summary.getOperatingExpenses() : BigDecimal.ZERO;
        BigDecimal perEx = summary.getPersonalWithdrawals() != null ? summary.getPersonalWithdrawals() : BigDecimal.ZERO;
        BigDecimal netPr = summary.getNetProfit() != null ? summary.getNetProfit() : BigDecimal.ZERO;

        // The row appears only if at least one of the two totals is non-zero. Net profit alone
        // never triggers it.
        if (opEx.compareTo(BigDecimal.ZERO) == 0 && perEx.compareTo(BigDecimal.ZERO) == 0) return;

        BaseFont latinBfKpi;
        try {
            latinBfKpi = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, false);
        } catch (Exception e) {
            latinBfKpi = valueFont.getBaseFont();
        }
        Font latinValueFont = new Font(latinBfKpi, 14, Font.BOLD, new Color(30, 30, 30));
        Font redValueFont   = new Font(latinBfKpi, 14, Font.BOLD, new Color(220, 38, 38));
        Font amberValueFont = new Font(latinBfKpi, 14, Font.BOLD, new Color(180, 83, 9));
        // Net profit is green when zero or positive and red when negative.
        Font greenValueFont = new Font(latinBfKpi, 14, Font.BOLD,
                netPr.compareTo(BigDecimal.ZERO) >= 0 ? new Color(22, 163, 74) : new Color(220, 38, 38));

        // One cell per positive expense value, plus net profit
        int cols = (opEx.compareTo(BigDecimal.ZERO) > 0 ? 1 : 0)
                + (perEx.compareTo(BigDecimal.ZERO) > 0 ? 1 : 0) + 1;
        // Only strictly positive totals get a cell, plus one for net profit. With operating
        // expenses 100 and withdrawals 0, cols is 2. With a negative expense total and zero
        // withdrawals, the row passes the check above but holds only the net-profit cell.
        PdfPTable table = new PdfPTable(cols);
        table.setWidthPercentage(100);
        table.setSpacingAfter(16);
        table.setRunDirection(runDir);

        if (opEx.compareTo(BigDecimal.ZERO) > 0) {
            // Expense labels get a leading minus sign and red values. Withdrawals below get amber
            // values.
            addKpiCell(table, "− " + labels.get("operatingExpenses"),
                formatMoney(opEx, currencyMode, rate), labelFont, redValueFont, runDir);
        }
        if (perEx.compareTo(BigDecimal.ZERO) > 0) {
            addKpiCell(table, "− " + labels.get("personalWithdrawals"),
                formatMoney(perEx, currencyMode, rate), labelFont, amberValueFont, runDir);
        }
        addKpiCell(table, labels.get("netProfit"),
            formatMoney(netPr, currencyMode, rate), labelFont, greenValueFont, runDir);
        doc.add(table);
    }

    // ===== General Deposits Row =====
    private void addGeneralDepositsRow(Document doc, ReportSummaryDto summary,
                                       Map<String, String> labels, Font labelFont, Font valueFont,
                                       int runDir, String currencyMode, double rate) throws DocumentException {
        // Null deposits count as zero. Any non-zero total, including a negative one, shows the
        // row.
        BigDecimal deposits = summary.getTotalGeneralDeposits() != null
            ? summary.getTotalGeneralDeposits() : BigDecimal.ZERO;
        if (deposits.compareTo(BigDecimal.ZERO) == 0) return;

        BaseFont latinBfKpi;
        try {
            latinBfKpi = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, false);
        } catch (Exception e) {
            latinBfKpi = valueFont.getBaseFont();
        }
        Font blueValueFont = new Font(latinBfKpi, 14, Font.BOLD, new Color(37, 99, 235));

        // A single full-width cell holds the deposits KPI, prefixed with a plus sign and shown in
        // blue.
        PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100);
        table.setSpacingAfter(16);
        table.setRunDirection(runDir);

        addKpiCell(table, "+ " + labels.get("cashDeposits"),
            formatMoney(deposits, currencyMode, rate), labelFont, blueValueFont, runDir);
        doc.add(table);
    }

    // ===== Expenses Breakdown =====
    private void addExpensesBreakdown(Document doc, ReportSummaryDto summary,
                                      Map<String, String> labels, Font sectionFont, Font headerFont,
                                      Font cellFont, Font latinFont, int runDir,
                                      String currencyMode, double rate) throws DocumentException {
        // The section is skipped when the breakdown list is null or empty.
        if (summary.getExpensesBreakdown() == null || summary.getExpensesBreakdown().isEmpty()) return;

        addSectionTitle(doc, labels.get("expensesBreakdown"), sectionFont, runDir);

        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setWidths(new float[]{4, 2, 3});
        table.setSpacingAfter(20);
        table.setRunDirection(runDir);

        addTableHeader(table, labels.get("category"), headerFont, runDir);
        // The middle column here is an entry count rather than a quantity sold, so it uses the
        // count and amount labels.
        addTableHeader(table, labels.get("count"), headerFont, runDir);
        addTableHeader(table, labels.get("amount"), headerFont, runDir);

        boolean alt = false;
        for (var eb : summary.getExpensesBreakdown()) {
            Color bg = alt ? new Color(250, 251, 253) : Color.WHITE;
            String cat = eb.getCategory() != null ? eb.getCategory() : "";
            Font catFont = containsArabic(cat) ? cellFont : latinFont;
            addCell(table, cat, bg, catFont, runDir);
            addCell(table, String.valueOf(eb.getCount()), bg, latinFont, runDir);
            // The amount comes from the base-currency total and is converted for display like
            // every other money cell.
            addCell(table, formatMoney(eb.getTotalBaseAmount(), currencyMode, rate), bg, latinFont, runDir);
            alt = !alt;
        }
        doc.add(table);
    }

    // ===== Footer =====
    private void addFooter(Document doc, Map<String, String> labels, Font footerFont, int runDir) throws DocumentException {
        // A blank line, a thin half-point rule in the border color and then the centered footer
        // text are added after the last section.
        doc.add(Chunk.NEWLINE);
        LineSeparator line = new LineSeparator(0.5f, 100, BORDER_COLOR, Element.ALIGN_CENTER, -2);
        doc.add(new Chunk(line));
        addBidiParagraph(doc, labels.get("footer"), footerFont, Element.ALIGN_CENTER, runDir, 6, 0);
    }

    // ===== Helpers =====
    private String formatMoney(BigDecimal amount, String currencyMode, double rate) {
        // A null amount is formatted as zero rather than failing.
        if (amount == null) amount = BigDecimal.ZERO;
        // A null currencyMode means amounts are shown in the base currency.
        String base = clientFeatures.getBaseCurrency();
        String mode = currencyMode != null ? currencyMode : base;
        // Convert from base currency to display currency
        BigDecimal rateBd = rate > 0 ? BigDecimal.valueOf(rate) : null;
        BigDecimal displayAmount = CurrencyConverter.baseToDisplay(amount, base, mode, rateBd);
        // USD amounts are non-zero but smaller than one cent in absolute value get four decimals,
        // so 0.004 prints "$0.0040". Others get two decimals with HALF_UP, so 1234.567 prints
        // "$1,234.57". Negatives print as "$-5.00". Separators here follow the JVM default locale.
        if ("USD".equalsIgnoreCase(mode)) {
            BigDecimal abs = displayAmount.abs();
            int scale = (abs.compareTo(BigDecimal.valueOf(0.01)) < 0 && abs.signum() != 0) ? 4 : 2;
            String pattern = "%,." + scale + "f";
            return "$" + String.format(pattern, displayAmount.setScale(scale, RoundingMode.HALF_UP).doubleValue());
        }
        // Every mode other than USD is rounded HALF_UP to whole units and gets the " SYP" suffix
        // with US grouping, so 1234567.5 prints "1,234,568 SYP".
        String suffix = " SYP";
        return NumberFormat.getNumberInstance(Locale.US).format(displayAmount.setScale(0, RoundingMode.HALF_UP).longValue()) + suffix;
    }
}
