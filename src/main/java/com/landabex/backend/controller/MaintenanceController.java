package com.landabex.backend.controller;

import com.landabex.backend.service.EffectiveRateService;
import com.landabex.backend.util.DbResetMarker;
import com.landabex.backend.util.SetupAfterResetMarker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Administrator-only controller for database maintenance operations.
 * <p>
 * Security notes:
 * <ul>
 *   <li>All endpoints require {@code ROLE_ADMIN}.</li>
 *   <li>exportDatabase uses SQLite {@code VACUUM INTO} to produce a
 *       crash-consistent backup safe to capture from a live database.</li>
 *   <li>The raw snapshot file is deleted in a finally block regardless of
 *       success or failure; the zip is deleted once its download stream is closed.</li>
 *   <li>No SQL values are interpolated from request parameters — the backup
 *       path is derived entirely from an internal temp file.</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/admin/database")
@RequiredArgsConstructor
@Slf4j
public class MaintenanceController {

    private final DataSource dataSource;
    private final EffectiveRateService effectiveRateService;

    /** Client code from configuration; used in download filenames. */
    @Value("${daman.client-code:daman}")
    private String clientCode;

    /**
     * JDBC datasource URL (e.g. {@code jdbc:sqlite:/path/to/daman_db.sqlite}).
     * Restore and reset use this to locate the live DB file; for non-SQLite
     * backends they refuse with an error.
     */
    @Value("${spring.datasource.url:}")
    private String datasourceUrl;

    /** Backend log file path (blank = no log file configured). */
    @Value("${logging.file.name:}")
    private String logFilePath;

