/*
 * Exercises the terminal filter in two ways. End to end through MockMvc, a percent-encoded
 * terminal name sent with a sale ends up decoded in the sales table, and the thread-local
 * TerminalContext is empty afterwards. Directly on a TerminalContextFilter built with mocked
 * PackagedClientFeatures, each request's terminal kind is checked against its feature flag. A
 * MockFilterChain records the request only when the filter passes it on, so a null getRequest
 * means the request was stopped.
 */
package com.landabex.backend.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.entity.Product;
import com.landabex.backend.repository.ProductRepository;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import tools.jackson.databind.ObjectMapper;

/** The X-Daman-Terminal headers: the name is stored on what the request writes; a disabled kind is refused. */
class TerminalContextFilterTest extends IntegrationTestBase {

    @Autowired ProductRepository products;
    @Autowired JdbcTemplate jdbc;

    @Test
    void percentEncodedTerminalNameIsRecordedOnTheSale() throws Exception {
        // Ten units in stock let the one-unit sale below be created; the random name keeps the
        // product apart from other data.
        Product p = new Product();
        p.setName("terminal-test " + UUID.randomUUID());
        p.setCostPrice(BigDecimal.ONE);
        p.setQuantityInStock(BigDecimal.TEN);
        Long productId = products.save(p).getId();

        // The percent encoding header tells the filter to URL-decode the name, so %C3%A9 becomes é
        // and %20 a space.
        String body = mvc.perform(post("/api/sales").with(httpBasic("master", "master"))
                        .header("X-Daman-Terminal", "Caf%C3%A9%20Till")
                        .header("X-Daman-Terminal-Encoding", "percent")
                        .header("X-Daman-Terminal-Kind", "mobile")
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"items\":[{\"productId\":" + productId + ",\"quantity\":1,\"unitPrice\":2}]}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        // Reads the new sale's id from the 201 response body.
        long saleId = new ObjectMapper().readTree(body).get("id").asLong();

        // Queries the column directly, without going through the entity, to confirm the decoded
        // name was stored on the row.
        assertThat(jdbc.queryForObject("SELECT terminal_name FROM sales WHERE id = ?", String.class, saleId))
                .isEqualTo("Café Till");
        // Null here shows the filter clears the thread-local once the request ends, so the name
        // does not carry over to later work on the same thread.
        assertThat(TerminalContext.get()).isNull();
    }

    @Test
    void terminalOfADisabledKindIsRefusedAndUntaggedRequestsPass() throws Exception {
        PackagedClientFeatures features = mock(PackagedClientFeatures.class);
        // Mobile terminals are switched off and PC terminals on.
        when(features.isMobilePosEnabled()).thenReturn(false);
        when(features.isPosTerminalsEnabled()).thenReturn(true);
        TerminalContextFilter filter = new TerminalContextFilter(features);

        MockHttpServletRequest mobile = new MockHttpServletRequest("GET", "/api/products");
        mobile.addHeader("X-Daman-Terminal", "Phone 1");
        // Refusal with the mobile message shows that the capitalised kind is recognised as the
        // mobile kind.
        mobile.addHeader("X-Daman-Terminal-Kind", "Mobile");
        MockHttpServletResponse refused = new MockHttpServletResponse();
        MockFilterChain notReached = new MockFilterChain();
        filter.doFilter(mobile, refused, notReached);
        assertThat(refused.getStatus()).isEqualTo(403);
        assertThat(refused.getContentAsString()).contains("Mobile POS is not enabled");
        assertThat(notReached.getRequest()).isNull();

        // With no kind header the request is governed by isPosTerminalsEnabled: it passes here and
        // is refused once that flag turns false.
        MockHttpServletRequest pc = new MockHttpServletRequest("GET", "/api/products");
        pc.addHeader("X-Daman-Terminal", "PC 2");
        MockFilterChain passed = new MockFilterChain();
        filter.doFilter(pc, new MockHttpServletResponse(), passed);
        assertThat(passed.getRequest()).isNotNull();

        // Restubbing after construction takes effect, so the filter reads the flags on each
        // request rather than once at construction.
        when(features.isPosTerminalsEnabled()).thenReturn(false);
        MockHttpServletResponse pcRefused = new MockHttpServletResponse();
        filter.doFilter(pc, pcRefused, new MockFilterChain());
        assertThat(pcRefused.getStatus()).isEqualTo(403);

        MockFilterChain untagged = new MockFilterChain();
        // A request without the terminal header passes even though both kinds are now disabled.
        filter.doFilter(new MockHttpServletRequest("GET", "/api/products"), new MockHttpServletResponse(), untagged);
        assertThat(untagged.getRequest()).isNotNull();
    }
}
