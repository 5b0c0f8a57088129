/*
 * Builds a PDF invoice for one Sale under the invoices directory and returns the file's path.
 * generateInvoice opens one A4 Document bound to a file stream, picks the text direction and base
 * font from the language code, then calls the section builders in a fixed order: header, client
 * info, items, totals, note, footer. Each builder appends to the same open Document, so the call
 * order is the top-to-bottom order on the page. Arabic text is handled in two ways: fontFor and
 * containsArabic swap in an embedded Arabic font for individual runs, and addBidiParagraph wraps
 * text in a one-cell table to set its run direction. Amounts go through formatMoney, which
 * converts between the base currency and the sale's display currency using the sale's rate.
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.InvoiceContactSettings;
import com.landabex.backend.entity.Sale;
import com.landabex.backend.entity.SaleItem;
import com.landabex.backend.service.InvoiceService;
import com.landabex.backend.service.ReceiptSettingsService;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.draw.LineSeparator;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton; its fields are injected once, and nothing about a single invoice is kept in
 * fields, so the document, language flag, run direction and font travel between section methods as
 * parameters.
 */
@Service
public class InvoiceServiceImpl implements InvoiceService {

    /**
     * Relative name, so Paths.get resolves it against the process working directory and the output
     * location depends on where the server is started.
     */
    private static final String INVOICES_DIR = "invoices";

    /**
     * Shared by the header sub-line and the client-info cell, so both show the same
     * minute-precision time, e.g. a sale at 14:05 prints "... 14:05".
     */
    private static final DateTimeFormatter DATE_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Supplies the base currency used by formatMoney, the store name, and the fallback phone and
     * address for the header.
     */
    @Autowired
    private PackagedClientFeatures clientFeatures;

    /**
     * Read only by resolveLogoImage, to get the logo data URL.
     */
    @Autowired
    private ReceiptSettingsService receiptSettingsService;

    /**
     * Defaults to empty when the property is absent, and resolveLogoImage then skips the file
     * fallback because the value is blank.
     */
    @Value("${daman.logo-light-path:}")
    private String logoLightPath;

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private boolean isArabic(String language) {
        // Exact, case-insensitive match; any other value, including null, gives the English
        // left-to-right layout.
        return "ar".equalsIgnoreCase(language);
    }

