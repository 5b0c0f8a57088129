package com.landabex.backend.controller;

import com.landabex.backend.backup.BackupKeyStore;
import com.landabex.backend.backup.DatabaseBackupService;
import com.landabex.backend.backup.GoogleDriveBackupService;
import com.landabex.backend.backup.OAuthStateCodec;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.GoogleDriveBackupStatusDto;
import com.landabex.backend.entity.GoogleDriveBackupSettings;
import com.landabex.backend.repository.GoogleDriveBackupSettingsRepository;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

/**
 * Admin-only Google Drive backup endpoints: connection status, connect (mints the
 * Google consent URL), the OAuth callback (Google redirects the browser here with
 * {@code ?code=&state=}), disconnect, and "backup now".
 *
 * <p>The callback is open to everyone ({@code permitAll()}); it relies on the
 * {@code state} minted by {@link OAuthStateCodec} instead of an admin login.
 */
@RestController
@RequestMapping("/api/backup/google-drive")
@RequiredArgsConstructor
@PreAuthorize("hasRole('ADMIN')")
public class GoogleDriveBackupController {

    private static final Logger log = LoggerFactory.getLogger(GoogleDriveBackupController.class);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final GoogleDriveBackupService service;
    private final GoogleDriveBackupSettingsRepository repository;
    private final BackupKeyStore keyStore;
    private final PackagedClientFeatures clientFeatures;
    // Optional: the local backup service may be absent. "Backup now" runs the
    // local check first.
    private final ObjectProvider<DatabaseBackupService> localBackups;

    /** Optional base URL to return to after connecting (blank = relative home). */
    @Value("${daman.backup.google.return-origin:}")
    private String returnOrigin;

    /** Answered with 403 when the feature is off. */
    private boolean disabled() {
        return !clientFeatures.isGoogleDriveBackupEnabled();
    }

    /** Current connection state + last-backup status for the admin UI. */
    @GetMapping("/status")
    public ResponseEntity<GoogleDriveBackupStatusDto> status() {
        if (disabled()) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        GoogleDriveBackupSettings s = repository.findById(1L).orElse(null);
        if (s == null) {
            return ResponseEntity.ok(GoogleDriveBackupStatusDto.builder().build());
        }
        // A saved connection is only usable on THIS machine if its backup key is present.
        // A restored DB (e.g. brought over from somewhere else) can carry a connected row
        // whose refresh token was encrypted under a different key — then backups would fail
        // with a cryptic decrypt error. Detect it and tell the user plainly to reconnect.
        boolean hasToken = s.isConnected() && s.getEncryptedRefreshToken() != null;
        boolean keyGone = hasToken && !keyStore.keyExists();
        return ResponseEntity.ok(GoogleDriveBackupStatusDto.builder()
                // Only report connected if a backup can actually run.
                .connected(s.isConnected() && !keyGone)
                .reconnectNeeded(keyGone)
                .reconnectMessage(keyGone
                        ? "This computer no longer has the key for the saved Google Drive connection "
                          + "(was the database restored from another computer?). Please reconnect Google Drive."
                        : null)
                .accountEmail(s.getAccountEmail())
                .lastBackupAt(s.getLastBackupAt())
                .lastBackupStatus(s.getLastBackupStatus() == null ? null
                        : s.getLastBackupStatus().name())
                .lastErrorMessage(s.getLastErrorMessage())
                .build());
    }

    /**
     * Mint the Google consent URL for the frontend to redirect to. Returns 409 with a
     * user-facing message if the service refuses to build the URL.
     */
    @PostMapping("/connect")
    public ResponseEntity<?> connect() {
        if (disabled()) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        String state = OAuthStateCodec.mint(returnOrigin, RANDOM);
        try {
            return ResponseEntity.ok(Map.of("consentUrl", service.buildConsentUrl(state)));
        } catch (IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(Map.of("message", e.getMessage()));
        }
    }

