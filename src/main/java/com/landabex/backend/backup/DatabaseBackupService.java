package com.landabex.backend.backup;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.entity.BackupSettings;
import com.landabex.backend.repository.BackupSettingsRepository;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Daily local database backup for the {@code desktop} profile.
 *
 * <p>A background scheduler periodically checks whether today's backup exists; if not, it takes
 * a SQLite {@code VACUUM INTO} snapshot, stores it as a zip with a single entry
 * {@code daman_db.sqlite}, and deletes backups older than {@code daman.backup.retention-days}.
 * After a scheduled backup is taken it is uploaded to Google Drive when that feature is enabled
 * and connected.
 *
 * <h3>Filename format</h3>
 * {@code daman_db_<clientCode>_<yyyy-MM-dd>.zip}, or {@code daman_db_<yyyy-MM-dd>.zip} when no
 * usable client code is configured. A same-day {@code .sqlite} file with the same stem also counts
 * as today's backup.
 */
@Component
@Profile("desktop")
@Slf4j
public class DatabaseBackupService implements CommandLineRunner {

    private static final DateTimeFormatter FILE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /** Backup files this service owns: {@code daman_db_[<prefix>_]<yyyy-MM-dd>.zip|.sqlite}.
     *  Group 1 is the date. Anything else in the directory is left alone. */
    private static final Pattern BACKUP_FILE_PATTERN =
            Pattern.compile("daman_db_(?:.+_)?(\\d{4}-\\d{2}-\\d{2})\\.(?:zip|sqlite)");

    public enum Outcome {
        /** A backup was taken. */
        TAKEN,
        /** Today's backup already existed; nothing was done. */
        SKIPPED_ALREADY_EXISTS,
        /** The database file itself does not exist yet. */
        SKIPPED_NO_DB_FILE,
        /** The {@code autoBackup} feature is turned off for this client, so no backup is taken.
         *  Distinct from {@link #FAILED}: this is not an error. */
        SKIPPED_DISABLED,
        /** Something went wrong — see {@link BackupCheckResult#message()}. */
        FAILED,
        /** The on-demand check did not finish within its wait and continues in the background. */
        STILL_RUNNING
    }

    /** Result of {@link #runCheckNow()} / {@link #backupIfStale()}. On {@code outcome == FAILED}
     *  carries a human-readable {@code message}; {@code message} is null for the other outcomes
     *  built via {@link #of(Outcome)}. */
    public record BackupCheckResult(Outcome outcome, String message) {
        public static BackupCheckResult of(Outcome outcome) { return new BackupCheckResult(outcome, null); }
        public static BackupCheckResult failed(String message) { return new BackupCheckResult(Outcome.FAILED, message); }
        /** True for {@code TAKEN} (backup made) and {@code SKIPPED_ALREADY_EXISTS} (today's
         *  backup was already made). */
        public boolean isOk() {
            return outcome == Outcome.TAKEN
                    || outcome == Outcome.SKIPPED_ALREADY_EXISTS;
        }
    }

    private final DataSource dataSource;
    private final PackagedClientFeatures clientFeatures;
    private final BackupSettingsRepository backupSettingsRepository;
    private final GoogleDriveBackupService driveBackup;

    /** Sanitised client-code from {@code daman.client-code} used in backup file names, or
     *  {@code null} when absent / not safe to splice into a filename. */
    private final String fileNameClientCode;

    /** e.g. {@code jdbc:sqlite:/path/daman.sqlite} — same URL the datasource uses. */
    @Value("${spring.datasource.url}")
    private String datasourceUrl;

    /** Optional override; blank means "{dbParent}/backups". A backup directory stored in
     *  {@link BackupSettings} takes precedence over this. */
    @Value("${daman.backup.dir:}")
    private String configuredBackupDir;

    /** Days of backups to keep on disk. */
    @Value("${daman.backup.retention-days:14}")
    private int retentionDays;

    /** How often the background check wakes up. */
    @Value("${daman.backup.check-interval-hours:6}")
    private int checkIntervalHours;

