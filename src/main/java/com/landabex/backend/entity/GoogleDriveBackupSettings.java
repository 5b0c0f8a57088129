/*
 * Maps the single row (id 1) of google_drive_backup_settings: whether a Google Drive account is
 * connected, its email, the refresh token (encrypted with the local backup key), the Drive folder
 * backups go to, and the outcome of the last upload.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Getter @Setter @NoArgsConstructor
@Entity
@Table(name = "google_drive_backup_settings")
public class GoogleDriveBackupSettings {

    /** Outcome of the last upload attempt. */
    public enum BackupStatus { SUCCESS, FAILED }

    /** Assigned, not generated: the table holds one row with id 1. */
    @Id
    private Long id;

    @Column(nullable = false)
    private boolean connected;

    @Column(name = "account_email", length = 255)
    private String accountEmail;

    @Column(name = "encrypted_refresh_token", columnDefinition = "TEXT")
    private String encryptedRefreshToken;

    @Column(name = "drive_folder_id", length = 255)
    private String driveFolderId;

    @Column(name = "last_backup_at")
    private LocalDateTime lastBackupAt;

    @Enumerated(EnumType.STRING)
    @Column(name = "last_backup_status", length = 255)
    private BackupStatus lastBackupStatus;

    @Column(name = "last_error_message", columnDefinition = "TEXT")
    private String lastErrorMessage;

    @CreationTimestamp
    @Column(name = "created_at", updatable = false)
    private LocalDateTime createdAt;

    @UpdateTimestamp
    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

}
