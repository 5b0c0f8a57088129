/*
 * Holds Google Drive connection flags, the account, and the time, status and error of the last
 * backup; Lombok supplies a builder, constructors and accessors.
 */
package com.landabex.backend.dto;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class GoogleDriveBackupStatusDto {

    private boolean connected;
    private boolean reconnectNeeded;
    private String reconnectMessage;
    private String accountEmail;
    private LocalDateTime lastBackupAt;
    private String lastBackupStatus;
    private String lastErrorMessage;
}
