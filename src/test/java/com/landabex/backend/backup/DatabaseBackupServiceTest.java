/*
 * Drives the local backup job through the backup-settings HTTP endpoint. Each PUT of a directory
 * runs the backup check at once, so files in that directory can be inspected right after the call.
 * setDirectory is the shared entry point for both tests, and the AfterEach hook puts the setting
 * back to null afterwards. One test checks that a fresh zip holds the SQLite database. The other
 * checks which older files rotation deletes, and that an existing file for today is left
 * untouched.
 */
package com.landabex.backend.backup;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** Local backups through the backup-settings endpoint, which runs the backup check at once. */
class DatabaseBackupServiceTest extends IntegrationTestBase {

    /**
     * Sends a JSON literal null when dir is null, otherwise the quoted path. It also requires the
     * response to carry no backupCheckNote, so any note from the backup check fails the call.
     */
    private void setDirectory(String dir) throws Exception {
        mvc.perform(put("/api/backup-settings").with(httpBasic("master", "master"))
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"backupDirectory\":" + (dir == null ? "null" : "\"" + dir + "\"") + "}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.backupCheckNote").doesNotExist());
    }

    @AfterEach
    void backToDefaultDirectory() throws Exception {
        // Runs after every test so the temporary folder a test chose does not stay configured once
        // it ends.
        setDirectory(null);
    }

    @Test
    void choosingAFolderTakesTodaysBackupThereAsAZippedDatabase() throws Exception {
        Path dir = Files.createTempDirectory("daman-backups");
        setDirectory(dir.toString());

        // The expected name is the backup prefix, today's local date in ISO form, then .zip.
        Path backup = dir.resolve("daman_db_daman_" + LocalDate.now() + ".zip");
        assertThat(backup).exists();
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(backup))) {
            ZipEntry entry = zis.getNextEntry();
            assertThat(entry.getName()).isEqualTo("daman_db.sqlite");
            // A SQLite database file starts with the 15-byte header text "SQLite format 3", so
            // this proves the entry is a real database and not a placeholder.
            assertThat(new String(zis.readNBytes(15))).isEqualTo("SQLite format 3");
        }
        // The settings read back must show the chosen folder, usingDefault false, and the file
        // just written as the last backup.
        mvc.perform(get("/api/backup-settings").with(httpBasic("master", "master")))
                .andExpect(jsonPath("$.backupDirectory").value(dir.toString()))
                .andExpect(jsonPath("$.usingDefault").value(false))
                .andExpect(jsonPath("$.lastBackupFileName").value(backup.getFileName().toString()));
    }

    @Test
    void oldOwnBackupsAreRotatedOutAndTodaysIsNotTakenTwice() throws Exception {
        Path dir = Files.createTempDirectory("daman-backups");
        LocalDate today = LocalDate.now();
        // Both this zip and the plain .sqlite file below use the job's own naming and are dated
        // well back, so rotation is expected to delete them.
        Path old = Files.writeString(dir.resolve("daman_db_daman_" + today.minusDays(20) + ".zip"), "x");
        Path oldPlain = Files.writeString(dir.resolve("daman_db_" + today.minusDays(15) + ".sqlite"), "x");
        // A two-day-old backup and a file outside the job's naming, even at 30 days, must survive
        // rotation.
        Path recent = Files.writeString(dir.resolve("daman_db_daman_" + today.minusDays(2) + ".zip"), "x");
        Path foreign = Files.writeString(dir.resolve("notes_" + today.minusDays(30) + ".zip"), "x");

        setDirectory(dir.toString());
        assertThat(old).doesNotExist();
        assertThat(oldPlain).doesNotExist();
        assertThat(recent).exists();
        assertThat(foreign).exists();

        Path todays = dir.resolve("daman_db_daman_" + today + ".zip");
        // Today's file already exists with different content, so after the second PUT the
        // unchanged text shows the job skips it rather than overwriting it.
        Files.writeString(todays, "already there");
        setDirectory(dir.toString());
        assertThat(Files.readString(todays)).isEqualTo("already there");
    }
}