    /**
     * Returns true if the string contains at least one Arabic character.
     * Used to decide whether to use the Arabic BaseFont for a given text run
     * within an English-language document.
     */
    private boolean containsArabic(String text) {
        // Null counts as having no Arabic, so callers can pass optional fields straight through.
        if (text == null) {
            return false;
        }
        // Stops at the first character in the range; a string like "Shop 5" followed by an Arabic
        // word returns true. Only this basic block is checked, so text written only in Arabic
        // presentation-form characters is not detected.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Arabic Unicode block: U+0600 – U+06FF
            if (c >= 0x0600 && c <= 0x06FF) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes an amount stored in the base currency and returns a two-decimal string in the sale's
     * display currency. With base USD, mode SYP and rate 15000, 2.5 becomes 37500 and prints
     * "37,500.00" plus the Arabic suffix. With base SYP, mode USD and rate 15000, 30000 becomes
     * 2.000000 and prints "$2.00". Every other combination prints the amount unchanged.
     */
    private String formatMoney(BigDecimal amount, String currencyMode, BigDecimal currencyRate) {
        // A null amount prints as zero instead of failing the whole invoice.
        if (amount == null) amount = BigDecimal.ZERO;

        String base = clientFeatures.getBaseCurrency();
        // A null mode means "display in base currency", which makes the conversion test below
        // false.
        String mode = currencyMode != null ? currencyMode : base;

        BigDecimal displayAmount;
        // Conversion needs a strictly positive rate; a null, zero or negative rate leaves the
        // amount as is, which also keeps the SYP branch from dividing by zero.
        if (!mode.equalsIgnoreCase(base) && currencyRate != null && currencyRate.compareTo(BigDecimal.ZERO) > 0) {
            if ("USD".equalsIgnoreCase(base)) {
                displayAmount = amount.multiply(currencyRate);
            } else if ("SYP".equalsIgnoreCase(base) && "USD".equalsIgnoreCase(mode)) {
                // The explicit scale is required: without one, BigDecimal.divide throws
                // ArithmeticException on a non-terminating quotient such as 1 / 3. Six places keep
                // precision until the final two-place rounding.
                displayAmount = amount.divide(currencyRate, 6, java.math.RoundingMode.HALF_UP);
            } else {
                displayAmount = amount;
            }
        } else {
            displayAmount = amount;
        }

        // Locale.ENGLISH fixes comma grouping and a dot decimal point whatever the server's
        // default locale is.
        java.text.DecimalFormatSymbols syms = new java.text.DecimalFormatSymbols(java.util.Locale.ENGLISH);
        boolean isSyp = "SYP".equalsIgnoreCase(mode);

        // Only SYP mode gets the Arabic suffix after the number; every other mode string is
        // prefixed with "$".
        if (isSyp) {
            java.text.DecimalFormat df = new java.text.DecimalFormat("#,##0.00", syms);
            // Rounding HALF_UP on the BigDecimal before converting to double means DecimalFormat
            // receives an already-rounded value, so 2.345 prints as 2.35.
            return df.format(displayAmount.setScale(2, java.math.RoundingMode.HALF_UP).doubleValue()) + " ل.س";
        } else {
            java.text.DecimalFormat df = new java.text.DecimalFormat("#,##0.00", syms);
            return "$" + df.format(displayAmount.setScale(2, java.math.RoundingMode.HALF_UP).doubleValue());
        }
    }

    /**
     * Loads the appropriate font.
     * Arabic → NotoSansArabic; everything else (or when that font fails to
     * load) → Helvetica (built-in).
     */
    private BaseFont loadFont(boolean arabic) {
        // Loaded from scratch on every call, and the section methods call it several times per
        // invoice. IDENTITY_H with embedding is what lets Arabic glyphs be drawn; if the resource
        // cannot be loaded, Arabic text is drawn with Helvetica, which has no Arabic glyphs.
        if (arabic) {
            try {
                ClassPathResource res = new ClassPathResource("fonts/NotoSansArabic-Regular.ttf");
                return BaseFont.createFont(
                        res.getURL().toString(),
                        BaseFont.IDENTITY_H,
                        BaseFont.EMBEDDED
                );
            } catch (Exception ignored) {
                // fall through to Helvetica
            }
        }
        try {
            // Helvetica is one of the PDF standard fonts and is not embedded here. A failure
            // becomes an unchecked exception that passes straight out of generateInvoice.
            return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
        } catch (Exception e) {
            throw new RuntimeException("Failed to load font", e);
        }
    }

    /**
     * Decodes a {@code data:image/...;base64,...} URL into raw bytes.
     *
     * @return the decoded bytes, or {@code null} when the input is null or
     *         malformed (non data-URL, corrupt Base64). Never throws — bad
     *         logo data must not abort invoice generation.
     */
    static byte[] decodeImageDataUrl(String dataUrl) {
        // Package-private and static, so it has no dependency on the service's injected fields.
        if (dataUrl == null) {
            return null;
        }
        // Everything before the first comma is the header and everything after it is the payload;
        // input with no comma is not a data URL.
        int comma = dataUrl.indexOf(',');
        if (comma < 0) {
            return null;
        }
        // Lower-casing the header means "DATA:IMAGE/PNG;BASE64" is accepted as well as
        // "data:image/png;base64". A "data:text/plain;base64" URL, or an image URL without
        // ";base64", is rejected.
        String meta = dataUrl.substring(0, comma).toLowerCase(java.util.Locale.ENGLISH);
        if (!meta.startsWith("data:image/") || !meta.contains(";base64")) {
            return null;
        }
        try {
            // The basic decoder rejects characters outside the Base64 alphabet, including line
            // breaks, and that case returns null. An empty payload decodes to an empty array,
            // which resolveLogoImage treats as no logo.
            return java.util.Base64.getDecoder().decode(dataUrl.substring(comma + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Adds a paragraph whose *internal* direction is forced by wrapping it in a
     * single-cell borderless {@link PdfPTable} with the requested
     * {@code runDirection}.
     */
    private void addBidiParagraph(Document doc, String text, Font font, int align,
                                   int runDir, float spacingBefore, float spacingAfter)
            throws DocumentException {
        // Run direction is set on the table and on its cell, which is how this library applies
        // right-to-left ordering to a run of text. Spacing goes on the table because the table is
        // what is added to the document. At 100% width, alignment is measured across the full text
        // width.
        PdfPTable wrapper = new PdfPTable(1);
        wrapper.setWidthPercentage(100);
        wrapper.setRunDirection(runDir);
        wrapper.setSpacingBefore(spacingBefore);
        wrapper.setSpacingAfter(spacingAfter);

        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setHorizontalAlignment(align);
        cell.setRunDirection(runDir);
        wrapper.addCell(cell);

        doc.add(wrapper);
    }

    // -------------------------------------------------------------------------
    // Main entry point
    // -------------------------------------------------------------------------

    @Override
    public String generateInvoice(Sale sale, String language, InvoiceContactSettings contact) {
        // createDirectories does nothing if the directory already exists, so repeated calls are
        // fine.
        try {
            Path dir = Paths.get(INVOICES_DIR);
            Files.createDirectories(dir);

            // The name depends only on the sale id, so generating the same sale again overwrites
            // the earlier file.
            String filename = "invoice_" + sale.getId() + ".pdf";
            Path filePath = dir.resolve(filename);

            // A4 with 40-point margins on every side; all the percentage-width tables are measured
            // inside these margins.
            Document document = new Document(PageSize.A4, 40, 40, 40, 40);
            // try-with-resources closes the stream after document.close() has written the end of
            // the PDF; closing the document first is what makes the file complete.
            try (FileOutputStream out = new FileOutputStream(filePath.toFile())) {
                // The writer must be attached before open(), or the content added afterwards is
                // not written to the stream.
                PdfWriter.getInstance(document, out);
                document.open();

                boolean ar = isArabic(language);
                int runDir = ar ? PdfWriter.RUN_DIRECTION_RTL : PdfWriter.RUN_DIRECTION_LTR;
                // One base font for the whole document, chosen by UI language; individual runs
                // still switch to the Arabic font when their text contains Arabic.
                BaseFont bf = loadFont(ar);

                // Each section appends to the flowing document, so this order is the order on the
                // page.
                addHeader(document, sale, ar, runDir, bf, contact);
                addClientInfo(document, sale, ar, runDir, bf);
                addItemsTable(document, sale, ar, runDir, bf);
                addTotal(document, sale, ar, runDir, bf);
                addNote(document, sale, ar, runDir, bf);
                addFooter(document, ar, runDir, bf);

                document.close();
            }
            // Returns the path as built, e.g. invoices/invoice_42.pdf with the platform's
            // separator, relative to the working directory.
            return filePath.toString();

        } catch (DocumentException | IOException e) {
            // Only checked exceptions are wrapped here; runtime exceptions, such as a font
            // failure, pass through unchanged.
            throw new RuntimeException("Failed to generate invoice", e);
        }
    }

    // -------------------------------------------------------------------------
    // Sections
    // -------------------------------------------------------------------------

    /**
     * Embeds the logo at the very top of the document, taken from the
     * {@link ReceiptSettingsService receipt settings}. Skipped silently when
     * no logo is configured or the data is malformed — the invoice text
     * still generates.
     */
    private void addLogo(Document doc) {
        // Catching Exception covers unsupported image formats from Image.getInstance and failures
        // in doc.add, so the rest of the header still renders.
        try {
            Image logo = resolveLogoImage();
            if (logo == null) {
                return;
            }
            // scaleToFit preserves the aspect ratio: a very wide logo is
            // bounded by width, a tall one by height, so nothing gets squished.
            logo.scaleToFit(100f, 50f);
            // Inside the 100×50 point box, a 400×100 image becomes 100×25 and a 100×200 image
            // becomes 25×50; centering uses the scaled width.
            logo.setAlignment(Image.ALIGN_CENTER);
            logo.setSpacingAfter(8f);
            doc.add(logo);
        } catch (Exception ignored) {
            // A bad/unsupported logo image must never break invoice generation.
        }
    }

    /**
     * Resolves the logo bytes from the receipt-settings data URL when present,
     * otherwise from the configured server-side fallback file. Returns null
     * when nothing is configured.
     */
    private Image resolveLogoImage() throws Exception {
        // Any failure reading the settings leaves configured null, which sends the lookup on to
        // the file fallback instead of aborting.
        String configured = null;
        try {
            configured = receiptSettingsService.get().getLogo();
        } catch (Exception ignored) {
        }

        byte[] bytes = decodeImageDataUrl(configured);
        // The settings logo takes priority; empty decoded bytes count as absent.
        if (bytes != null && bytes.length > 0) {
            return Image.getInstance(bytes);
        }

        // isFile rejects both missing paths and directories before Image.getInstance is called.
        if (logoLightPath != null && !logoLightPath.isBlank()
                && new File(logoLightPath).isFile()) {
            return Image.getInstance(logoLightPath);
        }
        return null;
    }

    /**
     * Emits, in order, the logo, store name, contact block, title, invoice number/date line and a
     * separator line.
     */
    private void addHeader(Document doc, Sale sale, boolean ar, int runDir,
                            BaseFont bf, InvoiceContactSettings contact)
            throws DocumentException {

        // Company logo, when one is configured.
        addLogo(doc);

        // Store name
        String appName = clientFeatures.getAppName();
        // Also decides the space above the title: 6 points when a name was printed, 0 otherwise.
        boolean hasAppName = appName != null && !appName.isBlank();
        if (hasAppName) {
            // Detect whether the actual name is Arabic, not just the UI language —
            // a store can have an English name even when the interface is Arabic.
            boolean nameArabic = containsArabic(appName);
            // The font and direction follow the name's own script, so an Arabic name in an English
            // invoice still renders right-to-left.
            BaseFont nameBf = nameArabic ? loadFont(true) : bf;
            int nameDir = nameArabic ? PdfWriter.RUN_DIRECTION_RTL : runDir;
            Font storeFont = new Font(nameBf, 24, Font.BOLD, new Color(99, 102, 241));
            addBidiParagraph(doc, appName, storeFont, Element.ALIGN_CENTER,
                    nameDir, 0f, 2f);
        }

        // Contact details (phones / address / tax). When the caller supplied
        // none, fall back to the server's packaged phone and address.
        if (contact == null || !contact.hasAny()) {
            // A fallback object is built only if the packaged phone or address is non-blank;
            // otherwise contact keeps the caller's value, possibly null, and the whole block is
            // skipped. Reassigning the parameter does not touch the caller's object.
            String fbPhone = clientFeatures.getPhone();
            String fbAddress = clientFeatures.getAddress();
            if ((fbPhone != null && !fbPhone.isBlank())
                    || (fbAddress != null && !fbAddress.isBlank())) {
                // Only the phone and address positions are filled; the other two are null.
                contact = new InvoiceContactSettings(fbPhone, null, fbAddress, null);
            }
        }

        // Covers both a null contact and one whose fields are all empty, whether it came from the
        // caller or the fallback.
        if (contact != null && contact.hasAny()) {
            // Contact details may contain Arabic text, so this block always
            // uses the Arabic-capable font.
            BaseFont arBf = loadFont(true);
            Font contactFont = new Font(arBf, 10, Font.NORMAL, new Color(71, 85, 105));

            // With both phones the line reads "p1  |  p2"; with only the second phone there is no
            // leading separator, because the separator depends on the builder already holding
            // text.
            StringBuilder contactLine = new StringBuilder();
            if (notBlank(contact.getPhone1())) {
                contactLine.append(contact.getPhone1());
            }
            if (notBlank(contact.getPhone2())) {
                if (contactLine.length() > 0) {
                    contactLine.append("  |  ");
                }
                contactLine.append(contact.getPhone2());
            }
            if (contactLine.length() > 0) {
                // Phones are forced left-to-right so digit groups and a leading plus sign keep
                // their order in the Arabic layout.
                addBidiParagraph(doc, contactLine.toString(), contactFont,
                        Element.ALIGN_CENTER, PdfWriter.RUN_DIRECTION_LTR, 2f, 0f);
            }

            if (notBlank(contact.getAddress())) {
                // Use RTL only when the address actually contains Arabic text.
                boolean addrArabic = containsArabic(contact.getAddress());
                int addrDir = addrArabic ? PdfWriter.RUN_DIRECTION_RTL : PdfWriter.RUN_DIRECTION_LTR;
                // Keep the font consistent with the rest of the contact block.
                Font addrFont = new Font(arBf, 10, Font.NORMAL, new Color(71, 85, 105));
                addBidiParagraph(doc, contact.getAddress(), addrFont,
                        Element.ALIGN_CENTER, addrDir, 2f, 0f);
            }

            if (notBlank(contact.getTaxNumber())) {
                // The label follows the UI language. The Arabic-capable contact font renders
                // either label, and the line stays left-to-right like the phones.
                String taxLabel = ar ? "الرقم الضريبي: " : "Tax #: ";
                addBidiParagraph(doc, taxLabel + contact.getTaxNumber(),
                        contactFont, Element.ALIGN_CENTER, PdfWriter.RUN_DIRECTION_LTR, 2f, 0f);
            }
        }

        // INVOICE title
        Font titleFont = new Font(bf, 22, Font.BOLD, new Color(30, 41, 59));
        // Drawn in the document's base font; in Arabic mode that is the embedded Arabic font, so
        // the title's glyphs render.
        String titleText = ar ? "\u0641\u0627\u062a\u0648\u0631\u0629" : "INVOICE";
        addBidiParagraph(doc, titleText, titleFont, Element.ALIGN_CENTER,
                runDir, hasAppName ? 6f : 0f, 4f);

        // Sub-line: invoice number and date
        Font subFont = new Font(bf, 11, Font.NORMAL, new Color(100, 116, 139));
        // In English the line reads "Invoice #42  |  " followed by the formatted date.
        // sale.getSaleDate() is formatted directly here and in addClientInfo, so it must not be
        // null.
        String invLabel = ar ? "\u0641\u0627\u062a\u0648\u0631\u0629 \u0631\u0642\u0645 #" : "Invoice #";
        String divider  = ar ? "  \u2022  " : "  |  ";
        // The number+date line is always laid out LTR.
        addBidiParagraph(doc, invLabel + sale.getId() + divider + sale.getSaleDate().format(DATE_FMT),
                subFont, Element.ALIGN_CENTER, PdfWriter.RUN_DIRECTION_LTR, 0f, 18f);

        // Divider line
        LineSeparator separator = new LineSeparator();
        // The separator chunk draws a line across the text width, and the NEWLINE after it moves
        // the client table below the line.
        separator.setLineColor(new Color(226, 232, 240));
        doc.add(new Chunk(separator));
        doc.add(Chunk.NEWLINE);
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }

    /**
     * Returns the same Font instance when the text has no Arabic; otherwise it builds a font with
     * the same size, style and color on the Arabic base font, loading that font again on each
     * call.
     */
    private Font fontFor(String text, Font font) {
        return containsArabic(text)
                ? new Font(loadFont(true), font.getSize(), font.getStyle(), font.getColor())
                : font;
    }

    /**
     * Builds a borderless two-cell table: bill-to details in one cell, and invoice number and date
     * in the other.
     */
    private void addClientInfo(Document doc, Sale sale, boolean ar, int runDir, BaseFont bf)
            throws DocumentException {

        Font labelFont = new Font(bf, 10, Font.BOLD,   new Color(71, 85, 105));
        Font valueFont = new Font(bf, 10, Font.NORMAL,  new Color(30, 41, 59));

        // The walk-in label is used only when the sale has no client; when there is one, its name
        // replaces the label as is.
        String clientName    = ar ? "\u0632\u0628\u0648\u0646 \u0639\u0627\u0628\u0631" : "Walk-in Customer";
        String clientPhone   = "";
        String clientAddress = "";

        // An empty phone or address string means that line is left out of the bill-to cell.
        if (sale.getClient() != null) {
            clientName = sale.getClient().getName();
            if (sale.getClient().getPhoneNumber() != null)
                clientPhone = sale.getClient().getPhoneNumber();
            if (sale.getClient().getAddress() != null)
                clientAddress = sale.getClient().getAddress();
        }

        PdfPTable infoTable = new PdfPTable(2);
        infoTable.setWidthPercentage(100);
        infoTable.setWidths(new float[]{1f, 1f});
        // In right-to-left mode the table places its first cell on the right, so in Arabic the
        // bill-to cell appears on the right.
        infoTable.setRunDirection(runDir);
        infoTable.setSpacingBefore(10f);

        // First cell: "Bill To"
        String billToLabel = ar ? "\u0641\u0627\u062a\u0648\u0631\u0629 \u0625\u0644\u0649:" : "Bill To:";
        PdfPCell billCell = new PdfPCell();
        billCell.setBorder(Rectangle.NO_BORDER);
        billCell.setPadding(6);
        billCell.setRunDirection(runDir);
        billCell.setHorizontalAlignment(ar ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT);
        Paragraph billPara = new Paragraph();
        billPara.add(new Chunk(billToLabel + "\n", labelFont));
        // The client name goes through fontFor because a client name can be Arabic even in an
        // English invoice.
        billPara.add(new Chunk(clientName + "\n", fontFor(clientName, valueFont)));
        if (!clientPhone.isEmpty())
            billPara.add(new Chunk(clientPhone + "\n", valueFont));
        if (!clientAddress.isEmpty())
            billPara.add(new Chunk(clientAddress, valueFont));
        billCell.addElement(billPara);

        // Second cell: invoice number and date
        String invNumLabel = ar ? "\u0631\u0642\u0645 \u0627\u0644\u0641\u0627\u062a\u0648\u0631\u0629:" : "Invoice Number:";
        String dateLabel   = ar ? "\u0627\u0644\u062a\u0627\u0631\u064a\u062e:"                         : "Date:";
        PdfPCell invCell = new PdfPCell();
        invCell.setBorder(Rectangle.NO_BORDER);
        invCell.setPadding(6);
        invCell.setRunDirection(runDir);
        invCell.setHorizontalAlignment(ar ? Element.ALIGN_LEFT : Element.ALIGN_RIGHT);
        Paragraph invPara = new Paragraph();
        invPara.add(new Chunk(invNumLabel + "\n", labelFont));
        invPara.add(new Chunk("#" + sale.getId() + "\n", valueFont));
        invPara.add(new Chunk(dateLabel + "\n", labelFont));
        invPara.add(new Chunk(sale.getSaleDate().format(DATE_FMT), valueFont));
        invCell.addElement(invPara);

        infoTable.addCell(billCell);
        infoTable.addCell(invCell);
        infoTable.setSpacingAfter(22f);
        doc.add(infoTable);
    }

    private void addItemsTable(Document doc, Sale sale, boolean ar, int runDir, BaseFont bf)
            throws DocumentException {

        // Five columns; the widths are relative (0.8 + 4 + 1.5 + 2 + 2 = 10.3), so the product
        // column takes about 39% of the width. In right-to-left mode the column order is mirrored.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        // Column order: # | Product | Qty | Unit Price | Total
        table.setWidths(new float[]{0.8f, 4f, 1.5f, 2f, 2f});
        table.setRunDirection(runDir);
        table.setSpacingBefore(8f);

        // Header row style
        Font headerFont = new Font(bf, 10, Font.BOLD, Color.WHITE);
        Color headerBg  = new Color(51, 65, 85);

        String[] headers;
        int[]    headerAligns;

        if (ar) {
            headers     = new String[]{"#", "\u0627\u0644\u0645\u0646\u062a\u062c", "\u0627\u0644\u0643\u0645\u064a\u0629", "\u0633\u0639\u0631 \u0627\u0644\u0648\u062d\u062f\u0629", "\u0627\u0644\u0625\u062c\u0645\u0627\u0644\u064a"};
            headerAligns = new int[]{Element.ALIGN_CENTER, Element.ALIGN_RIGHT,
                                     Element.ALIGN_CENTER, Element.ALIGN_CENTER,
                                     Element.ALIGN_CENTER};
        } else {
            headers     = new String[]{"#", "Product", "Qty", "Unit Price", "Total"};
            headerAligns = new int[]{Element.ALIGN_CENTER, Element.ALIGN_LEFT,
                                     Element.ALIGN_CENTER, Element.ALIGN_RIGHT,
                                     Element.ALIGN_RIGHT};
        }

        // headers and headerAligns are walked by the same index, so the two arrays must stay the
        // same length and in the same order.
        for (int hi = 0; hi < headers.length; hi++) {
            PdfPCell cell = new PdfPCell(new Phrase(headers[hi], headerFont));
            cell.setBackgroundColor(headerBg);
            cell.setPadding(9);
            // RTL-aware text padding
            cell.setPaddingLeft(ar ? 6f : 10f);
            cell.setPaddingRight(ar ? 10f : 6f);
            cell.setBorderWidth(0f);
            cell.setHorizontalAlignment(headerAligns[hi]);
            cell.setRunDirection(runDir);
            table.addCell(cell);
        }

        // Data rows
        Font cellFont  = new Font(bf, 10, Font.NORMAL, new Color(30, 41, 59));
        Color stripeBg = new Color(248, 250, 252);
        // Rows alternate starting with white: rows 1 and 3 are white, rows 2 and 4 are striped. An
        // empty item list prints only the header row.
        boolean stripe = false;
        int lineNo = 0;

        String currencyMode = sale.getCurrencyMode();
        java.math.BigDecimal currencyRate = sale.getCurrencyRate();

        for (SaleItem item : sale.getSaleItems()) {
            lineNo++;
            Color bg = stripe ? stripeBg : Color.WHITE;

            // A non-blank custom name wins; otherwise the product name is used, and with no
            // product a dash is shown.
            String productName = item.getCustomName() != null && !item.getCustomName().isBlank()
                    ? item.getCustomName()
                    : item.getProduct() != null ? item.getProduct().getName() : "\u2014";

            java.math.BigDecimal unitPrice = item.getPricePerItem() != null
                    ? item.getPricePerItem() : java.math.BigDecimal.ZERO;
            // The line total is computed here as unit price × quantity; item.getQuantity() must be
            // non-null.
            java.math.BigDecimal lineTotal = unitPrice.multiply(item.getQuantity());

            // Quantity with optional packaging label
            java.text.DecimalFormatSymbols syms = new java.text.DecimalFormatSymbols(java.util.Locale.ENGLISH);
            // Up to three decimals with trailing zeros dropped: 2 prints "2", 1.5 prints "1.5",
            // and 1234.5678 prints "1,234.568".
            java.text.DecimalFormat qtyFmt = new java.text.DecimalFormat("#,##0.###", syms);
            String qtyLabel = qtyFmt.format(item.getQuantity());
            // A packaging name is appended after the number, e.g. "3 Box".
            if (item.getPackaging() != null) {
                qtyLabel += " " + item.getPackaging().getName();
            }

            int nameAlign = ar ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT;
            int numAlign  = ar ? Element.ALIGN_CENTER : Element.ALIGN_RIGHT;

            // The line number and quantity are forced left-to-right so their digits and unit word
            // keep their order in Arabic mode.
            addTableCell(table, String.valueOf(lineNo),
                    cellFont, bg, Element.ALIGN_CENTER, PdfWriter.RUN_DIRECTION_LTR);
            addTableCell(table, productName,
                    cellFont, bg, nameAlign, runDir);
            addTableCell(table, qtyLabel,
                    cellFont, bg, Element.ALIGN_CENTER, PdfWriter.RUN_DIRECTION_LTR);
            // Every row uses the same sale-level mode and rate, so all rows are converted at one
            // rate.
            addTableCell(table, formatMoney(unitPrice, currencyMode, currencyRate),
                    cellFont, bg, numAlign, PdfWriter.RUN_DIRECTION_LTR);
            addTableCell(table, formatMoney(lineTotal, currencyMode, currencyRate),
                    cellFont, bg, numAlign, PdfWriter.RUN_DIRECTION_LTR);

            stripe = !stripe;
        }

        table.setSpacingAfter(18f);
        doc.add(table);
    }

    private void addTableCell(PdfPTable table, String text, Font font,
                               Color bg, int alignment, int runDir) {
        // The font is picked per cell, so an Arabic product name gets the Arabic font even in an
        // English invoice.
        PdfPCell cell = new PdfPCell(new Phrase(text, fontFor(text, font)));
        cell.setBackgroundColor(bg);
        cell.setPadding(7);
        // The border widths are cleared first and then the bottom one is set, which leaves only a
        // thin bottom rule between rows.
        cell.setBorderWidth(0f);
        cell.setBorderWidthBottom(0.5f);
        cell.setBorderColorBottom(new Color(226, 232, 240));
        cell.setHorizontalAlignment(alignment);
        cell.setRunDirection(runDir);
        table.addCell(cell);
    }

    private void addTotal(Document doc, Sale sale, boolean ar, int runDir, BaseFont bf)
            throws DocumentException {

        Font totalLabelFont = new Font(bf, 11, Font.BOLD, new Color(71, 85, 105));
        Font totalValueFont = new Font(bf, 12, Font.BOLD, new Color(30, 41, 59));

        PdfPTable totalTable = new PdfPTable(2);
        // The table is 60% wide and sits on the trailing side: right in English, left in Arabic.
        totalTable.setWidthPercentage(60);
        totalTable.setHorizontalAlignment(ar ? Element.ALIGN_LEFT : Element.ALIGN_RIGHT);
        totalTable.setWidths(new float[]{1.3f, 1f});
        totalTable.setRunDirection(runDir);

        // The base amount is preferred, falling back to the total. A null paid amount is treated
        // as fully paid.
        java.math.BigDecimal invoiceBase = sale.getBaseAmount() != null ? sale.getBaseAmount() : sale.getTotalAmount();
        java.math.BigDecimal paidBase = sale.getPaidAmount() != null ? sale.getPaidAmount() : invoiceBase;
        // paid is clamped to the range 0 to invoiceBase: with an invoice of 100, a payment of 130
        // shows 100 paid and 0 remaining, and a payment of -5 shows 0 paid and 100 remaining.
        if (paidBase.compareTo(java.math.BigDecimal.ZERO) < 0) {
            paidBase = java.math.BigDecimal.ZERO;
        }
        if (paidBase.compareTo(invoiceBase) > 0) {
            paidBase = invoiceBase;
        }

        java.math.BigDecimal remainingBase = invoiceBase.subtract(paidBase);
        if (remainingBase.compareTo(java.math.BigDecimal.ZERO) < 0) {
            remainingBase = java.math.BigDecimal.ZERO;
        }

        java.math.BigDecimal discountAmount = sale.getDiscountAmount() != null ? sale.getDiscountAmount() : java.math.BigDecimal.ZERO;
        java.math.BigDecimal settlementDiscountAmount = sale.getSettlementDiscountAmount() != null ? sale.getSettlementDiscountAmount() : java.math.BigDecimal.ZERO;
        java.math.BigDecimal roundingAmount = sale.getRoundingAmount() != null ? sale.getRoundingAmount() : java.math.BigDecimal.ZERO;

        boolean hasDiscount = discountAmount.compareTo(java.math.BigDecimal.ZERO) > 0;
        boolean hasSettlementDiscount = settlementDiscountAmount.compareTo(java.math.BigDecimal.ZERO) > 0;
        // Discounts show only when positive, while rounding shows for either sign.
        boolean hasRounding = roundingAmount.compareTo(java.math.BigDecimal.ZERO) != 0;

        // The breakdown reconstructs the pre-discount figure: with invoice 95, discount 10 and
        // rounding -5, the subtotal is 95 + 10 + 0 - (-5) = 110, then "- 10" and "- 5" lead down
        // to 95.
        if (hasDiscount || hasSettlementDiscount || hasRounding) {
            // Calculate Subtotal before discount: invoiceBase + discountAmount + settlementDiscountAmount - roundingAmount
            java.math.BigDecimal subtotalBase = invoiceBase.add(discountAmount)
                    .add(settlementDiscountAmount)
                    .subtract(roundingAmount);

            // The subtotal row gets the accent top border. The grand total gets it only when there
            // is no breakdown, so exactly one row carries it.
            addTotalRow(totalTable,
                    ar ? "\u0627\u0644\u0625\u062c\u0645\u0627\u0644\u064a \u0642\u0628\u0644 \u0627\u0644\u062e\u0635\u0645:" : "Subtotal:",
                    formatMoney(subtotalBase, sale.getCurrencyMode(), sale.getCurrencyRate()),
                    totalLabelFont, totalValueFont, runDir, ar, true);

            if (hasDiscount) {
                addTotalRow(totalTable,
                        ar ? "\u0627\u0644\u062e\u0635\u0645:" : "Discount:",
                        "- " + formatMoney(discountAmount, sale.getCurrencyMode(), sale.getCurrencyRate()),
                        totalLabelFont, totalValueFont, runDir, ar, false);
            }

            if (hasSettlementDiscount) {
                addTotalRow(totalTable,
                        ar ? "\u062e\u0635\u0645 \u062a\u0633\u0648\u064a\u0629 (\u0641\u0631\u0642 \u0627\u0644\u0635\u0631\u0627\u0641\u0629):" : "Settlement Discount (Rounding):",
                        "- " + formatMoney(settlementDiscountAmount, sale.getCurrencyMode(), sale.getCurrencyRate()),
                        totalLabelFont, totalValueFont, runDir, ar, false);
            }

            if (hasRounding) {
                // The sign is printed separately and the absolute value formatted, giving "-
                // $5.00" instead of the "$-5.00" that formatMoney would give for a negative
                // amount.
                boolean positive = roundingAmount.signum() > 0;
                addTotalRow(totalTable,
                        ar ? "\u0641\u0631\u0642 \u0627\u0644\u062a\u0642\u0631\u064a\u0628:" : "Rounding:",
                        (positive ? "+ " : "- ") + formatMoney(roundingAmount.abs(), sale.getCurrencyMode(), sale.getCurrencyRate()),
                        totalLabelFont, totalValueFont, runDir, ar, false);
            }
        }

        // Grand Total
        addTotalRow(totalTable,
                ar ? "\u0627\u0644\u0625\u062c\u0645\u0627\u0644\u064a \u0627\u0644\u0643\u0644\u064a:" : "Grand Total:",
                formatMoney(invoiceBase, sale.getCurrencyMode(), sale.getCurrencyRate()),
                totalLabelFont, totalValueFont, runDir, ar, !hasDiscount && !hasSettlementDiscount && !hasRounding);

        // Paid Amount
        addTotalRow(totalTable,
                ar ? "\u0627\u0644\u0645\u0628\u0644\u063a \u0627\u0644\u0645\u062f\u0641\u0648\u0639:" : "Paid Amount:",
                formatMoney(paidBase, sale.getCurrencyMode(), sale.getCurrencyRate()),
                totalLabelFont, totalValueFont, runDir, ar, false);

        // Remaining / Debt
        addTotalRow(totalTable,
                ar ? "\u0627\u0644\u0645\u062a\u0628\u0642\u064a / \u0627\u0644\u0630\u0645\u0629:" : "Remaining Balance / Debt:",
                formatMoney(remainingBase, sale.getCurrencyMode(), sale.getCurrencyRate()),
                totalLabelFont, totalValueFont, runDir, ar, false);

        totalTable.setSpacingAfter(32f);
        doc.add(totalTable);
    }

    /**
     * Adds one label/value pair. The value cell is always left-to-right so signs, "$" and digits
     * keep their order, and the two cells' alignment is mirrored for Arabic.
     */
    private void addTotalRow(PdfPTable totalTable, String label, String value,
                              Font labelFont, Font valueFont, int runDir, boolean ar, boolean firstRow) {
        PdfPCell labelCell = new PdfPCell(new Phrase(label, labelFont));
        // The top border is 2 points only on the first row; the border color is set on every row
        // but is invisible at width 0.
        labelCell.setBorder(firstRow ? Rectangle.TOP : Rectangle.NO_BORDER);
        labelCell.setBorderWidthTop(firstRow ? 2f : 0f);
        labelCell.setBorderColorTop(new Color(99, 102, 241));
        labelCell.setPaddingTop(firstRow ? 12f : 8f);
        labelCell.setPaddingBottom(8f);
        labelCell.setPaddingLeft(ar ? 4f : 8f);
        labelCell.setPaddingRight(ar ? 8f : 4f);
        labelCell.setHorizontalAlignment(ar ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT);
        labelCell.setRunDirection(runDir);
        labelCell.setBackgroundColor(new Color(238, 242, 255));

        // The value goes through fontFor because an SYP amount ends in Arabic letters and needs
        // the Arabic font even in an English invoice.
        PdfPCell valueCell = new PdfPCell(new Phrase(value, fontFor(value, valueFont)));
        valueCell.setBorder(firstRow ? Rectangle.TOP : Rectangle.NO_BORDER);
        valueCell.setBorderWidthTop(firstRow ? 2f : 0f);
        valueCell.setBorderColorTop(new Color(99, 102, 241));
        valueCell.setPaddingTop(firstRow ? 12f : 8f);
        valueCell.setPaddingBottom(8f);
        valueCell.setPaddingLeft(ar ? 4f : 8f);
        valueCell.setPaddingRight(ar ? 8f : 4f);
        valueCell.setHorizontalAlignment(ar ? Element.ALIGN_LEFT : Element.ALIGN_RIGHT);
        valueCell.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
        valueCell.setBackgroundColor(new Color(238, 242, 255));

        totalTable.addCell(labelCell);
        totalTable.addCell(valueCell);
    }

    private void addNote(Document doc, Sale sale, boolean ar, int runDir, BaseFont bf)
            throws DocumentException {
        String note = sale.getNotes();
        // A missing or whitespace-only note adds nothing, not even the label.
        if (note == null || note.isBlank()) {
            return;
        }

        String label = ar ? "\u0645\u0644\u0627\u062d\u0638\u0629:" : "Note:";
        Font labelFont = new Font(bf, 10, Font.BOLD,   new Color(71, 85, 105));
        // Detect Arabic text in the note and switch to the Arabic font +
        // RTL run-direction just for this run.
        boolean noteArabic = containsArabic(note);
        BaseFont noteBf = noteArabic ? loadFont(true) : bf;
        // A note without Arabic keeps the document direction, so an English note in an Arabic
        // invoice is still laid out right-to-left and right-aligned, while an Arabic note in an
        // English invoice switches to right-to-left.
        int noteDir = noteArabic ? PdfWriter.RUN_DIRECTION_RTL : runDir;
        Font textFont  = new Font(noteBf, 10, Font.NORMAL, new Color(30, 41, 59));

        int align = (noteDir == PdfWriter.RUN_DIRECTION_RTL)
                ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT;

        addBidiParagraph(doc, label, labelFont, ar ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT,
                runDir, 14f, 2f);
        // The text is trimmed so leading or trailing blank lines in the note do not add space.
        addBidiParagraph(doc, note.trim(), textFont, align, noteDir, 0f, 10f);
    }

    private void addFooter(Document doc, boolean ar, int runDir, BaseFont bf)
            throws DocumentException {

        Font thankFont    = new Font(bf, 10, Font.BOLD,   new Color(71, 85, 105));
        String thankText  = ar ? "\u0634\u0643\u0631\u0627\u064b \u0644\u062b\u0642\u062a\u0643\u0645 \u0648\u062a\u0639\u0627\u0645\u0644\u0643\u0645 \u0645\u0639\u0646\u0627!" : "Thank you for your business!";
        // The thank-you line follows the document language, font and direction.
        addBidiParagraph(doc, thankText, thankFont, Element.ALIGN_CENTER,
                runDir, 0f, 4f);

        // The brand line mixes English and Arabic, so it always uses the
        // Arabic-capable font regardless of `ar`.
        BaseFont arBf = loadFont(true);
        Font brandFont = new Font(arBf, 8, Font.ITALIC, new Color(148, 163, 184));
        String brandText = "Powered by Daman Sales Management  \u2022  يعمل بنظام ضمان لإدارة المبيعات";
        // The direction is fixed left-to-right, so the English part comes first on the line in
        // both languages.
        addBidiParagraph(doc, brandText, brandFont, Element.ALIGN_CENTER,
                PdfWriter.RUN_DIRECTION_LTR, 0f, 0f);
    }
}
