/*
 * Unzips the exported archive and queries it over SQLite JDBC to prove it holds a working copy,
 * saves and refuses an effective exchange rate while keeping the earlier stored value, feeds
 * restore uploads that must be rejected, and downloads the log. Every admin call is made as
 * master, and the export is also tried as a cashier.
 */
package com.landabex.backend.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.entity.AppSetting;
import com.landabex.backend.repository.AppSettingRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.Optional;
import java.util.zip.ZipOutputStream;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

/** Export, effective rate and the refusals of restore; a real restore or reset would end the JVM. */
class MaintenanceControllerTest extends IntegrationTestBase {

    @Test
    void exportIsAZipOfAReadableCopyOfTheLiveDatabase() throws Exception {
        // The file name must carry an 8-digit and a 6-digit group and end in .zip.
        byte[] zip = mvc.perform(get("/api/admin/database/export").with(httpBasic("master", "master")))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", Matchers.matchesPattern(
                        "attachment; filename=\"daman_daman_\\d{8}_\\d{6}\\.zip\"")))
                .andReturn().getResponse().getContentAsByteArray();

        Path copy = Files.createTempFile("export-", ".sqlite");
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // The first entry must have exactly the name restore later looks for.
            assertThat(zis.getNextEntry().getName()).isEqualTo("daman_db.sqlite");
            Files.write(copy, zis.readAllBytes());
        }
        // Opening the copy with the SQLite driver and finding the master user shows the export is
        // a database that can be queried.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + copy);
             ResultSet rs = c.createStatement().executeQuery("select count(*) from users where username = 'master'")) {
            assertThat(rs.getInt(1)).isEqualTo(1);
        }
        // Export is admin-only.
        mvc.perform(get("/api/admin/database/export").with(httpBasic("user", "user")))
                .andExpect(status().isForbidden());
    }

    /**
     * Used only to snapshot and put back the effective_rate row.
     */
    @Autowired AppSettingRepository appSettings;

    @Test
    void effectiveRateIsSavedAndNonPositiveRefused() throws Exception {
        // Snapshot before the change; if the row did not exist it is deleted afterwards rather
        // than left behind.
        Optional<AppSetting> before = appSettings.findById("effective_rate");
        try {
            saveAndRefuseRate();
        } finally {
            // other test classes convert with the effective rate
            before.ifPresentOrElse(appSettings::save, () -> appSettings.deleteById("effective_rate"));
        }
    }

    private void saveAndRefuseRate() throws Exception {
        // The saved rate is reported back with source SETTING.
        mvc.perform(post("/api/admin/database/effective-rate").param("rate", "15250")
                        .with(httpBasic("master", "master")))
                .andExpect(status().isOk());
        mvc.perform(get("/api/exchange-rate-settings").with(httpBasic("master", "master")))
                .andExpect(jsonPath("$.rate").value(15250)).andExpect(jsonPath("$.source").value("SETTING"));
        // A negative rate is refused and the saved 15250 stays.
        mvc.perform(post("/api/admin/database/effective-rate").param("rate", "-3")
                        .with(httpBasic("master", "master")))
                .andExpect(status().isBadRequest());
        mvc.perform(get("/api/exchange-rate-settings").with(httpBasic("master", "master")))
                .andExpect(jsonPath("$.rate").value(15250));
    }

    @Test
    void restoreRefusesWhatIsNotAnExportedBackupAndKeepsServing() throws Exception {
        ByteArrayOutputStream wrongZip = new ByteArrayOutputStream();
        // A zip whose single entry holds the SQLite header text under the wrong name, so only the
        // entry name is at fault.
        try (ZipOutputStream zos = new ZipOutputStream(wrongZip)) {
            zos.putNextEntry(new ZipEntry("other.sqlite"));
            zos.write("SQLite format 3".getBytes());
        }
        // Plain text and the wrongly named zip both get a 400 whose error names the expected
        // entry.
        byte[][] uploads = {"just some text".getBytes(), wrongZip.toByteArray()};
        for (byte[] upload : uploads) {
            mvc.perform(multipart("/api/admin/database/restore")
                            .file(new MockMultipartFile("file", "backup.zip", "application/zip", upload))
                            .with(httpBasic("master", "master")))
                    .andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.error").value(Matchers.containsString("daman_db.sqlite")));
        }
        // A zero-byte upload is reported as no file at all.
        mvc.perform(multipart("/api/admin/database/restore")
                        .file(new MockMultipartFile("file", "empty.zip", "application/zip", new byte[0]))
                        .with(httpBasic("master", "master")))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("No file uploaded"));
        // An ordinary admin request still succeeds, so the refused restores did not stop the
        // server.
        mvc.perform(get("/api/admin/users").with(httpBasic("master", "master"))).andExpect(status().isOk());
    }

    @Test
    void logExportHandsOutTheLogFile() throws Exception {
        // The log download is named with a _backend_ part and contains the application class name.
        mvc.perform(get("/api/admin/database/export-log").with(httpBasic("master", "master")))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", Matchers.containsString("_backend_")))
                .andExpect(content().string(Matchers.containsString("DamanBackendApplication")));
    }
}
