package com.landabex.backend.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Sentinel file next to the live DB signalling that the setup wizard
 * should be shown after a database reset.
 *
 * <p>The file is empty (zero bytes); the path alone is the signal.
 * A missing marker means "no reset is pending setup".
 */
public final class SetupAfterResetMarker {

    private static final String MARKER_FILENAME = ".setup-after-reset";

    private SetupAfterResetMarker() {}

    /**
     * Persist the marker file alongside the live DB. Idempotent.
     */
    public static void write(Path liveDbFile) throws IOException {
        Path marker = markerPath(liveDbFile);
        if (!Files.exists(marker)) {
            Files.createFile(marker);
        }
    }

    /**
     * Delete the marker and report whether it existed.
     */
    public static boolean consume(Path liveDbFile) {
        try {
            return Files.deleteIfExists(markerPath(liveDbFile));
        } catch (IOException e) {
            // If we can't delete the marker, report it as absent.
            return false;
        }
    }

    private static Path markerPath(Path liveDbFile) {
        return liveDbFile.resolveSibling(MARKER_FILENAME);
    }
}
