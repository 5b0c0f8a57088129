/*
 * Flips each toggle away from its current value as master, then checks the response, the stored
 * row and a cashier's read. A third test checks that a missing value or a cashier write leaves
 * both toggles alone. remember() and restore() bracket every test through the services, so the
 * toggles end as they began.
 */
package com.landabex.backend.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.dto.QuickSaleSettingsDto;
import com.landabex.backend.service.KitchenSettingsService;
import com.landabex.backend.service.QuickSaleSettingsService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.ResultActions;

/** The kitchen and quick-sale toggles: saved by the admin, read by a cashier, bad bodies refused. */
class KitchenAndQuickSaleSettingsTest extends IntegrationTestBase {

    @Autowired KitchenSettingsService kitchen;
    @Autowired QuickSaleSettingsService quickSale;
    @Autowired JdbcTemplate jdbc;

    /**
     * Values read before each test; the flips and the final checks are made relative to them.
     */
    private boolean kitchenBefore;
    private boolean quickSaleBefore;

    /** Other test classes may read these toggles: put them back. */
    @BeforeEach
    void remember() {
        kitchenBefore = kitchen.get().getEnabled();
        quickSaleBefore = quickSale.isEnabled();
    }

    @AfterEach
    void restore() {
        kitchen.update(kitchenBefore);
        quickSale.save(new QuickSaleSettingsDto(quickSaleBefore));
    }

    /**
     * Sends JSON with the given user as both name and password.
     */
    private ResultActions putJson(String url, String user, String json) throws Exception {
        return mvc.perform(put(url).with(httpBasic(user, user)).contentType(MediaType.APPLICATION_JSON).content(json));
    }

    @Test
    void kitchenToggleIsSavedAndReadBack() throws Exception {
        // Flipping makes the write change the stored value, so the read-backs prove it was saved.
        boolean flipped = !kitchenBefore;
        putJson("/api/kitchen-settings", "master", "{\"enabled\":" + flipped + "}")
                .andExpect(status().isOk()).andExpect(jsonPath("$.enabled").value(flipped));
        // Kitchen state lives in row 1 of kitchen_settings.
        assertThat(jdbc.queryForObject("SELECT enabled FROM kitchen_settings WHERE id = 1", Boolean.class))
                .isEqualTo(flipped);
        mvc.perform(get("/api/kitchen-settings").with(httpBasic("user", "user")))
                .andExpect(status().isOk()).andExpect(jsonPath("$.enabled").value(flipped));
    }

    @Test
    void quickSaleToggleIsSavedAndReadBack() throws Exception {
        boolean flipped = !quickSaleBefore;
        putJson("/api/quick-sale-settings", "master", "{\"enabled\":" + flipped + "}")
                .andExpect(status().isOk()).andExpect(jsonPath("$.enabled").value(flipped));
        // The quick-sale flag is stored as the text true or false in app_settings under the
        // service's key.
        assertThat(jdbc.queryForObject("SELECT setting_value FROM app_settings WHERE setting_key = ?", String.class,
                QuickSaleSettingsService.KEY)).isEqualTo(Boolean.toString(flipped));
        mvc.perform(get("/api/quick-sale-settings").with(httpBasic("user", "user")))
                .andExpect(status().isOk()).andExpect(jsonPath("$.enabled").value(flipped));
    }

    @Test
    void missingValueOrCashierWriteIsRefusedWithoutChange() throws Exception {
        // An empty body has no value to set, so both endpoints answer 400.
        putJson("/api/kitchen-settings", "master", "{}").andExpect(status().isBadRequest());
        putJson("/api/quick-sale-settings", "master", "{}").andExpect(status().isBadRequest());
        // Cashier writes would flip the value but are forbidden.
        putJson("/api/kitchen-settings", "user", "{\"enabled\":" + !kitchenBefore + "}").andExpect(status().isForbidden());
        putJson("/api/quick-sale-settings", "user", "{\"enabled\":" + !quickSaleBefore + "}").andExpect(status().isForbidden());
        // Reading through the services confirms none of the four requests changed anything.
        assertThat(kitchen.get().getEnabled()).isEqualTo(kitchenBefore);
        assertThat(quickSale.isEnabled()).isEqualTo(quickSaleBefore);
    }
}
