package com.landabex.backend.service;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Fetches the feature catalogue JSON from the public admin endpoint. When the fetch
 * fails it falls back to the on-disk cache, and then to a copy bundled in the jar.
 */
@Slf4j
@Service
public class FeatureCatalogClient {

    static final Duration CONNECT_TIMEOUT   = Duration.ofSeconds(10);
    static final Duration REQUEST_TIMEOUT   = Duration.ofSeconds(20);
    static final Duration TTL               = Duration.ofHours(6);
    /** After a failed fetch the endpoint is not retried for this long. */
    static final Duration FAILURE_BACKOFF   = Duration.ofMinutes(2);

    /** Stored beside the SQLite database file. */
    static final String CACHE_FILE_NAME = "feature-catalog.cache.json";

    /** The catalogue bundled in the jar, kept distinct from the cache file. */
    private static final String BUNDLED_RESOURCE = "/feature-catalog-bundled.json";

    private static final String PATH = "/api/public/feature-catalog";

    private final URI endpoint;
    private final Path cacheFile;
    private final HttpClient http;
    private final Duration requestTimeout;
    private final Duration ttl;

    // Cached resolved body (the raw JSON string) so repeated polls do not
    // re-hit the public endpoint every time.
    private String memo;
    private long fetchedAtMillis;
    private long retryNotBeforeMillis;

    @Autowired
    public FeatureCatalogClient(
            @Value("${daman.trial.admin-url:https://admin-api.example}") String adminUrl,
            @Value("${spring.datasource.url:}") String datasourceUrl) {
        this(adminUrl, cacheFileBeside(datasourceUrl), CONNECT_TIMEOUT, REQUEST_TIMEOUT, TTL);
    }

    FeatureCatalogClient(String adminUrl, Path cacheFile, Duration connectTimeout,
                         Duration requestTimeout, Duration ttl) {
        this.endpoint = resolveEndpoint(adminUrl);
        this.cacheFile = cacheFile;
        this.requestTimeout = requestTimeout;
        this.ttl = ttl;
        this.http = HttpClient.newBuilder().connectTimeout(connectTimeout).build();
    }

    /**
     * The raw catalogue JSON — always non-null. Order: a fresh live fetch, then the
     * on-disk cache, then the bundled copy.
     */
    public synchronized String current() {
        long now = System.currentTimeMillis();
        if (memo != null && now - fetchedAtMillis < ttl.toMillis()) return memo;

        // Recently failed: serve what we have without touching the network again.
        if (now < retryNotBeforeMillis) {
            if (memo != null) return memo;
            String cached = readCache();
            return cached != null ? cached : bundled();
        }

        String live = fetchLive();
        if (live != null) {
            memo = live;
            fetchedAtMillis = now;
            retryNotBeforeMillis = 0L;
            writeCache(live);
            return live;
        }

        retryNotBeforeMillis = now + FAILURE_BACKOFF.toMillis();
        if (memo != null) return memo;

        // A catalogue cached on a previous run is preferred over the bundled copy.
        String cached = readCache();
        return cached != null ? cached : bundled();
    }

    /** Null on any failure. */
    private String fetchLive() {
        if (endpoint == null) return null;
        try {
            HttpRequest request = HttpRequest.newBuilder(endpoint)
                    .timeout(requestTimeout)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                log.debug("Feature catalog fetch returned HTTP {}", response.statusCode());
                return null;
            }
            String body = response.body();
            // Only accept a body that looks like a catalogue.
            if (!looksLikeJsonObject(body)) {
                log.debug("Feature catalog fetch returned a non-JSON body; ignoring it");
                return null;
            }
            return body;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            log.debug("Feature catalog fetch failed: {}", e.toString());
            return null;
        }
    }

    private static boolean looksLikeJsonObject(String body) {
        if (body == null) return false;
        String trimmed = body.trim();
        return trimmed.startsWith("{") && trimmed.endsWith("}") && trimmed.contains("\"features\"");
    }

    private String readCache() {
        if (cacheFile == null) return null;
        try {
            if (!Files.isRegularFile(cacheFile)) return null;
            String body = Files.readString(cacheFile, StandardCharsets.UTF_8);
            if (looksLikeJsonObject(body)) return body;
            log.warn("Cached feature catalog at {} is unreadable; ignoring it", cacheFile);
            return null;
        } catch (Exception e) {
            log.warn("Could not read the cached feature catalog: {}", e.toString());
            return null;
        }
    }

    private void writeCache(String body) {
        if (cacheFile == null) return;
        try {
            Path parent = cacheFile.getParent();
            if (parent != null) Files.createDirectories(parent);
            Files.writeString(cacheFile, body, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Non-fatal: we have the catalogue in memory, we just will not have it next run.
            log.warn("Could not cache the feature catalog: {}", e.toString());
        }
    }

    private String bundled() {
        try (InputStream in = FeatureCatalogClient.class.getResourceAsStream(BUNDLED_RESOURCE)) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Missing resource: fall back to an empty catalogue.
            log.error("Bundled feature catalog {} is missing from the jar", BUNDLED_RESOURCE);
        } catch (Exception e) {
            log.error("Could not read the bundled feature catalog: {}", e.toString());
        }
        return "{\"currency\":\"USD\",\"features\":[]}";
    }

    /**
     * Puts the cache beside the SQLite file named in the datasource URL. Returns null
     * when the URL is not a SQLite one or no path can be derived from it.
     */
    static Path cacheFileBeside(String datasourceUrl) {
        String prefix = "jdbc:sqlite:";
        if (datasourceUrl != null && datasourceUrl.startsWith(prefix)) {
            try {
                Path dbFile = Path.of(datasourceUrl.substring(prefix.length()));
                Path parent = dbFile.getParent();
                return parent == null ? Path.of(CACHE_FILE_NAME) : parent.resolve(CACHE_FILE_NAME);
            } catch (InvalidPathException e) {
                log.warn("Could not derive a feature-catalog cache path from the datasource URL: {}", e.getMessage());
                return null;
            }
        }
        // No SQLite file to sit beside, so the catalogue is not cached.
        return null;
    }

    /** Builds the catalogue endpoint from the admin URL, falling back to the default host. */
    static URI resolveEndpoint(String adminUrl) {
        String base = (adminUrl == null || adminUrl.isBlank())
                ? "https://admin-api.example" : adminUrl.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        try {
            URI uri = URI.create(base + PATH);
            if (uri.getHost() == null) throw new IllegalArgumentException("no host");
            return uri;
        } catch (IllegalArgumentException e) {
            log.error("Invalid admin URL '{}' for the feature catalog - falling back to the default", adminUrl);
            try {
                return URI.create("https://admin-api.example" + PATH);
            } catch (IllegalArgumentException unreachableInPractice) {
                return null;
            }
        }
    }
}