    /**
     * Exports the current backend log.
     *
     * @return backend log as a plain text download
     */
    @GetMapping("/export-log")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Resource> exportLog() {
        if (logFilePath == null || logFilePath.isBlank()) {
            return ResponseEntity.notFound().build();
        }

        Path logFile = Path.of(logFilePath);
        if (!Files.exists(logFile)) {
            return ResponseEntity.notFound().build();
        }

        String timestamp = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        String filename = "daman_" + clientCode + "_backend_" + timestamp + ".log";

        FileSystemResource resource = new FileSystemResource(logFile);
        try {
            return ResponseEntity.ok()
                    .contentType(MediaType.TEXT_PLAIN)
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            "attachment; filename=\"" + filename + "\"")
                    .contentLength(resource.contentLength())
                    .body(resource);
        } catch (IOException e) {
            return ResponseEntity.internalServerError().build();
        }
    }

    /**
     * Exports the current database as a ZIP file containing a single file:
     * {@code daman_db.sqlite} — a consistent crash-safe snapshot produced via
     * SQLite {@code VACUUM INTO}.
     * <p>
     * The outer filename includes the client code and local timestamp so multiple
     * clients' backups are never confused.
     *
     * @return ZIP archive as a binary stream
     * @throws Exception if the temporary file cannot be created or zipped
     */
    @GetMapping("/export")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Resource> exportDatabase() throws Exception {

        // Step 1: Create a temp file path for the raw VACUUM INTO output
        Path backupDb = Files.createTempFile("daman-backup-db-", ".sqlite");
        // VACUUM INTO requires the target file to not already exist
        Files.deleteIfExists(backupDb);

        // Step 2: Use SQLite VACUUM INTO to produce a consistent snapshot.
        // The backupDb path is fully internal (no user input); single quotes in it
        // are doubled so it stays a valid SQL string literal.
        String backupPath = backupDb.toAbsolutePath().toString().replace("\\", "/").replace("'", "''");
        try (Connection conn = dataSource.getConnection();
             Statement st = conn.createStatement()) {
            st.execute("VACUUM INTO '" + backupPath + "'");
        }

        // Step 3: Build timestamped filename
        String timestamp = LocalDateTime.now()
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        String filename = "daman_" + clientCode + "_" + timestamp + ".zip";

        // Step 4: Stream the backup SQLite file into a ZIP
        Path zipFile = Files.createTempFile("daman-backup-", ".zip");
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipFile))) {
            zos.putNextEntry(new ZipEntry("daman_db.sqlite"));
            Files.copy(backupDb, zos);
            zos.closeEntry();
        } finally {
            // Always clean up the raw backup file
            Files.deleteIfExists(backupDb);
        }

        long zipSize = Files.size(zipFile);
        InputStreamResource resource = new InputStreamResource(
                Files.newInputStream(zipFile, StandardOpenOption.DELETE_ON_CLOSE));
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/zip"))
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        "attachment; filename=\"" + filename + "\"")
                .contentLength(zipSize)
                .body(resource);
    }

    /**
     * Persists the operator-entered effective exchange rate.
     *
     * @param rate exchange rate entered by the operator; must be positive
     * @return 200 OK on success, 400 for a missing or non-positive rate
     */
    @PostMapping("/effective-rate")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Void> saveEffectiveRate(@RequestParam("rate") java.math.BigDecimal rate) {
        if (rate == null || rate.compareTo(java.math.BigDecimal.ZERO) <= 0) {
            return ResponseEntity.badRequest().build();
        }
        effectiveRateService.saveRate(rate);
        return ResponseEntity.ok().build();
    }

    /**
     * Replaces the live database with a backup zip uploaded by the operator, then
     * restarts the application.
     * <p>
     * Strategy (SQLite only):
     * <ol>
     *   <li>Extract daman_db.sqlite from the uploaded zip to a temp file.</li>
     *   <li>Close the connection pool to release the file lock.</li>
     *   <li>Copy the backup file over the live database.</li>
     *   <li>A non-daemon thread calls {@link System#exit(int)} after 600 ms, giving the HTTP
     *       response time to reach the client before the process exits.</li>
     * </ol>
     * For non-SQLite datasources the file-copy approach does not apply; the endpoint
     * returns 500 with an error message.
     */
    @PostMapping("/restore")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Map<String, String>> restoreDatabase(
            @RequestParam("file") MultipartFile file) throws Exception {

        if (file.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("error", "No file uploaded"));
        }

        Path tempSqlite = Files.createTempFile("daman-restore-", ".sqlite");
        try {
            // Step 1 — extract daman_db.sqlite entry from the uploaded zip
            boolean found = false;
            try (ZipInputStream zis = new ZipInputStream(file.getInputStream())) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    if ("daman_db.sqlite".equals(entry.getName())) {
                        Files.copy(zis, tempSqlite, StandardCopyOption.REPLACE_EXISTING);
                        found = true;
                        break;
                    }
                    zis.closeEntry();
                }
            }
            if (!found) {
                return ResponseEntity.badRequest().body(
                        Map.of("error", "The zip does not contain daman_db.sqlite — upload a backup exported by this app"));
            }

            // Step 2 — resolve the live database file from the JDBC URL (SQLite only)
            Path liveDb = resolveLiveDbPath();
            if (liveDb == null) {
                return ResponseEntity.internalServerError().body(Map.of("error",
                        "Cannot determine database file path — restore is only supported for the desktop (SQLite) profile"));
            }

            // Step 3 — close the HikariCP pool to release the file lock
            log.info("Restore: closing connection pool to release SQLite file lock");
            if (dataSource instanceof com.zaxxer.hikari.HikariDataSource hikari) {
                hikari.close();
            }

            // Step 4 — replace the live DB file with the extracted backup
            Files.copy(tempSqlite, liveDb, StandardCopyOption.REPLACE_EXISTING);
            // Remove any WAL/SHM side-files that would shadow the restored data
            Files.deleteIfExists(Path.of(liveDb + "-wal"));
            Files.deleteIfExists(Path.of(liveDb + "-shm"));
            log.info("Restore: copied backup to {}", liveDb);

            // Step 5 — exit the JVM so the application restarts.
            // The 600 ms delay lets this HTTP response flush before exit() is called.
            Thread exitThread = new Thread(() -> {
                try { Thread.sleep(600); } catch (InterruptedException ignored) {}
                log.info("Restore: restarting application");
                System.exit(0);
            }, "restore-restart");
            exitThread.setDaemon(false);
            exitThread.start();

            return ResponseEntity.ok(Map.of("message", "Database restored. The app is restarting…"));

        } finally {
            Files.deleteIfExists(tempSqlite);
        }
    }

    /**
     * Deletes the live SQLite database, then restarts the app.
     * <p>
     * Steps:
     * <ol>
     *   <li>Resolve the live database file (SQLite only).</li>
     *   <li>Write the reset markers next to it.</li>
     *   <li>Close the connection pool to release the file lock.</li>
     *   <li>Delete the {@code .sqlite} file plus any WAL/SHM side-files.</li>
     *   <li>Spawn a non-daemon thread that waits 600 ms then calls {@link System#exit(int)},
     *       giving this HTTP response time to reach the client before the process exits.</li>
     * </ol>
     */
    @PostMapping("/reset")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Map<String, String>> resetDatabase(
            @RequestParam(value = "skipDemoReseed", defaultValue = "false") boolean skipDemoReseed)
            throws Exception {

        Path liveDb = resolveLiveDbPath();
        if (liveDb == null) {
            return ResponseEntity.internalServerError().body(Map.of("error",
                    "Cannot determine database file path — reset is only supported for the desktop (SQLite) profile"));
        }

        // Write the installation-setup reset marker BEFORE exit(0) so the next
        // startup knows the installation setup has to be done again.
        SetupAfterResetMarker.write(liveDb);
        // skipDemoReseed=true additionally marks that no demo data should be
        // seeded into the fresh database.
        if (skipDemoReseed) {
            DbResetMarker.write(liveDb);
        }

        // Close the HikariCP pool so Windows does not hold the file lock open
        log.info("Reset: closing connection pool to release SQLite file lock");
        if (dataSource instanceof com.zaxxer.hikari.HikariDataSource hikari) {
            hikari.close();
        }

        // Delete the database file and any WAL/SHM side-files.
        Files.deleteIfExists(liveDb);
        Files.deleteIfExists(Path.of(liveDb + "-wal"));
        Files.deleteIfExists(Path.of(liveDb + "-shm"));
        log.info("Reset: deleted {} (skipDemoReseed={})", liveDb, skipDemoReseed);

        // Exit the JVM — the 600 ms delay lets this HTTP response reach the client.
        Thread exitThread = new Thread(() -> {
            try { Thread.sleep(600); } catch (InterruptedException ignored) {}
            log.info("Reset: restarting application");
            System.exit(0);
        }, "reset-restart");
        exitThread.setDaemon(false);
        exitThread.start();

        return ResponseEntity.ok(Map.of("message", "Database reset. The app is restarting…"));
    }

    /**
     * Parses the SQLite file path out of the JDBC URL
     * {@code jdbc:sqlite:/path/to/daman_db.sqlite}.
     * Returns {@code null} if the datasource is not SQLite.
     */
    private Path resolveLiveDbPath() {
        if (datasourceUrl != null && datasourceUrl.startsWith("jdbc:sqlite:")) {
            String path = datasourceUrl.substring("jdbc:sqlite:".length());
            return Path.of(path);
        }
        return null;
    }
}
