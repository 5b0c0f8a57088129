/*
 * Checks the locked licence state: status and client-config answer without login, activation is
 * refused with a message that names the reason, and trial registration and renewal report their
 * failure in a 200 body with an error code. Only activation is sent with master credentials.
 */
package com.landabex.backend.controller;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** The licence stays locked here: no public key ships, and no vendor server answers at the admin URL. */
class LicenseControllerTest extends IntegrationTestBase {

    @Test
    void lockedInstallationRefusesActivationWithItsReason() throws Exception {
        // The lock reason and a machine id are reported even while unlicensed.
        mvc.perform(get("/api/license/status"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.licensed").value(false))
                .andExpect(jsonPath("$.lockReason").value("NO_PUBLIC_KEY"))
                .andExpect(jsonPath("$.machineId").isNotEmpty());
        // client-config still answers with a features map while locked.
        mvc.perform(get("/api/license/client-config"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.features").isMap());

        // A well-formed key is refused because licensing is not set up.
        mvc.perform(post("/api/license/activate").with(httpBasic("master", "master"))
                        .contentType(MediaType.APPLICATION_JSON).content("{\"licenseKey\":\"AAAA.BBBB\"}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("Licensing not configured"));
        // A blank key gets its own message, so the blank check runs before the configuration
        // check.
        mvc.perform(post("/api/license/activate").with(httpBasic("master", "master"))
                        .contentType(MediaType.APPLICATION_JSON).content("{\"licenseKey\":\"  \"}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("License key is required"));
        // Neither attempt changed the licence state.
        mvc.perform(get("/api/license/status")).andExpect(jsonPath("$.licensed").value(false));
    }

    /**
     * Both calls answer 200; the outcome is read from success, renewed and errorCode.
     */
    @Test
    void trialAndRenewalFailuresComeBackAsDataNotErrors() throws Exception {
        // Nothing listens at the admin URL: the trial is unreachable (retryable), and the renewal
        // check stops before the network because there is no licence on disk.
        mvc.perform(post("/api/license/trial/register")
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"shopName\":\"Trial shop\",\"hasTables\":true,\"tableCount\":4,\"restoreOnly\":false}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.errorCode").value("unreachable"))
                .andExpect(jsonPath("$.retryable").value(true));
        mvc.perform(post("/api/license/renewal/check"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.renewed").value(false))
                .andExpect(jsonPath("$.errorCode").value("no_local_license"));
    }
}
