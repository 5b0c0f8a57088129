/*
 * Declares one query returning the global notification summary DTO.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.GlobalNotificationSummaryDto;

public interface NotificationService {

    GlobalNotificationSummaryDto getGlobalSummary();
}
