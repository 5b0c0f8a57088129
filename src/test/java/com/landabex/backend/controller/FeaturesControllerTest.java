/*
 * Checks that /api/features gives a logged-in cashier the packaged flags, with no multiCurrency
 * entry among them, and that it requires authentication.
 */
package com.landabex.backend.controller;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;

import org.junit.jupiter.api.Test;

class FeaturesControllerTest extends IntegrationTestBase {

    @Test
    void featuresListThePackagedFlags() throws Exception {
        // client.config.json turns every feature on
        mvc.perform(get("/api/features").with(httpBasic("user", "user")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.barcode").value(true))
                .andExpect(jsonPath("$.googleDriveBackup").value(true))
                .andExpect(jsonPath("$.multiCurrency").doesNotExist());
        // Without credentials the same request answers 401.
        mvc.perform(get("/api/features")).andExpect(status().isUnauthorized());
    }
}
