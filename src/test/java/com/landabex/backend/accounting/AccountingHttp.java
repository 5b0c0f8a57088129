package com.landabex.backend.accounting;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.jayway.jsonpath.JsonPath;

import jakarta.servlet.ServletException;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.AbstractMockHttpServletRequestBuilder;

/** Small HTTP helpers shared by the accounting tests: calls as admin, reads JSON, checks balance. */
public final class AccountingHttp {

    private AccountingHttp() {}

    /** Performs the request as the seeded admin, expects {@code status}, returns the body. */
    public static String call(MockMvc mvc, AbstractMockHttpServletRequestBuilder<?> req, int status) throws Exception {
        var res = mvc.perform(req.with(httpBasic("master", "master"))).andReturn().getResponse();
        assertThat(res.getStatus()).as(res.getContentAsString()).isEqualTo(status);
        return res.getContentAsString();
    }

    public static String postJson(MockMvc mvc, String url, String json, int status) throws Exception {
        return call(mvc, post(url).contentType(MediaType.APPLICATION_JSON).content(json), status);
    }

    public static String get200(MockMvc mvc, String url) throws Exception {
        return call(mvc, get(url), 200);
    }

    public static <T> T read(String json, String path) {
        return JsonPath.read(json, path);
    }

    /** A number at {@code path}; for a filter path, the first match. */
    public static BigDecimal dec(String json, String path) {
        Object v = JsonPath.read(json, path);
        if (v instanceof List<?> list) {
            assertThat(list).as(path).isNotEmpty();
            v = list.get(0);
        }
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    /**
     * The service refuses with an IllegalStateException / IllegalArgumentException. No global
     * handler maps those yet, so MockMvc rethrows them; once one does, a 4xx is expected.
     */
    public static void assertRefused(MockMvc mvc, AbstractMockHttpServletRequestBuilder<?> req) throws Exception {
        try {
            int status = mvc.perform(req.with(httpBasic("master", "master"))).andReturn().getResponse().getStatus();
            assertThat(status).isBetween(400, 499);
        } catch (ServletException e) {
            assertThat(e.getCause()).isInstanceOfAny(IllegalStateException.class, IllegalArgumentException.class);
        }
    }

    /**
     * Replaces the roster: every shareholder on record is made inactive at 0%, then the given
     * names are added as active partners with the given percentages. Returns their new ids.
     */
    public static List<Long> setRoster(MockMvc mvc, List<String> names, List<Integer> percentages) throws Exception {
        StringBuilder body = new StringBuilder("[");
        List<Map<String, Object>> existing = JsonPath.read(get200(mvc, "/api/accounting/shareholders"), "$");
        for (Map<String, Object> sh : existing) {
            body.append("{\"id\":").append(sh.get("id")).append(",\"name\":\"").append(sh.get("name"))
                    .append("\",\"ownershipPercentage\":0,\"active\":false},");
        }
        for (int i = 0; i < names.size(); i++) {
            body.append("{\"name\":\"").append(names.get(i)).append("\",\"ownershipPercentage\":")
                    .append(percentages.get(i)).append(",\"active\":true}").append(i + 1 < names.size() ? "," : "");
        }
        String saved = call(mvc, org.springframework.test.web.servlet.request.MockMvcRequestBuilders
                .put("/api/accounting/shareholders").contentType(MediaType.APPLICATION_JSON)
                .content(body.append("]").toString()), 200);
        List<Integer> all = JsonPath.read(saved, "$[*].id");
        return all.subList(all.size() - names.size(), all.size()).stream().map(Integer::longValue).toList();
    }

    /** Every journal entry in the JSON list at {@code path} has debits equal to credits. */
    public static void assertEntriesBalanced(String json, String path) {
        List<Map<String, Object>> entries = JsonPath.read(json, path);
        assertThat(entries).isNotEmpty();
        for (Map<String, Object> e : entries) {
            BigDecimal dr = BigDecimal.ZERO;
            BigDecimal cr = BigDecimal.ZERO;
            for (Map<String, Object> l : (List<Map<String, Object>>) e.get("lines")) {
                if (l.get("debitAmount") != null) dr = dr.add(new BigDecimal(l.get("debitAmount").toString()));
                if (l.get("creditAmount") != null) cr = cr.add(new BigDecimal(l.get("creditAmount").toString()));
            }
            assertThat(dr).as("entry %s", e.get("id")).isEqualByComparingTo(cr);
        }
    }
}