    /** Bounded wait for the on-demand {@link #runCheckNow()}. If the check outlasts this window
     *  the call returns {@link Outcome#STILL_RUNNING} without cancelling the running check. */
    @Value("${daman.backup.check-now-timeout-seconds:10}")
    private int checkNowTimeoutSeconds = 10;

    /** Initial delay before the first background check after boot. */
    @Value("${daman.backup.initial-delay-seconds:120}")
    private int initialDelaySeconds = 120;

    /**
     * Single-thread scheduler so the periodic check and on-demand checks run one at a time.
     * Created in {@link #run(String...)} with a daemon thread and stopped in {@link #shutdown()}.
     */
    private volatile ScheduledExecutorService scheduler;

    public DatabaseBackupService(DataSource dataSource,
                                 PackagedClientFeatures clientFeatures,
                                 BackupSettingsRepository backupSettingsRepository,
                                 GoogleDriveBackupService driveBackup,
                                 @Value("${daman.client-code:daman}") String clientCode) {
        this.dataSource = dataSource;
        this.clientFeatures = clientFeatures;
        this.backupSettingsRepository = backupSettingsRepository;
        this.driveBackup = driveBackup;
        this.fileNameClientCode = sanitiseForFileName(clientCode);
    }

    /**
     * Strip characters that aren't safe in a filename. Returns {@code null} when the code is
     * absent, empty after cleaning, or made only of dots, so the caller falls back to a name
     * without the client code.
     */
    static String sanitiseForFileName(String raw) {
        if (raw == null) {
            return null;
        }
        // Drop every character outside the filesystem-safe ASCII set.
        String cleaned = raw.trim().replaceAll("[^A-Za-z0-9._-]", "");
        // Reject names that would resolve as a "."/".." path component.
        if (cleaned.chars().allMatch(c -> c == '.')) {
            return null;
        }
        // Cap the length so a misconfigured value can't produce an overlong file name.
        if (cleaned.length() > 40) {
            cleaned = cleaned.substring(0, 40);
        }
        return cleaned.isEmpty() ? null : cleaned;
    }

