/*
 * Tests the fixed-asset endpoints: creation and its purchase journal entry, a 404 for an unknown
 * id, refusal of a zero-amount asset, monthly depreciation runs, disposal with its loss entry, and
 * Excel export and re-import. Assets are made through create, which posts a USD asset in category
 * Test and returns the new id. Depreciation runs are driven by their asOf date and are expected to
 * be repeatable without charging a month twice. The import is expected to skip rows already
 * present and create only new ones.
 */
package com.landabex.backend.accounting;

import static com.landabex.backend.accounting.AccountingHttp.assertEntriesBalanced;
import static com.landabex.backend.accounting.AccountingHttp.assertRefused;
import static com.landabex.backend.accounting.AccountingHttp.call;
import static com.landabex.backend.accounting.AccountingHttp.dec;
import static com.landabex.backend.accounting.AccountingHttp.get200;
import static com.landabex.backend.accounting.AccountingHttp.postJson;
import static com.landabex.backend.accounting.AccountingHttp.read;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.landabex.backend.IntegrationTestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

class FixedAssetControllerTest extends IntegrationTestBase {

    private static final String F = "/api/fixed-assets";

    /**
     * The name and date are spliced into the JSON unescaped, so they must contain no quotes. The
     * id is read as a Number because JsonPath may return an Integer or a Long.
     */
    private long create(String name, String date, String amount, int months) throws Exception {
        String body = "{\"name\":\"" + name + "\",\"category\":\"Test\",\"purchaseDate\":\"" + date
                + "\",\"amount\":" + amount + ",\"currencyMode\":\"USD\",\"usefulLifeMonths\":" + months + "}";
        return ((Number) read(postJson(mvc, F, body, 201), "$.id")).longValue();
    }

