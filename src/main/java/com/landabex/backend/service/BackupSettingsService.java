package com.landabex.backend.service;

import com.landabex.backend.dto.BackupSettingsDto;

public interface BackupSettingsService {

    /** Get the backup schedule setting */
    BackupSettingsDto get();

    /** Update the backup directory */
    BackupSettingsDto update(String backupDirectory);
}
