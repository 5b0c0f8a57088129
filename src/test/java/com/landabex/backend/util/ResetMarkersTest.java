/*
 * Checks, on a fresh temporary path, that the two markers are independent and single-use. Writing
 * SetupAfterResetMarker twice leaves exactly one successful consume, and it never makes
 * DbResetMarker consumable. DbResetMarker is then checked the same way in reverse.
 */
package com.landabex.backend.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.landabex.backend.IntegrationTestBase;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The reset markers that the next boot reads: written beside the database, consumed once. */
class ResetMarkersTest extends IntegrationTestBase {

    @Test
    void markersAreWrittenBesideTheDatabaseAndConsumedOnce() throws Exception {
        Path db = Files.createTempDirectory("daman-reset").resolve("daman.db");

        SetupAfterResetMarker.write(db);
        SetupAfterResetMarker.write(db);
        assertThat(DbResetMarker.consume(db)).isFalse();
        assertThat(SetupAfterResetMarker.consume(db)).isTrue();
        assertThat(SetupAfterResetMarker.consume(db)).isFalse();

        DbResetMarker.write(db);
        assertThat(SetupAfterResetMarker.consume(db)).isFalse();
        assertThat(DbResetMarker.consume(db)).isTrue();
        assertThat(DbResetMarker.consume(db)).isFalse();
    }
}
