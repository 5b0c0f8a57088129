/*
 * Checks through MockMvc that the health endpoint answers 200 with a JSON status of UP. The
 * request carries no basic credentials and no mock user, so a pass shows the endpoint is reachable
 * without signing in.
 */
package com.landabex.backend;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

class HealthControllerTest extends IntegrationTestBase {

    @Test
    void healthAnswersUpWithoutSignIn() throws Exception {
        mvc.perform(get("/api/health"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("UP"));
    }
}
