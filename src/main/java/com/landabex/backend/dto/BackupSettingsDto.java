/*
 * Holds backup settings: the configured and resolved directories, whether the default is used, a
 * check note, details of the last backup file, and a lock flag.
 */
package com.landabex.backend.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BackupSettingsDto {
    /**
     * The Lombok all-args constructor takes fields in declaration order, so reordering them
     * changes its signature.
     */
    private String backupDirectory;
    private String resolvedDirectory;
    private Boolean usingDefault;
    private String backupCheckNote;
    private String lastBackupFileName;
    private String lastBackupAt;
    private Long lastBackupSizeBytes;
    /** When true, the backup folder location is fixed and not user-editable. */
    private Boolean locationLocked;
}
