package com.landabex.backend.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Sentinel file next to the live DB signalling that a database reset just
 * happened, so the next boot must not reseed the demo data.
 *
 * <p>The file is empty (zero bytes); the path alone is the signal.
 * A missing marker means "no reset just happened".
 */
public final class DbResetMarker {

    private static final String MARKER_FILENAME = ".skip-demo-reseed";

    private DbResetMarker() {}

    /**
     * Persist the marker file alongside the live DB. Idempotent — calling
     * twice in a row (without a consume in between) is a no-op for the
     * second call.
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
