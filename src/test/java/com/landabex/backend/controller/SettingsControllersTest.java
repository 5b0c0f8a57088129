/*
 * Exercises the settings endpoints (appearance, cash book, receipt, rounding, exchange rate and
 * backup) through MockMvc, writing with the master login and reading back with the plain user
 * login. Before each test, remember() captures the current cash-book, receipt and rounding
 * settings and the stored effective_rate row. After each test, restore() writes them back through
 * the services and repository, so values changed here do not reach other classes that read the
 * same settings. Writes go through putJson(), and reads go through read(), which already asserts
 * 200.
 */
package com.landabex.backend.controller;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.dto.CashBookSettingsDto;
import com.landabex.backend.dto.ReceiptSettingsDto;
import com.landabex.backend.dto.RoundingSettingsDto;
import com.landabex.backend.entity.AppSetting;
import com.landabex.backend.repository.AppSettingRepository;
import com.landabex.backend.service.CashBookSettingsService;
import com.landabex.backend.service.ReceiptSettingsService;
import com.landabex.backend.service.RoundingSettingsService;

import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/** The singleton settings: saved over HTTP, read back, and bad values refused without a change. */
class SettingsControllersTest extends IntegrationTestBase {

    /**
     * The services let remember() and restore() read and rewrite the settings directly, outside
     * the HTTP layer.
     */
    @Autowired CashBookSettingsService cashBook;
    @Autowired ReceiptSettingsService receipt;
    @Autowired RoundingSettingsService rounding;
    /**
     * Only the effective_rate row is read and restored through this repository.
     */
    @Autowired AppSettingRepository appSettings;

    /**
     * Snapshots are filled by remember() and replayed by restore(); rateBefore is an Optional
     * because the rate row may not exist before a test.
     */
    private CashBookSettingsDto cashBookBefore;
    private ReceiptSettingsDto receiptBefore;
    private RoundingSettingsDto roundingBefore;
    private Optional<AppSetting> rateBefore;

    /** Other test classes share these settings (sales rounding, business day, rate): put them back. */
    @BeforeEach
    void remember() {
        cashBookBefore = cashBook.get();
        receiptBefore = receipt.get();
        roundingBefore = rounding.get();
        rateBefore = appSettings.findById("effective_rate");
    }

    @AfterEach
    void restore() {
        // A null logo is passed as an empty string because, as the receipt test shows over HTTP, a
        // blank logo is what leaves no logo stored.
        cashBook.update(cashBookBefore.getBusinessDayStartHour(), cashBookBefore.getOpenHour());
        receipt.update(receiptBefore.getWidthMm(),
                receiptBefore.getLogo() == null ? "" : receiptBefore.getLogo(), receiptBefore.getPrintWithoutPreview());
        rounding.update(roundingBefore.getCapUsd(), roundingBefore.getCapSyp());
        // If a rate row existed, it is saved back as it was; otherwise any row a test created is
        // deleted, so the rate source returns to its earlier state.
        rateBefore.ifPresentOrElse(appSettings::save, () -> appSettings.deleteById("effective_rate"));
    }

    /**
     * Writes are sent as the master login, since the last test shows the plain user gets 403 on a
     * write; the caller asserts the status.
     */
    private ResultActions putJson(String url, String json) throws Exception {
        return mvc.perform(put(url).with(httpBasic("master", "master"))
                .contentType(MediaType.APPLICATION_JSON).content(json));
    }

    /**
     * Reads use the plain user login and assert 200 here, so each test only checks the body.
     */
    private ResultActions read(String url) throws Exception {
        return mvc.perform(get(url).with(httpBasic("user", "user"))).andExpect(status().isOk());
    }

    @Test
    void appearanceIsSavedReadAndCleared() throws Exception {
        // Saves a full custom appearance, reads the accent back, deletes it, then expects an empty
        // body.
        putJson("/api/appearance-settings", "{\"mode\":\"custom\",\"primary\":\"#112233\",\"accent\":\"#AABBCC\","
                + "\"surfaceOpacity\":0.8,\"blurPx\":4,\"radiusPx\":8}").andExpect(status().isOk());
        read("/api/appearance-settings").andExpect(jsonPath("$.accent").value("#AABBCC"));
        mvc.perform(delete("/api/appearance-settings").with(httpBasic("master", "master")))
                .andExpect(status().isOk());
        // After the delete, the GET still answers 200 (checked in read) but with nothing in the
        // body.
        read("/api/appearance-settings").andExpect(content().string(""));
    }

