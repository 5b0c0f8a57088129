package com.landabex.backend.backup;

import com.landabex.backend.entity.GoogleDriveBackupSettings;
import com.landabex.backend.repository.GoogleDriveBackupSettingsRepository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Google Drive side of the backups: builds the OAuth consent URL, exchanges the callback's
 * code for tokens, keeps the refresh token (encrypted with {@link BackupKeyStore}) in
 * {@link GoogleDriveBackupSettings} row 1, and uploads backup files to Drive.
 *
 * <p>Access tokens are kept in memory only and renewed with the {@code refresh_token} grant
 * when they have expired (or when Drive answers 401). The Google endpoints and the OAuth
 * client are settings ({@code daman.backup.google.*}), so a local stand-in can replace Google.
 *
 * <p>{@link UploadResult#message()} is shown to the user as is: it never carries raw exception
 * text or tokens; details go to the log.
 */
@Slf4j
@Service
public class GoogleDriveBackupService {

    static final String DEFAULT_AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth";
    static final String DEFAULT_TOKEN_URL = "https://oauth2.googleapis.com/token";
    static final String DEFAULT_UPLOAD_URL = "https://www.googleapis.com/upload/drive/v3/files";

    /** Drive access limited to the files this app creates, plus the account email. */
    static final String SCOPE = "openid email https://www.googleapis.com/auth/drive.file";

    static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    static final Duration TOKEN_TIMEOUT = Duration.ofSeconds(20);
    static final Duration UPLOAD_TIMEOUT = Duration.ofMinutes(10);

    /** An access token is renewed this long before Google says it expires. */
    private static final Duration EXPIRY_MARGIN = Duration.ofSeconds(60);

    private static final long SETTINGS_ID = 1L;

    /** Outcome of an upload, for the "backup now" answer and the scheduler's log. */
    public record UploadResult(boolean success, String message) {}

    /** A Google answer that ends the operation; the message is user-facing. */
    static final class GoogleApiException extends RuntimeException {
        GoogleApiException(String message) {
            super(message);
        }
    }

    private record Tokens(String accessToken, Instant expiresAt, String refreshToken, String idToken) {}

    private final GoogleDriveBackupSettingsRepository repository;
    private final BackupKeyStore keyStore;
    private final ObjectMapper objectMapper;
    private final HttpClient http;
    private final SecureRandom random = new SecureRandom();

    private final String authUrl;
    private final String tokenUrl;
    private final String uploadUrl;
    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;

    /** In-memory access token; guarded by {@code this}. */
    private String accessToken;
    private Instant accessTokenExpiresAt = Instant.EPOCH;

    @Autowired
    public GoogleDriveBackupService(
            GoogleDriveBackupSettingsRepository repository,
            BackupKeyStore keyStore,
            ObjectMapper objectMapper,
            @Value("${daman.backup.google.auth-url:" + DEFAULT_AUTH_URL + "}") String authUrl,
            @Value("${daman.backup.google.token-url:" + DEFAULT_TOKEN_URL + "}") String tokenUrl,
            @Value("${daman.backup.google.upload-url:" + DEFAULT_UPLOAD_URL + "}") String uploadUrl,
            @Value("${daman.backup.google.client-id:}") String clientId,
            @Value("${daman.backup.google.client-secret:}") String clientSecret,
            @Value("${daman.backup.google.redirect-uri:http://localhost:${server.port:8080}/api/backup/google-drive/callback}")
            String redirectUri) {
        this.repository = repository;
        this.keyStore = keyStore;
        this.objectMapper = objectMapper;
        this.authUrl = orDefault(authUrl, DEFAULT_AUTH_URL);
        this.tokenUrl = orDefault(tokenUrl, DEFAULT_TOKEN_URL);
        this.uploadUrl = orDefault(uploadUrl, DEFAULT_UPLOAD_URL);
        this.clientId = clientId == null ? "" : clientId.trim();
        this.clientSecret = clientSecret == null ? "" : clientSecret.trim();
        this.redirectUri = redirectUri == null ? "" : redirectUri.trim();
        // Redirects are never followed; a 3xx answer is an error.
        this.http = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    private static String orDefault(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    // ---- Connect / disconnect ---------------------------------------------

    /**
     * The Google consent URL carrying {@code state}. Asks for offline access so Google returns
     * a refresh token.
     *
     * @throws IllegalStateException when no OAuth client is configured (user-facing message)
     */
    public String buildConsentUrl(String state) {
        requireClientConfigured();
        Map<String, String> q = new LinkedHashMap<>();
        q.put("response_type", "code");
        q.put("client_id", clientId);
        q.put("redirect_uri", redirectUri);
        q.put("scope", SCOPE);
        q.put("access_type", "offline");
        q.put("prompt", "consent");
        q.put("state", state);
        return authUrl + (authUrl.contains("?") ? "&" : "?") + formEncode(q);
    }

    /**
     * Finish the connect from the OAuth callback: check {@code state}, exchange {@code code}
     * for tokens and store the encrypted refresh token in row 1.
     *
     * @throws IllegalStateException on a refused state, a missing OAuth client or a grant
     *         without a refresh token (user-facing message)
     * @throws RuntimeException when Google cannot be reached or refuses the code
     */
    public synchronized void completeConnect(String code, String state) {
        OAuthStateCodec.verify(state);
        requireClientConfigured();
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "authorization_code");
        form.put("code", code);
        form.put("redirect_uri", redirectUri);
        Tokens tokens;
        try {
            tokens = requestTokens(form);
        } catch (IOException e) {
            throw new UncheckedIOException("Google token endpoint unreachable", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("The connection was interrupted. Please try again.", e);
        }
        if (tokens.refreshToken() == null) {
            throw new IllegalStateException("Google did not grant offline access to Google Drive. "
                    + "Remove Daman from your Google account's connected apps and connect again.");
        }
        GoogleDriveBackupSettings s = repository.findById(SETTINGS_ID).orElseGet(() -> {
            GoogleDriveBackupSettings fresh = new GoogleDriveBackupSettings();
            fresh.setId(SETTINGS_ID);
            return fresh;
        });
        s.setEncryptedRefreshToken(keyStore.encrypt(tokens.refreshToken()));
        s.setConnected(true);
        s.setAccountEmail(emailFromIdToken(tokens.idToken()));
        // A new connection may be another account: its folder is not known.
        s.setDriveFolderId(null);
        repository.save(s);
        accessToken = tokens.accessToken();
        accessTokenExpiresAt = tokens.expiresAt();
        log.info("Google Drive connected{}",
                s.getAccountEmail() != null ? " for " + s.getAccountEmail() : "");
    }

    /** Forget the connection: clears the stored credential and the backup key. */
    public synchronized void disconnect() {
        accessToken = null;
        accessTokenExpiresAt = Instant.EPOCH;
        repository.findById(SETTINGS_ID).ifPresent(s -> {
            s.setConnected(false);
            s.setEncryptedRefreshToken(null);
            s.setAccountEmail(null);
            s.setDriveFolderId(null);
            repository.save(s);
        });
        try {
            keyStore.deleteKey();
        } catch (IllegalStateException e) {
            // The credential is already gone from the database; a leftover key is harmless.
            log.warn("Google Drive disconnect: {}", e.getMessage());
        }
        log.info("Google Drive disconnected");
    }

    /** True when row 1 holds a connected account with a stored refresh token. */
    public boolean isConnected() {
        return repository.findById(SETTINGS_ID)
                .map(s -> s.isConnected() && s.getEncryptedRefreshToken() != null)
                .orElse(false);
    }

    // ---- Upload -------------------------------------------------------------

    /**
     * Upload {@code file} to Drive (into the stored folder when there is one) and record the
     * outcome in row 1. Never throws for Google or network errors.
     */
    public synchronized UploadResult uploadBackup(Path file) {
        GoogleDriveBackupSettings s = repository.findById(SETTINGS_ID).orElse(null);
        if (s == null || !s.isConnected() || s.getEncryptedRefreshToken() == null) {
            return new UploadResult(false, "Google Drive is not connected.");
        }
        if (file == null || !Files.isRegularFile(file)) {
            return failed(s, "The backup file to upload was not found.");
        }
        try {
            HttpResponse<String> resp = sendUpload(file, currentAccessToken(s), s.getDriveFolderId());
            if (resp.statusCode() == 401) {
                // Token revoked or expired early: renew once and retry.
                accessToken = null;
                resp = sendUpload(file, currentAccessToken(s), s.getDriveFolderId());
            }
            int code = resp.statusCode();
            if (code < 200 || code >= 300) {
                log.warn("Google Drive upload of {} refused: HTTP {} {}",
                        file.getFileName(), code, abbreviate(resp.body()));
                return failed(s, "Google Drive refused the upload (HTTP " + code + ").");
            }
            JsonNode body = readJson(resp.body());
            String name = text(body, "name");
            log.info("Google Drive upload of {} done: id={}", file.getFileName(), text(body, "id"));
            s.setLastBackupAt(LocalDateTime.now());
            s.setLastBackupStatus(GoogleDriveBackupSettings.BackupStatus.SUCCESS);
            s.setLastErrorMessage(null);
            repository.save(s);
            return new UploadResult(true, "Backup uploaded to Google Drive as "
                    + (name != null ? name : file.getFileName().toString()) + ".");
        } catch (GoogleApiException | IllegalStateException e) {
            // User-facing messages (Google refusal, or the key store's reconnect hint).
            log.warn("Google Drive upload of {} failed: {}", file.getFileName(), e.getMessage());
            return failed(s, e.getMessage());
        } catch (IOException | RuntimeException e) {
            log.warn("Google Drive upload of {} failed: {}", file.getFileName(), e.toString());
            return failed(s, "Google Drive could not be reached. Check the internet connection and try again.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return failed(s, "The upload to Google Drive was interrupted.");
        }
    }

    private UploadResult failed(GoogleDriveBackupSettings s, String message) {
        s.setLastBackupAt(LocalDateTime.now());
        s.setLastBackupStatus(GoogleDriveBackupSettings.BackupStatus.FAILED);
        s.setLastErrorMessage(message);
        try {
            repository.save(s);
        } catch (RuntimeException e) {
            log.warn("Could not record the Google Drive backup failure: {}", e.toString());
        }
        return new UploadResult(false, message);
    }

    /** The cached access token, or a new one from the {@code refresh_token} grant. */
    private String currentAccessToken(GoogleDriveBackupSettings s)
            throws IOException, InterruptedException {
        if (accessToken != null && Instant.now().isBefore(accessTokenExpiresAt)) {
            return accessToken;
        }
        requireClientConfigured();
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "refresh_token");
        form.put("refresh_token", keyStore.decrypt(s.getEncryptedRefreshToken()));
        Tokens tokens = requestTokens(form);
        accessToken = tokens.accessToken();
        accessTokenExpiresAt = tokens.expiresAt();
        return accessToken;
    }

    /** Drive multipart upload: JSON metadata part, then the file streamed from disk. */
    private HttpResponse<String> sendUpload(Path file, String token, String folderId)
            throws IOException, InterruptedException {
        String fileName = file.getFileName().toString();
        ObjectNode meta = objectMapper.createObjectNode();
        meta.put("name", fileName);
        if (folderId != null && !folderId.isBlank()) {
            meta.putArray("parents").add(folderId);
        }
        byte[] b = new byte[16];
        random.nextBytes(b);
        String boundary = "daman-" + HexFormat.of().formatHex(b);
        String contentType = fileName.endsWith(".zip") ? "application/zip" : "application/octet-stream";
        String head = "--" + boundary + "\r\n"
                + "Content-Type: application/json; charset=UTF-8\r\n\r\n"
                + objectMapper.writeValueAsString(meta) + "\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Type: " + contentType + "\r\n\r\n";
        String tail = "\r\n--" + boundary + "--\r\n";
        HttpRequest request = HttpRequest.newBuilder(
                        URI.create(uploadUrl + (uploadUrl.contains("?") ? "&" : "?")
                                + "uploadType=multipart&fields=id,name,size"))
                .timeout(UPLOAD_TIMEOUT)
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "multipart/related; boundary=" + boundary)
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.concat(
                        HttpRequest.BodyPublishers.ofString(head, StandardCharsets.UTF_8),
                        HttpRequest.BodyPublishers.ofFile(file),
                        HttpRequest.BodyPublishers.ofString(tail, StandardCharsets.UTF_8)))
                .build();
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    // ---- Token endpoint -----------------------------------------------------

    /** POST a grant (plus the client credentials) to the token endpoint. */
    private Tokens requestTokens(Map<String, String> grant) throws IOException, InterruptedException {
        Map<String, String> form = new LinkedHashMap<>(grant);
        form.put("client_id", clientId);
        if (!clientSecret.isEmpty()) {
            form.put("client_secret", clientSecret);
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(tokenUrl))
                .timeout(TOKEN_TIMEOUT)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(formEncode(form)))
                .build();
        HttpResponse<String> resp = http.send(request, HttpResponse.BodyHandlers.ofString());
        JsonNode body = readJson(resp.body());
        if (resp.statusCode() != 200) {
            String error = text(body, "error");
            log.warn("Google token endpoint refused the {} grant: HTTP {} {}",
                    grant.get("grant_type"), resp.statusCode(), error);
            if ("invalid_grant".equals(error) && "refresh_token".equals(grant.get("grant_type"))) {
                throw new GoogleApiException(
                        "Google no longer accepts the saved Google Drive connection. Please reconnect Google Drive.");
            }
            throw new GoogleApiException("Google refused the sign-in (HTTP " + resp.statusCode() + ").");
        }
        String access = text(body, "access_token");
        if (access == null || access.isBlank()) {
            throw new GoogleApiException("Google answered without an access token.");
        }
        JsonNode expiresIn = body.get("expires_in");
        long seconds = expiresIn != null && expiresIn.canConvertToLong() ? expiresIn.asLong() : 3600L;
        Instant expiresAt = Instant.now().plusSeconds(seconds).minus(EXPIRY_MARGIN);
        return new Tokens(access, expiresAt, text(body, "refresh_token"), text(body, "id_token"));
    }

    private void requireClientConfigured() {
        if (clientId.isEmpty()) {
            throw new IllegalStateException(
                    "Google Drive backup is not set up on this installation (no Google OAuth client is configured).");
        }
    }

    /**
     * The {@code email} claim of the id token Google returns with the {@code openid email}
     * scope, or {@code null}. The token comes straight from the token endpoint over TLS, so its
     * payload is read without checking the signature.
     */
    private String emailFromIdToken(String idToken) {
        if (idToken == null) {
            return null;
        }
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            String json = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            return text(objectMapper.readTree(json), "email");
        } catch (RuntimeException e) {
            log.debug("Unreadable id token from Google: {}", e.toString());
            return null;
        }
    }

    // ---- Helpers ------------------------------------------------------------

    private JsonNode readJson(String body) {
        if (body == null || body.isBlank()) {
            return objectMapper.createObjectNode();
        }
        try {
            JsonNode node = objectMapper.readTree(body);
            return node != null ? node : objectMapper.createObjectNode();
        } catch (RuntimeException e) {
            return objectMapper.createObjectNode();
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode v = node == null ? null : node.get(field);
        return v != null && v.isString() ? v.asString() : null;
    }

    private static String formEncode(Map<String, String> values) {
        StringJoiner out = new StringJoiner("&");
        values.forEach((k, v) -> out.add(URLEncoder.encode(k, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(v == null ? "" : v, StandardCharsets.UTF_8)));
        return out.toString();
    }

    private static String abbreviate(String s) {
        if (s == null) {
            return "";
        }
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }
}
