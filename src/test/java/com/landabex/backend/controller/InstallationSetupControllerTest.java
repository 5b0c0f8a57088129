/*
 * Walks installation setup through its one-time completion and later store-info edits, checking
 * that the app name then shows up in the public client config. send() adds master credentials and
 * a JSON content type. The test first resets the settings row, since every step depends on
 * starting from a pending setup.
 */
package com.landabex.backend.controller;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.entity.InstallationSetupSettings;
import com.landabex.backend.repository.InstallationSetupSettingsRepository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

class InstallationSetupControllerTest extends IntegrationTestBase {

    @Autowired InstallationSetupSettingsRepository repository;

    private ResultActions send(org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder request,
                               String json) throws Exception {
        return mvc.perform(request.with(httpBasic("master", "master"))
                .contentType(MediaType.APPLICATION_JSON).content(json));
    }

    @Test
    void setupIsCompletedOnceThenItsStoreInfoEditedAndTheAppUsesIt() throws Exception {
        // start from a pending setup whatever an earlier test left (the currency stays USD)
        repository.save(new InstallationSetupSettings(1L, false, null, null));

        // While setup is pending, a completion asking for EUR and any store-info edit are both
        // refused.
        send(post("/api/installation-setup/complete"), "{\"baseCurrency\":\"EUR\",\"appName\":\"X\"}")
                .andExpect(status().isBadRequest());
        send(put("/api/installation-setup/store-info"), "{\"appName\":\"Too Early\"}")
                .andExpect(status().isBadRequest());

        // Currency and app name are trimmed, and the currency is upper-cased, before they are
        // stored.
        send(post("/api/installation-setup/complete"),
                "{\"baseCurrency\":\" usd \",\"appName\":\" Rami Shop \",\"phone\":\"0999\",\"address\":\"Damascus\"}")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.completed").value(true))
                .andExpect(jsonPath("$.baseCurrency").value("USD"))
                .andExpect(jsonPath("$.appName").value("Rami Shop"));
        // client-config is read without credentials and already carries the new name.
        mvc.perform(get("/api/license/client-config")).andExpect(jsonPath("$.appName").value("Rami Shop"));
        // Completion works only once: a second call is refused even with the same currency.
        send(post("/api/installation-setup/complete"), "{\"baseCurrency\":\"USD\",\"appName\":\"Again\"}")
                .andExpect(status().isBadRequest());

        // A blank app name is refused.
        send(put("/api/installation-setup/store-info"), "{\"appName\":\"  \",\"phone\":\"1\"}")
                .andExpect(status().isBadRequest());
        send(put("/api/installation-setup/store-info"),
                "{\"appName\":\"Rami Store\",\"phone\":\"0933\",\"address\":\"Homs\",\"phone2\":\"0944\",\"taxNumber\":\"TX-9\"}")
                .andExpect(status().isOk());
        // A cashier can read the setup, including the extra store fields just saved.
        mvc.perform(get("/api/installation-setup").with(httpBasic("user", "user")))
                .andExpect(jsonPath("$.appName").value("Rami Store"))
                .andExpect(jsonPath("$.address").value("Homs"))
                .andExpect(jsonPath("$.taxNumber").value("TX-9"));
        // The store-info edit reaches client-config as well.
        mvc.perform(get("/api/license/client-config")).andExpect(jsonPath("$.appName").value("Rami Store"));

        // A cashier cannot complete setup.
        mvc.perform(post("/api/installation-setup/complete").with(httpBasic("user", "user"))
                        .contentType(MediaType.APPLICATION_JSON).content("{\"baseCurrency\":\"USD\"}"))
                .andExpect(status().isForbidden());
    }
}