    @Test
    void cashBookReceiptRoundingAndRateAreSavedAndReadBack() throws Exception {
        putJson("/api/cash-book-settings", "{\"businessDayStartHour\":5,\"openHour\":7}").andExpect(status().isOk());
        read("/api/cash-book-settings")
                .andExpect(jsonPath("$.businessDayStartHour").value(5)).andExpect(jsonPath("$.openHour").value(7));

        // Width 58 is accepted here, while the bad-values test shows 60 is refused.
        putJson("/api/receipt-settings", "{\"widthMm\":58,\"logo\":\"data:image/png;base64,iVBORw0KGgo=\","
                + "\"printWithoutPreview\":true}").andExpect(status().isOk());
        read("/api/receipt-settings").andExpect(jsonPath("$.widthMm").value(58))
                .andExpect(jsonPath("$.logo").value("data:image/png;base64,iVBORw0KGgo="))
                .andExpect(jsonPath("$.printWithoutPreview").value(true));
        // no logo in the body keeps the stored one; a blank logo removes it
        putJson("/api/receipt-settings", "{\"widthMm\":80}").andExpect(status().isOk());
        // A PUT carrying only widthMm still returns the logo saved by the earlier PUT.
        read("/api/receipt-settings").andExpect(jsonPath("$.logo").value("data:image/png;base64,iVBORw0KGgo="));
        putJson("/api/receipt-settings", "{\"widthMm\":80,\"logo\":\"\"}").andExpect(status().isOk());
        // After a blank logo is sent, the logo field is absent from the JSON, not returned as an
        // empty string.
        read("/api/receipt-settings").andExpect(jsonPath("$.logo").doesNotExist());

        putJson("/api/rounding-settings", "{\"capUsd\":0.05,\"capSyp\":500}").andExpect(status().isOk());
        read("/api/rounding-settings").andExpect(jsonPath("$.capUsd").value(0.05)).andExpect(jsonPath("$.capSyp").value(500));

        putJson("/api/exchange-rate-settings", "{\"rate\":14500.5}").andExpect(status().isOk());
        // A source of SETTING shows the rate is now taken from the stored setting.
        read("/api/exchange-rate-settings").andExpect(jsonPath("$.rate").value(14500.5))
                .andExpect(jsonPath("$.source").value("SETTING"));
    }

    @Test
    void badValuesAreRefusedAndLeaveTheStoredOnes() throws Exception {
        // A valid hour is stored first, so the refused value can be shown not to overwrite it:
        // after 24 is rejected, 3 is still read back.
        putJson("/api/cash-book-settings", "{\"businessDayStartHour\":3}").andExpect(status().isOk());
        putJson("/api/cash-book-settings", "{\"businessDayStartHour\":24}").andExpect(status().isBadRequest());
        read("/api/cash-book-settings").andExpect(jsonPath("$.businessDayStartHour").value(3));

        // Each request carries one bad value: width 60, an SVG data URL as the logo, a negative
        // USD cap, a zero rate, a colour name instead of a hex code, and a relative backup
        // directory. Every one must give 400.
        putJson("/api/receipt-settings", "{\"widthMm\":60}").andExpect(status().isBadRequest());
        putJson("/api/receipt-settings", "{\"widthMm\":80,\"logo\":\"data:image/svg+xml;base64,PHN2Zz4=\"}")
                .andExpect(status().isBadRequest());
        putJson("/api/rounding-settings", "{\"capUsd\":-1,\"capSyp\":500}").andExpect(status().isBadRequest());
        putJson("/api/exchange-rate-settings", "{\"rate\":0}").andExpect(status().isBadRequest());
        putJson("/api/appearance-settings", "{\"mode\":\"custom\",\"primary\":\"red\",\"accent\":\"#AABBCC\","
                + "\"surfaceOpacity\":0.8,\"blurPx\":4,\"radiusPx\":8}").andExpect(status().isBadRequest());
        putJson("/api/backup-settings", "{\"backupDirectory\":\"relative/dir\"}").andExpect(status().isBadRequest());

        // The same well-formed rounding body sent as the plain user login gives 403, so writing
        // settings depends on the login's role.
        mvc.perform(put("/api/rounding-settings").with(httpBasic("user", "user"))
                        .contentType(MediaType.APPLICATION_JSON).content("{\"capUsd\":1,\"capSyp\":1}"))
                .andExpect(status().isForbidden());
    }
}
