/*
 * Checks the order in which /api/feature-catalog picks its answer while offline: the bundled copy
 * when no cache exists, the cache file served as is when present, and the bundled copy again when
 * the cache does not parse. The cache path is derived from the SQLite datasource URL, so the test
 * touches the same file the application reads.
 */
package com.landabex.backend.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

/** With no admin server reachable the catalogue comes from the cache beside the database, else the bundled copy. */
class FeatureCatalogControllerTest extends IntegrationTestBase {

    @Value("${spring.datasource.url}")
    String datasourceUrl;

    @Test
    void offlineCatalogueFallsBackToCacheThenBundledCopy() throws Exception {
        // Strips the jdbc:sqlite: prefix to get the database file path; the cache sits beside it.
        Path cache = Path.of(datasourceUrl.substring("jdbc:sqlite:".length()))
                .resolveSibling("feature-catalog.cache.json");
        // Removing any cache first makes the first request fall through to the bundled copy.
        Files.deleteIfExists(cache);
        String bundled;
        try (InputStream in = getClass().getResourceAsStream("/feature-catalog-bundled.json")) {
            bundled = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        mvc.perform(get("/api/feature-catalog"))
                .andExpect(status().isOk())
                .andExpect(content().json(bundled));

        String cached = "{\"currency\":\"EUR\",\"features\":[{\"key\":\"barcode\",\"price\":2}]}";
        Files.writeString(cache, cached);
        try {
            // string() rather than json(), because the cache must come back byte for byte.
            mvc.perform(get("/api/feature-catalog")).andExpect(content().string(cached));
            // An unreadable cache is ignored rather than served.
            Files.writeString(cache, "<html>gateway error</html>");
            mvc.perform(get("/api/feature-catalog")).andExpect(content().json(bundled));
        } finally {
            // Deleting in finally keeps a left-over cache from changing what other test classes
            // are served.
            Files.deleteIfExists(cache);
        }
    }
}
