/*
 * Serves the platform announcement list as a JSON string and never throws to the caller. current()
 * answers from an in-memory copy while it is younger than the TTL. Otherwise it tries one live
 * GET, unless a recent failure set a back-off deadline. A successful fetch is memoised and also
 * written to a disk file. When the fetch fails or is skipped, current() falls back to the stale
 * in-memory copy, then the disk file, then EMPTY. All of this state is guarded by the instance
 * lock.
 */
package com.landabex.backend.service;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Pulls the platform announcement list from the public
 * {@code GET /api/public/announcements}.
 *
 * <p>Errors never propagate: a failed fetch falls back to the last cached
 * copy, and an empty-but-valid response ({@link #EMPTY})
 * when nothing has ever been fetched.
 *
 * <p>Failed refreshes are gated by {@link #FAILURE_BACKOFF}, so a dead
 * connection does not cost every call a full network timeout.
 */
@Slf4j
@Service
public class AnnouncementClient {

    /** The resource path served by the public endpoint. */
    private static final String PATH = "/api/public/announcements";

    /** Returned when nothing is cached because the endpoint was never reached. */
    public static final String EMPTY = "{\"announcements\":[]}";

    /**
     * CONNECT_TIMEOUT is set once on the HttpClient, while REQUEST_TIMEOUT is applied to each
     * request; the Spring constructor passes both and tests may pass their own.
     */
    static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);
    /**
     * A live answer is reused from memory for this long before current() goes back to the network.
     */
    static final Duration TTL = Duration.ofHours(6);
    /** Suppress failed refreshes for this long after a failure (see class doc). */
    static final Duration FAILURE_BACKOFF = Duration.ofMinutes(2);
    /**
     * Resolved as a sibling of the feature catalog cache file, so both caches share one folder.
     */
    static final String CACHE_FILE_NAME = "announcements.cache.json";

    /**
     * Null only when even the default base fails to parse; fetchLive then always returns null and
     * current() lives on disk cache or EMPTY.
     */
    private final java.net.URI endpoint;
    private final Path cacheFile;
    private final HttpClient http;
    private final Duration requestTimeout;
    private final Duration ttl;

    /**
     * Holds only bodies that were fetched live; disk reads are never copied in, which is what
     * hasFreshAnswer relies on.
     */
    private String memo;
    private long fetchedAtMillis;
    /** Failed refreshes are suppressed until this instant (0 = attempt freely). */
    private long retryNotBeforeMillis;

    /**
     * Spring constructor. The endpoint is derived from the
     * {@code daman.trial.admin-url} property and the cache file sits beside
     * the feature catalog cache file.
     */
    @Autowired
    public AnnouncementClient(
            @Value("${daman.trial.admin-url:https://admin-api.example}") String adminUrl,
            @Value("${spring.datasource.url:}") String datasourceUrl) {
        // When no catalog cache location can be derived, the cache file is null and both readCache
        // and writeCache become no-ops.
        this(
                adminUrl,
                FeatureCatalogClient.cacheFileBeside(datasourceUrl) == null
                        ? null
                        : FeatureCatalogClient.cacheFileBeside(datasourceUrl).resolveSibling(CACHE_FILE_NAME),
                CONNECT_TIMEOUT, REQUEST_TIMEOUT, TTL);
    }

    /** Package-private constructor used by tests. */
    AnnouncementClient(String adminUrl, Path cacheFile, Duration connectTimeout,
                       Duration requestTimeout, Duration ttl) {
        this.endpoint = resolveEndpoint(adminUrl);
        this.cacheFile = cacheFile;
        this.requestTimeout = requestTimeout;
        this.ttl = ttl;
        this.http = HttpClient.newBuilder().connectTimeout(connectTimeout).build();
    }

    /**
     * @return the {@code {"announcements":[...]}} JSON, never
     *         {@code null}.
     */
    public synchronized String current() {
        long now = System.currentTimeMillis();
        // Example: fetched at 0 with a six-hour TTL, a call at five hours returns memo with no
        // network, a call at seven hours falls through to a refresh.
        if (memo != null && now - fetchedAtMillis < ttl.toMillis()) {
            return memo;
        }
        // retryNotBeforeMillis is 0 after construction and after any success, so this gate only
        // holds back calls within FAILURE_BACKOFF of a failure; a failure at T blocks until T +
        // 120000 ms.
        if (now >= retryNotBeforeMillis) {
            String live = fetchLive();
            if (live != null) {
                memo = live;
                fetchedAtMillis = now;
                retryNotBeforeMillis = 0L;
                // Written only after memo is set, so a failing disk write still leaves a usable
                // in-memory answer.
                writeCache(live);
                return live;
            }
            // Failed: stay quiet for FAILURE_BACKOFF before trying again, so
            // per-request callers do not each pay a connection timeout.
            retryNotBeforeMillis = now + FAILURE_BACKOFF.toMillis();
        }
        // An expired live answer is preferred to the disk file, since it is at least as recent as
        // what was last written there.
        if (memo != null) {
            return memo;
        }
        // The disk copy is returned without being memoised, so every call during back-off rereads
        // the file until a live fetch succeeds.
        String cached = readCache();
        if (cached != null) {
            return cached;
        }
        return EMPTY;
    }

    /** Whether a list has been fetched live and is held in memory. */
    synchronized boolean hasFreshAnswer() {
        return memo != null;
    }

    /** One GET; {@code null} on any failure or a non-announcement body. */
    private String fetchLive() {
        if (endpoint == null) return null;
        try {
            HttpRequest req = HttpRequest.newBuilder(endpoint)
                    .timeout(requestTimeout)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            // Integer division accepts the whole 2xx range: 200 and 204 pass, 304 and 500 do not.
            if (resp.statusCode() / 100 != 2) {
                log.debug("Announcement fetch returned HTTP {}", resp.statusCode());
                return null;
            }
            String body = resp.body();
            // Only a shape check, so an HTML error page served with 200 is rejected and the
            // previous answer kept.
            if (!looksLikeAnnouncementJson(body)) {
                log.debug("Announcement fetch returned a non-JSON body; ignoring it");
                return null;
            }
            return body;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send() cleared, so the caller's thread still sees
            // it after the null return.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            log.debug("Announcement fetch failed: {}", e.toString());
            return null;
        }
    }

    private static boolean looksLikeAnnouncementJson(String body) {
        if (body == null) return false;
        String trimmed = body.trim();
        // Example: "  {\"announcements\":[]}  " passes after trimming, while "[]" or a body
        // without the key fails; content inside is not validated.
        return trimmed.startsWith("{") && trimmed.endsWith("}") && trimmed.contains("\"announcements\"");
    }

    /** Cached JSON from disk, or {@code null} if there is none. */
    private String readCache() {
        if (cacheFile == null) return null;
        try {
            if (!Files.isRegularFile(cacheFile)) return null;
            String body = Files.readString(cacheFile, StandardCharsets.UTF_8);
            // A truncated or foreign file fails the same shape check and is ignored rather than
            // served.
            if (looksLikeAnnouncementJson(body)) return body;
            log.warn("Cached announcements at {} are unreadable; ignoring them", cacheFile);
            return null;
        } catch (Exception e) {
            log.warn("Could not read the cached announcements: {}", e.toString());
            return null;
        }
    }

    private void writeCache(String body) {
        if (cacheFile == null) return;
        try {
            Path parent = cacheFile.getParent();
            // The folder is created on first write, so a cache location that does not exist yet
            // still works.
            if (parent != null) Files.createDirectories(parent);
            Files.writeString(cacheFile, body, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.warn("Could not cache the announcements: {}", e.toString());
        }
    }

    URI endpoint() {
        return endpoint;
    }

    /**
     * Resolves the {@code /api/public/announcements} URI under the configured
     * admin base, falling back to the default base when the URL is invalid.
     */
    static URI resolveEndpoint(String adminUrl) {
        String base = adminUrl == null || adminUrl.isBlank()
                ? "https://admin-api.example"
                : adminUrl.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        try {
            URI uri = URI.create(base + PATH);
            // A value such as "admin" parses as a relative URI with no host, so it is forced onto
            // the error path and replaced by the default base.
            if (uri.getHost() == null) throw new IllegalArgumentException("no host");
            return uri;
        } catch (IllegalArgumentException e) {
            log.error("Invalid admin URL '{}' for announcements - falling back to the default", adminUrl);
            try {
                return URI.create("https://admin-api.example" + PATH);
            } catch (IllegalArgumentException unreachable) {
                return null;
            }
        }
    }
}