    @Override
    public void run(String... args) {
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "daman-db-backup");
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleAtFixedRate(this::scheduledBackupAndUpload,
                initialDelaySeconds,
                checkIntervalHours * 3600L,
                TimeUnit.SECONDS);
        log.info("DatabaseBackupService: backup scheduler STARTED - first check in {}s, then every {}h; each check is gated on the autoBackup entitlement (a client without it logs 'autoBackup DISABLED' on every check and takes no backup)",
                initialDelaySeconds, checkIntervalHours);
    }

    /** Stop the scheduler when the Spring context closes. */
    @PreDestroy
    public void shutdown() {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    /**
     * Backs up only if no backup for today is already on disk. Used by both the scheduled check
     * and {@link #runCheckNow()}. Synchronized so concurrent calls do not overlap.
     */
    private synchronized BackupCheckResult backupIfStale() {
        // Clients without the autoBackup feature take no backup; both the scheduled and the
        // on-demand check pass through here.
        if (!clientFeatures.isAutoBackupEnabled()) {
            log.info("DatabaseBackupService: autoBackup DISABLED for this client - no backup taken by this check");
            return BackupCheckResult.of(Outcome.SKIPPED_DISABLED);
        }
        try {
            Path dbFile = resolveDbFile();
            if (dbFile == null || !Files.exists(dbFile)) {
                log.debug("DatabaseBackupService: no database file yet — skipping");
                return BackupCheckResult.of(Outcome.SKIPPED_NO_DB_FILE);
            }
            Path backupDir = resolveBackupDir(dbFile);
            Files.createDirectories(backupDir);

            String today = LocalDate.now().format(FILE_DATE);
            if (backupExistsFor(backupDir, today)) {
                log.debug("DatabaseBackupService: today's backup already exists — skipping");
                return BackupCheckResult.of(Outcome.SKIPPED_ALREADY_EXISTS);
            }

            Path todayBackup = backupDir.resolve(backupFileName(today));
            log.info("DatabaseBackupService: taking daily backup -> {}", todayBackup);
            takeBackup(todayBackup);
            rotateOldBackups(backupDir);
            log.info("DatabaseBackupService: backup complete");
            return BackupCheckResult.of(Outcome.TAKEN);
        } catch (Exception e) {
            // Never throw — log the full stack and return the message to the caller.
            log.warn("DatabaseBackupService: backup failed — {}", e.getMessage(), e);
            return BackupCheckResult.failed(e.getMessage());
        }
    }

    /**
     * On-demand backup check, run on the scheduler thread.
     *
     * <p>The wait is bounded by {@link #checkNowTimeoutSeconds}. On timeout the running check is
     * not cancelled and {@link Outcome#STILL_RUNNING} is returned. Without a running scheduler the
     * result is {@link Outcome#SKIPPED_DISABLED} when the feature is off, otherwise a failure.
     */
    public BackupCheckResult runCheckNow() {
        ScheduledExecutorService exec = scheduler;
        if (exec == null || exec.isShutdown()) {
            return clientFeatures.isAutoBackupEnabled()
                    ? BackupCheckResult.failed("backup scheduler is not running")
                    : BackupCheckResult.of(Outcome.SKIPPED_DISABLED);
        }
        Callable<BackupCheckResult> task = this::backupIfStale;
        Future<BackupCheckResult> future;
        try {
            future = exec.submit(task);
        } catch (RejectedExecutionException e) {
            return BackupCheckResult.failed("backup scheduler is shutting down");
        }
        try {
            return future.get(checkNowTimeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // The check keeps running on the scheduler thread; it is deliberately not cancelled.
            log.info("DatabaseBackupService: on-demand check still running after {}s — continuing in the background",
                    checkNowTimeoutSeconds);
            return BackupCheckResult.of(Outcome.STILL_RUNNING);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return BackupCheckResult.of(Outcome.STILL_RUNNING);
        } catch (ExecutionException e) {
            // backupIfStale() catches its own exceptions, so this means the task itself blew up.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            log.warn("DatabaseBackupService: on-demand check failed — {}", cause.getMessage(), cause);
            return BackupCheckResult.failed(cause.getMessage());
        }
    }

    /**
     * Currently-configured backup directory, or {@code null} when the datasource is not a
     * SQLite file.
     */
    public Path currentBackupDir() {
        Path dbFile = resolveDbFile();
        if (dbFile == null) {
            return null;
        }
        return resolveBackupDir(dbFile);
    }

    /** Size of the SQLite database file in bytes, or {@code null} when it is not a readable file. */
    public Long currentDatabaseSizeBytes() {
        Path dbFile = resolveDbFile();
        try {
            return dbFile != null && Files.isRegularFile(dbFile) ? Files.size(dbFile) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Build the local backup filename ({@code daman_db_<code>_<yyyy-MM-dd>.zip}, or
     * {@code daman_db_<date>.zip} when no client code is configured).
     */
    String backupFileName(String isoDate) {
        return fileNameClientCode == null
                ? "daman_db_" + isoDate + ".zip"
                : "daman_db_" + fileNameClientCode + "_" + isoDate + ".zip";
    }

    /**
     * Scheduled entry point: runs {@link #backupIfStale()}, then — only when a backup was just
     * taken — uploads today's backup to Google Drive if possible. Never throws.
     */
    void scheduledBackupAndUpload() {
        BackupCheckResult result;
        try {
            result = backupIfStale();
        } catch (RuntimeException e) {
            log.warn("DatabaseBackupService: scheduled backup threw - {}", e.toString(), e);
            return;
        }
        if (result.outcome() != Outcome.TAKEN) {
            return; // already-existed / disabled / no-db-file / failed — nothing new to upload
        }
        uploadToDriveIfConnected(findTodaysOwnBackup());
    }

    /** Upload the local backup to Drive — only when the client has Drive backup enabled and the
     *  install is currently connected. Best-effort: failures are logged, never thrown. */
    private void uploadToDriveIfConnected(Path localBackup) {
        try {
            if (!clientFeatures.isGoogleDriveBackupEnabled()) {
                return;
            }
            if (localBackup == null) {
                log.warn("DatabaseBackupService: no local backup file resolved to upload to Drive");
                return;
            }
            if (!driveBackup.isConnected()) {
                return;
            }
            GoogleDriveBackupService.UploadResult result =
                    driveBackup.uploadBackup(localBackup);
            if (result.success()) {
                log.info("DatabaseBackupService: daily backup uploaded to Google Drive");
            } else {
                log.warn("DatabaseBackupService: Google Drive upload failed - {}", result.message());
            }
        } catch (Exception e) {
            // A Drive error here must not crash the scheduler thread.
            log.warn("DatabaseBackupService: Google Drive upload threw - {}", e.toString(), e);
        }
    }

    /** File names that count as this install's backup for the given date: the {@code .zip} and
     *  the {@code .sqlite} form, with the client code when one is configured. */
    private List<String> ownBackupNamesFor(String isoDate) {
        List<String> names = new ArrayList<>(2);
        if (fileNameClientCode != null) {
            names.add("daman_db_" + fileNameClientCode + "_" + isoDate + ".zip");
            names.add("daman_db_" + fileNameClientCode + "_" + isoDate + ".sqlite");
        } else {
            names.add("daman_db_" + isoDate + ".zip");
            names.add("daman_db_" + isoDate + ".sqlite");
        }
        return names;
    }

    /** True when any of this install's backup names for the date exists as a regular file. */
    private boolean backupExistsFor(Path dir, String isoDate) {
        try {
            for (String name : ownBackupNamesFor(isoDate)) {
                if (Files.isRegularFile(dir.resolve(name))) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException e) {
            // Treat as "cannot prove today's backup exists".
            log.warn("DatabaseBackupService: could not check {} for today's backup - {}",
                    dir, e.toString());
            return false;
        }
    }

    /**
     * Return today's backup file of this install (the {@code .zip} form first, then
     * {@code .sqlite}), or {@code null} when none exists. Runtime errors degrade to {@code null}.
     */
    public Path findTodaysOwnBackup() {
        try {
            Path dir = currentBackupDir();
            if (dir == null) {
                return null;
            }
            String today = LocalDate.now().format(FILE_DATE);
            for (String name : ownBackupNamesFor(today)) {
                Path p = dir.resolve(name);
                if (Files.isRegularFile(p)) {
                    return p;
                }
            }
            return null;
        } catch (RuntimeException e) {
            log.warn("DatabaseBackupService: could not locate today's own backup - {}", e.toString());
            return null;
        }
    }

    /** Summary of the newest backup file in the backup directory. */
    public record LastBackup(String fileName, Instant modifiedAt, long sizeBytes) {}

    /** Find the newest backup in {@link #currentBackupDir()}. Returns {@code null} when the
     *  directory cannot be resolved, doesn't exist or contains no recognisable backup. */
    public LastBackup findLastBackup() {
        Path dir;
        try {
            dir = currentBackupDir();
        } catch (RuntimeException e) {
            log.warn("DatabaseBackupService: could not resolve backup directory for last-backup lookup - {}", e.getMessage());
            return null;
        }
        return findLastBackupIn(dir);
    }

    /** Variant of {@link #findLastBackup()} for a given directory. Compares backups by
     *  modification time; equal times resolve to the greater file name. Unreadable entries are
     *  skipped. */
    public LastBackup findLastBackupIn(Path dir) {
        if (dir == null) return null;
        LastBackup newest = null;
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
            for (Path p : entries) {
                String name = p.getFileName().toString();
                if (!BACKUP_FILE_PATTERN.matcher(name).matches()) continue;
                BasicFileAttributes attrs;
                try {
                    attrs = Files.readAttributes(p, BasicFileAttributes.class);
                } catch (IOException e) {
                    continue;
                }
                if (!attrs.isRegularFile()) continue;
                Instant modified = attrs.lastModifiedTime().toInstant();
                if (newest == null) {
                    newest = new LastBackup(name, modified, attrs.size());
                    continue;
                }
                // Later mtime wins; on equal mtimes the greater file name wins.
                if (modified.isAfter(newest.modifiedAt())
                        || (modified.equals(newest.modifiedAt())
                            && name.compareTo(newest.fileName()) > 0)) {
                    newest = new LastBackup(name, modified, attrs.size());
                }
            }
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException | RuntimeException e) {
            log.warn("DatabaseBackupService: could not list backup directory {} - {}", dir, e.toString());
            return null;
        }
        return newest;
    }

    /** Take a SQLite snapshot and store it as a zip at {@code target}.
     *
     *  <p>{@code VACUUM INTO} needs a file path, so the snapshot is first written to a temporary
     *  {@code .sqlite} file, then streamed into a {@link ZipOutputStream} via {@link Files#copy}
     *  as the single entry {@code daman_db.sqlite}. The temporary file is deleted afterwards,
     *  also when a step fails.
     */
    private void takeBackup(Path target) throws Exception {
        Path tempSqlite = Files.createTempFile("daman-backup-db-", ".sqlite");
        Files.deleteIfExists(tempSqlite); // VACUUM INTO requires a non-existent target.
        try {
            String escaped = tempSqlite.toString().replace("'", "''");
            try (Connection conn = dataSource.getConnection();
                 Statement stmt = conn.createStatement()) {
                stmt.execute("VACUUM INTO '" + escaped + "'");
            }
            // Write a zip with exactly one entry — daman_db.sqlite — streaming the file in.
            try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(target))) {
                zos.putNextEntry(new ZipEntry("daman_db.sqlite"));
                Files.copy(tempSqlite, zos);
                zos.closeEntry();
            } catch (Exception e) {
                Files.deleteIfExists(target);
                throw e;
            }
        } finally {
            Files.deleteIfExists(tempSqlite);
        }
    }

    /** Delete dated backups whose embedded date is older than {@code retentionDays}. The regex
     *  limits this to files this service owns. */
    private void rotateOldBackups(Path backupDir) throws IOException {
        LocalDate cutoff = LocalDate.now().minusDays(retentionDays);
        try (Stream<Path> files = Files.list(backupDir)) {
            files.forEach((Path p) -> {
                Matcher m = BACKUP_FILE_PATTERN.matcher(p.getFileName().toString());
                if (!m.matches()) {
                    return;
                }
                LocalDate fileDate = LocalDate.parse(m.group(1));
                if (fileDate.isBefore(cutoff)) {
                    try {
                        Files.delete(p);
                        log.info("DatabaseBackupService: rotated out old backup {}", p.getFileName());
                    } catch (IOException e) {
                        log.warn("DatabaseBackupService: failed to delete old backup {} — {}",
                                p.getFileName(), e.getMessage());
                    }
                }
            });
        }
    }

    /** Pull the filesystem path out of {@code jdbc:sqlite:/path/daman.sqlite}. */
    private Path resolveDbFile() {
        String prefix = "jdbc:sqlite:";
        if (datasourceUrl != null && datasourceUrl.startsWith(prefix)) {
            return Path.of(datasourceUrl.substring(prefix.length()));
        }
        return null;
    }

    /**
     * Backup directory resolution order (first non-blank wins):
     * <ol>
     *   <li>the backup directory stored in {@link BackupSettings} (id 1)</li>
     *   <li>{@code daman.backup.dir} property</li>
     *   <li>{@code {dbParent}/backups}</li>
     * </ol>
     */
    private Path resolveBackupDir(Path dbFile) {
        String dbOverride = backupSettingsRepository.findById(1L)
                .map(BackupSettings::getBackupDirectory)
                .filter(s -> s != null && !s.isBlank())
                .orElse(null);
        if (dbOverride != null) {
            return Path.of(dbOverride);
        }
        if (configuredBackupDir != null && !configuredBackupDir.isBlank()) {
            return Path.of(configuredBackupDir);
        }
        Path parent = dbFile.getParent();
        return (parent != null ? parent : Path.of(".")).resolve("backups");
    }
}
