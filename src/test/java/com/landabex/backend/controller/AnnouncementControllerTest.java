/*
 * Tests the announcement endpoints against files kept in the folder of the SQLite database. That
 * folder is found by stripping the jdbc:sqlite: prefix from the datasource URL. The first test
 * writes a cache file, reads hasNew, marks announcements seen, checks the stored setting, then
 * reads hasNew again; the file is deleted in finally. The second test places an image under
 * slug@version in the local image folder and fetches it. It then checks that uncached and
 * malformed slugs both give 404.
 */
package com.landabex.backend.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.entity.AppSetting;
import com.landabex.backend.repository.AppSettingRepository;
import com.landabex.backend.service.AnnouncementSeenService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;

/** Announcements served from the disk cache (no admin server is reachable in tests). */
class AnnouncementControllerTest extends IntegrationTestBase {

    @Value("${spring.datasource.url}")
    String datasourceUrl;

    @Autowired
    AppSettingRepository settings;

    private Path dbDir() {
        // Treats the rest of the URL as a file path and takes its parent folder.
        return Path.of(datasourceUrl.substring("jdbc:sqlite:".length())).getParent();
    }

    @Test
    void markingSeenClearsTheNewFlagUntilSomethingNewerArrives() throws Exception {
        // One day ahead makes this the newest timestamp present; truncating to seconds keeps the
        // text written into the cache identical to newest.toString(), which the test compares with
        // the stored setting later.
        Instant newest = Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
        Path cache = dbDir().resolve("announcements.cache.json");
        // Two entries, one with a fixed past time and one with the future time above; hasNew is
        // expected true because the fresh one is newer than any seen mark.
        Files.writeString(cache, "{\"announcements\":[{\"slug\":\"old\",\"updatedAt\":\"2020-01-01T00:00:00Z\"},"
                + "{\"slug\":\"fresh\",\"updatedAt\":\"" + newest + "\"}]}");
        try {
            mvc.perform(get("/api/announcements").with(httpBasic("master", "master")))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.hasNew").value(true))
                    .andExpect(jsonPath("$.announcements.length()").value(2));
            mvc.perform(post("/api/announcements/seen").with(httpBasic("master", "master")))
                    .andExpect(status().isOk());
            // Marking seen stores the newest updatedAt among the cached entries under the
            // service's key.
            assertThat(settings.findById(AnnouncementSeenService.KEY).map(AppSetting::getValue))
                    .contains(newest.toString());
            // Nothing in the unchanged cache is newer than the stored mark, so hasNew turns false.
            mvc.perform(get("/api/announcements").with(httpBasic("master", "master")))
                    .andExpect(jsonPath("$.hasNew").value(false));
        } finally {
            // Deleted in finally so a leftover cache cannot change what other tests see.
            Files.deleteIfExists(cache);
        }
    }

    @Test
    void imageIsServedFromTheLocalCopyAndMissingOnesAre404() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        Path images = Files.createDirectories(dbDir().resolve("announcement-images"));
        // The file is named slug, "@", then version; the request below passes the slug in the path
        // and the version as v to reach it.
        Files.write(images.resolve("cached-notice@v7"), png);
        mvc.perform(get("/api/announcements/cached-notice/image").param("v", "v7")
                        .with(httpBasic("master", "master")))
                .andExpect(status().isOk())
                .andExpect(content().contentType(MediaType.IMAGE_PNG))
                .andExpect(header().string("Cache-Control", org.hamcrest.Matchers.containsString("immutable")))
                .andExpect(content().bytes(png));
        // Not cached and no server to fetch it from; an invalid slug never reaches the network.
        mvc.perform(get("/api/announcements/never-cached/image").with(httpBasic("master", "master")))
                .andExpect(status().isNotFound());
        // Upper case and the underscore make the slug invalid, and the answer is the same 404 as
        // for an absent image.
        mvc.perform(get("/api/announcements/Bad_Slug/image").with(httpBasic("master", "master")))
                .andExpect(status().isNotFound());
    }
}