    @Test
    void createdAssetIsListedAndItsPurchaseIsJournalised() throws Exception {
        // 800 over 24 months. No depreciation has been run yet, so the schedule is empty and the
        // net book value is the full 800.
        long id = create("Counter", "2024-03-05", "800", 24);

        assertThat(read(get200(mvc, F), "$[*].id").toString()).contains(String.valueOf(id));
        String detail = get200(mvc, F + "/" + id);
        assertThat(dec(detail, "$.asset.netBookValue")).isEqualByComparingTo("800");
        assertThat((List<?>) read(detail, "$.schedule")).isEmpty();
        // Filtered by type FIXED_ASSET_PURCHASE on the purchase day itself; the first entry listed
        // must reference the new asset.
        String purchase = get200(mvc, "/api/accounting/reports/journal-entries?referenceType=FIXED_ASSET_PURCHASE&from=2024-03-05&to=2024-03-05");
        assertThat(((Number) read(purchase, "$.content[0].referenceId")).longValue()).isEqualTo(id);
        assertEntriesBalanced(purchase, "$.content");

        // An id with no asset answers 404. An asset with an amount of 0 must be refused.
        call(mvc, get(F + "/999999"), 404);
        assertRefused(mvc, post(F).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"Free\",\"amount\":0,\"usefulLifeMonths\":12}"));
    }

    @Test
    void depreciationRunsMonthByMonthFromTheNextMonthWithTheRemainderLast() throws Exception {
        // 1000 over 3 months, bought part way through a month. A run up to the end of the
        // following month posts one row, so charging starts in the month after purchase.
        long id = create("Printer", "2025-03-20", "1000", 3);

        call(mvc, post(F + "/run-depreciation?asOf=2025-04-30"), 200);
        assertThat((List<?>) read(get200(mvc, F + "/" + id), "$.schedule")).hasSize(1);

        // Two runs to the same later date must add only the missing months. This leaves exactly
        // the three months after purchase, with no duplicates.
        call(mvc, post(F + "/run-depreciation?asOf=2025-12-31"), 200);
        call(mvc, post(F + "/run-depreciation?asOf=2025-12-31"), 200);
        String detail = get200(mvc, F + "/" + id);
        assertThat(read(detail, "$.schedule[*].month").toString()).isEqualTo("[\"2025-04\",\"2025-05\",\"2025-06\"]");
        // 1000 / 3 gives 333.3333 at four decimals for each of the first two months. The last
        // month takes the remainder, 1000 − 666.6666 = 333.3334, so the accumulated total is
        // exactly 1000 and the book value is 0.
        assertThat(dec(detail, "$.schedule[0].amount")).isEqualByComparingTo("333.3333");
        assertThat(dec(detail, "$.schedule[2].amount")).isEqualByComparingTo("333.3334");
        assertThat(dec(detail, "$.asset.accumulatedDepreciation")).isEqualByComparingTo("1000");
        assertThat(dec(detail, "$.asset.netBookValue")).isEqualByComparingTo("0");
    }

    @Test
    void disposalBooksTheLossAgainstBookValueAndASecondDisposalIsRefused() throws Exception {
        // Bought on the 10th of the month six months ago and disposed of today, at 1200 / 12 = 100
        // a month. The expected 500 means five months are charged before disposal.
        LocalDate bought = LocalDate.now().minusMonths(6).withDayOfMonth(10);
        long id = create("Scale", bought.toString(), "1200", 12);
        String dispose = "{\"disposalDate\":\"" + LocalDate.now() + "\",\"disposalProceeds\":300}";

        String done = postJson(mvc, F + "/" + id + "/dispose", dispose, 200);
        assertThat(read(done, "$.status").toString()).isEqualTo("DISPOSED");
        assertThat(dec(done, "$.accumulatedDepreciation")).isEqualByComparingTo("500");

        String entry = get200(mvc, "/api/accounting/reports/journal-entries?referenceType=FIXED_ASSET_DISPOSAL&size=1");
        assertThat(((Number) read(entry, "$.content[0].referenceId")).longValue()).isEqualTo(id);
        // Book value 1200 − 500 = 700, less proceeds of 300, leaves a loss of 400, which must be
        // debited to account 5260.
        assertThat(dec(entry, "$.content[0].lines[?(@.accountCode == '5260')].debitAmount")).isEqualByComparingTo("400");
        assertEntriesBalanced(entry, "$.content");

        // The same disposal body sent to an already disposed asset must be refused.
        assertRefused(mvc, post(F + "/" + id + "/dispose").contentType(MediaType.APPLICATION_JSON).content(dispose));
    }

    @Test
    void excelExportReimportsWithoutDuplicatesAndAddsANewRow() throws Exception {
        // Makes sure the export holds at least one asset row.
        create("Shelf", "2024-06-01", "450", 36);
        byte[] exported = mvc.perform(get(F + "/export-excel").with(httpBasic("master", "master")))
                .andReturn().getResponse().getContentAsByteArray();

        // Importing the unchanged export must create nothing, so rows that are already stored are
        // matched and skipped.
        String same = call(mvc, multipart(F + "/import-excel").file(new MockMultipartFile("file", exported)), 200);
        assertThat(((Number) read(same, "$.created")).intValue()).isZero();

        byte[] withNewRow;
        // Opens the exported workbook with Apache POI and appends a row below the last one. Cells
        // 0, 2, 3 and 6 are filled with a name, a date written as text, the amount 600 and 12; the
        // other cells are left empty.
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(exported))) {
            Sheet sheet = wb.getSheetAt(0);
            Row row = sheet.createRow(sheet.getLastRowNum() + 1);
            row.createCell(0).setCellValue("Imported desk");
            row.createCell(2).setCellValue("2024-06-15");
            row.createCell(3).setCellValue(600);
            row.createCell(6).setCellValue(12);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            withNewRow = out.toByteArray();
        }
        // Only the added row is created, and the asset found by its name must carry a base
        // purchase cost of 600.
        String added = call(mvc, multipart(F + "/import-excel").file(new MockMultipartFile("file", withNewRow)), 200);
        assertThat(((Number) read(added, "$.created")).intValue()).isEqualTo(1);
        assertThat(read(get200(mvc, F), "$[?(@.name == 'Imported desk')].basePurchaseCost").toString()).isEqualTo("[600]");
    }
}
