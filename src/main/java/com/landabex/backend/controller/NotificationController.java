/*
 * Serves one read-only endpoint that returns the global notification summary from
 * NotificationService to any caller with role ADMIN or USER.
 */
package com.landabex.backend.controller;

import com.landabex.backend.dto.GlobalNotificationSummaryDto;
import com.landabex.backend.service.NotificationService;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/notifications")
@RequiredArgsConstructor
public class NotificationController {

    private final NotificationService notificationService;

    /**
     * Returns the global notification summary. The notifications are global
     * and not specific to a user.
     */
    @GetMapping("/summary")
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ResponseEntity<GlobalNotificationSummaryDto> getSummary() {
        // No user identity is passed to the service, so every caller gets the same summary, always
        // wrapped in a 200 response.
        return ResponseEntity.ok(notificationService.getGlobalSummary());
    }
}
