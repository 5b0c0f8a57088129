/*
 * Maps the single row (id 1) of backup_settings: the folder local backups are written to. A null
 * folder means the default location.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter @NoArgsConstructor @AllArgsConstructor
@Entity
@Table(name = "backup_settings")
public class BackupSettings {

    /** Assigned, not generated: the table holds one row with id 1. */
    @Id
    private Long id;

    /** Absolute path of the backup folder; null ⇒ default folder. */
    @Column(name = "backup_directory", length = 500)
    private String backupDirectory;

}