    /**
     * OAuth redirect target. No admin login is required here (the admin cannot present
     * one on a full-page Google redirect) — the {@code state} is checked by
     * {@code completeConnect}. Renders a small outcome page whether the user approved
     * or cancelled; never echoes tokens or codes.
     */
    @GetMapping(value = "/callback", produces = MediaType.TEXT_HTML_VALUE)
    @PreAuthorize("permitAll()")
    public ResponseEntity<String> callback(@RequestParam(required = false) String code,
                                           @RequestParam(required = false) String state) {
        if (disabled()) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        if (code == null || code.isBlank() || state == null || state.isBlank()) {
            // User cancelled or Google returned no code — nothing to exchange.
            return page(HttpStatus.BAD_REQUEST, "Google Drive was not connected",
                    "The Google sign-in was cancelled or incomplete. Close this tab and try again from Daman.");
        }
        try {
            service.completeConnect(code, state);
            return page(HttpStatus.OK, "Google Drive connected",
                    "You can close this tab and return to Daman.");
        } catch (IllegalStateException e) {
            // Refused by the service — show its message.
            log.warn("Google Drive callback refused: {}", e.getMessage());
            return page(HttpStatus.BAD_REQUEST, "Google Drive was not connected", e.getMessage());
        } catch (Exception e) {
            // Code exchange / system error — the page shows only a generic message.
            log.warn("Google Drive callback failed: {}", e.toString());
            return page(HttpStatus.BAD_GATEWAY, "Google Drive was not connected",
                    "Google could not complete the connection. Close this tab and try again from Daman.");
        }
    }

    /** Disconnect Google Drive. 204 no-content. */
    @PostMapping("/disconnect")
    public ResponseEntity<Void> disconnect() {
        if (disabled()) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        service.disconnect();
        return ResponseEntity.noContent().build();
    }

    /**
     * "Backup now": run the local backup first (so Drive receives a fresh snapshot) and,
     * when it succeeds, upload it. Error messages never expose raw exception text.
     */
    @PostMapping("/backup-now")
    public ResponseEntity<?> backupNow() {
        if (disabled()) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        try {
            DatabaseBackupService local = localBackups.getIfAvailable();
            if (local == null) {
                return notDone("Local backups are not available on this installation.");
            }
            DatabaseBackupService.BackupCheckResult check = local.runCheckNow();
            switch (check.outcome()) {
                case SKIPPED_DISABLED:
                    return notDone("Local backups are turned off for this installation, so there is no backup to upload.");
                case FAILED:
                case STILL_RUNNING:
                case SKIPPED_NO_DB_FILE:
                    // The detailed reason is in the backend log; show a generic hint here.
                    log.warn("Google Drive backup-now: local backup not ready: {} {}",
                            check.outcome(), check.message());
                    return notDone("The local backup is not ready yet. Please try again in a moment.");
                default:
                    break; // any other outcome — look for the file and upload it
            }
            Path file = local.findTodaysOwnBackup();
            if (file == null) {
                return notDone("No local backup file was found to upload.");
            }
            GoogleDriveBackupService.UploadResult r = service.uploadBackup(file);
            return ResponseEntity.ok(Map.of("success", r.success(), "message", r.message()));
        } catch (RuntimeException e) {
            log.warn("Google Drive backup-now failed: {}", e.toString());
            return notDone("Backup to Google Drive failed. Please try again.");
        }
    }

    private static ResponseEntity<?> notDone(String message) {
        return ResponseEntity.ok(Map.of("success", false, "message", message));
    }

    /** Minimal HTML page for the OAuth browser-tab outcome. */
    private static ResponseEntity<String> page(HttpStatus status, String title, String message) {
        String html = "<!doctype html><html><head><meta charset=\"utf-8\">"
                + "<title>" + HtmlUtils.htmlEscape(title) + "</title></head>"
                + "<body style=\"font-family:sans-serif;text-align:center;margin-top:15vh\">"
                + "<h2>" + HtmlUtils.htmlEscape(title) + "</h2>"
                + "<p>" + HtmlUtils.htmlEscape(message) + "</p>"
                + "</body></html>";
        return ResponseEntity.status(status)
                .contentType(MediaType.TEXT_HTML)
                // The callback carries an auth code/state in the URL — keep it
                // out of caches and referrers.
                .header("Cache-Control", "no-store")
                .header("Referrer-Policy", "no-referrer")
                .body(html);
    }
}
