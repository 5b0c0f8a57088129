/*
 * Exercises the Google Drive backup endpoints while no OAuth client exists: status, connect,
 * backup-now and the OAuth callback. Failures come back as a 409 with a message, a 403 for a
 * cashier, a 200 whose success is false, or a 400 for a bad callback state, and the stored
 * settings must not end up connected.
 */
package com.landabex.backend.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.backup.OAuthStateCodec;
import com.landabex.backend.repository.GoogleDriveBackupSettingsRepository;

import java.security.SecureRandom;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** No Google OAuth client is configured in tests, so only the refusal paths run here. */
class GoogleDriveBackupControllerTest extends IntegrationTestBase {

    @Autowired
    GoogleDriveBackupSettingsRepository repository;

    @Test
    void connectWithoutOAuthClientIsRefusedAndAdminOnly() throws Exception {
        // Status still answers and reports not connected.
        mvc.perform(get("/api/backup/google-drive/status").with(httpBasic("master", "master")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.connected").value(false));
        mvc.perform(post("/api/backup/google-drive/connect").with(httpBasic("master", "master")))
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.message").value(Matchers.containsString("no Google OAuth client")));
        // Connect is admin-only, so a cashier is refused before the missing client matters.
        mvc.perform(post("/api/backup/google-drive/connect").with(httpBasic("user", "user")))
                .andExpect(status().isForbidden());
        // Backup-now reports its failure in the body rather than through the status code.
        mvc.perform(post("/api/backup/google-drive/backup-now").with(httpBasic("master", "master")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.success").value(false));
    }

    @Test
    void callbackWithForgedOrTamperedStateIsRefused() throws Exception {
        // A genuinely minted state; the tamper below keeps everything up to its last dot and swaps
        // only the final segment.
        String genuine = OAuthStateCodec.mint("", new SecureRandom());
        String tampered = genuine.substring(0, genuine.lastIndexOf('.') + 1) + "Zm9yZ2VkLXNpZ25hdHVyZQ";
        // One hand-made state and one tampered state must both be refused with the same message;
        // the callback is called without credentials and the expected answer is 400, not 401.
        for (String state : new String[] {"nonce.1700000000..Zm9yZ2Vk", tampered}) {
            mvc.perform(get("/api/backup/google-drive/callback").param("code", "4/abc").param("state", state))
                    .andExpect(status().isBadRequest())
                    .andExpect(content().string(Matchers.containsString("not started from this Daman installation")));
        }
        // A missing settings row counts as not connected, so the check holds whether or not row 1
        // exists.
        assertThat(repository.findById(1L).map(s -> s.isConnected()).orElse(false)).isFalse();
    }
}
