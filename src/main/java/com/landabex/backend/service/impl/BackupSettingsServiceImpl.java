package com.landabex.backend.service.impl;

import com.landabex.backend.backup.DatabaseBackupService;
import com.landabex.backend.dto.BackupSettingsDto;
import com.landabex.backend.entity.BackupSettings;
import com.landabex.backend.repository.BackupSettingsRepository;
import com.landabex.backend.service.BackupSettingsService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Reads/writes the singleton backup-location row (id=1) and probes the filesystem
 * via {@link DatabaseBackupService}. Desktop-only — hence {@code @Profile("desktop")}.
 */
@Service
@Profile("desktop")
@RequiredArgsConstructor
public class BackupSettingsServiceImpl implements BackupSettingsService {

    /**
     * The settings table holds exactly one row. Using a fixed id keeps repeated
     * {@code update()} calls as upserts on the same row.
     */
    private static final Long SINGLETON_ID = 1L;

    private final BackupSettingsRepository backupSettingsRepository;
    private final DatabaseBackupService databaseBackupService;

    @Override
    public BackupSettingsDto get() {
        BackupSettings settings = backupSettingsRepository.findById(SINGLETON_ID)
                .orElseGet(() -> backupSettingsRepository.save(
                        new BackupSettings(SINGLETON_ID, null)));
        return toDto(settings);
    }

    @Override
    public BackupSettingsDto update(String backupDirectory) {
        // Blank clears the folder back to the default; a real path must be
        // absolute, creatable and writable now.
        String normalized = (backupDirectory == null || backupDirectory.isBlank())
                ? null : backupDirectory.trim();

        if (normalized != null) {
            try {
                Path path = Path.of(normalized);
                if (!path.isAbsolute()) {
                    throw new IllegalArgumentException(
                            "Backup directory must be an absolute path: " + normalized);
                }
                Files.createDirectories(path);
                // Probe write access by creating and removing a test file.
                Path testFile = path.resolve(".daman-write-test");
                Files.writeString(testFile, "ok");
                Files.delete(testFile);
            } catch (IOException | InvalidPathException e) {
                throw new IllegalArgumentException(
                        "Backup directory is not writable: " + normalized + " (" + e.getMessage() + ")");
            }
        }

        BackupSettings settings = backupSettingsRepository.findById(SINGLETON_ID)
                .orElseGet(() -> new BackupSettings(SINGLETON_ID, null));
        settings.setBackupDirectory(normalized);
        backupSettingsRepository.save(settings);

        // Run a backup check right away so its outcome is reported in the same response.
        BackupSettingsDto dto = toDto(settings);
        dto.setBackupCheckNote(noteFor(databaseBackupService.runCheckNow()));
        return dto;
    }

    /** Note for the confirmation check run after saving; null when there is no result
     *  or the check was ok. */
    private String noteFor(DatabaseBackupService.BackupCheckResult result) {
        if (result == null || result.isOk()) return null;
        return switch (result.outcome()) {
            case SKIPPED_NO_DB_FILE -> "Location saved. No database file to back up yet.";
            case SKIPPED_DISABLED -> "Location saved. Automatic backups are turned off for this "
                    + "client, so no backup was taken.";
            case STILL_RUNNING -> "Location saved. The confirmation backup is still running in the "
                    + "background.";
            case FAILED -> "Location saved, but the confirmation backup failed: " + result.message();
            default -> null;
        };
    }

    private BackupSettingsDto toDto(BackupSettings settings) {
        String dir = settings.getBackupDirectory();

        // Resolve the active folder and the newest backup in it.
        Path resolved = databaseBackupService.currentBackupDir();
        DatabaseBackupService.LastBackup last = databaseBackupService.findLastBackupIn(resolved);

        return new BackupSettingsDto(
                dir,
                resolved != null ? resolved.toString() : null,
                dir == null || dir.isBlank(),  // default == user has never set a custom folder
                null,                          // no check note
                last != null ? last.fileName() : null,
                last != null ? last.modifiedAt().toString() : null,
                last != null ? last.sizeBytes() : null,
                null);                         // location not locked
    }
}
