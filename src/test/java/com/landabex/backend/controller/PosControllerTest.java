/*
 * Tests for the two endpoints a POS terminal uses while connecting. The handshake is called
 * without credentials and must report reachability, the enabled terminal kinds and a minimum app
 * version. The server-info call needs master credentials and must return a numeric port and a list
 * of addresses.
 */
package com.landabex.backend.controller;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;

import org.junit.jupiter.api.Test;

/** The two endpoints a POS terminal calls while connecting. */
class PosControllerTest extends IntegrationTestBase {

    @Test
    void handshakeReportsTheEnabledTerminalKindsWithoutSignIn() throws Exception {
        // No httpBasic here, so the handshake has to answer an anonymous request.
        mvc.perform(get("/api/pos/handshake"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.reachable").value(true))
                .andExpect(jsonPath("$.posEnabled").value(true))
                .andExpect(jsonPath("$.mobileEnabled").value(true))
                .andExpect(jsonPath("$.minAppVersion").value("1.0.0"));
    }

    @Test
    void serverInfoListsIpv4AddressesAndThePort() throws Exception {
        // The filter expression must match nothing, so the loopback address is never offered to
        // terminals; the list may still be empty on a host with no other IPv4 address.
        mvc.perform(get("/api/pos/server-info").with(httpBasic("master", "master")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.port").isNumber())
                .andExpect(jsonPath("$.ipAddresses").isArray())
                .andExpect(jsonPath("$.ipAddresses[?(@ == '127.0.0.1')]").isEmpty());
    }
}
