/*
 * Keeps a local disk copy of each announcement image, keyed by slug and an optional version.
 * pathFor validates the slug, maps slug and version to a file name in one folder, and returns that
 * file when it already exists. On a miss it calls the synchronized download. download fetches the
 * image from the admin base, checks that it is a non-empty image response, and moves it into place
 * from a temp file. After a versioned download succeeds, files left by the slug's other versions
 * are deleted. A null folder disables caching entirely.
 */
package com.landabex.backend.service;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Caches announcement images locally: fetched once from the admin public
 * endpoint, stored in a folder beside the feature catalog cache file, and
 * served from disk afterwards without re-fetching.
 *
 * <p>Versioning uses {@code <slug>@<version>} file names: a given version only
 * ever materialises one file on disk, and the previous version is swept the
 * first time the next one is cached.
 */
@Slf4j
@Service
public class AnnouncementImageCache {

    /** Plain slug; the restriction doubles as path-traversal defence. */
    private static final Pattern SLUG = Pattern.compile("^[a-z0-9][a-z0-9-]{0,63}$");

    /**
     * Characters a version token may keep: letters and digits only. Anything
     * else is stripped, so the version can never carry a separator, a dot or
     * a path element.
     */
    private static final Pattern NOT_PLAIN = Pattern.compile("[^a-zA-Z0-9]+");

    /** Upper bound on the version's length in the file name. */
    private static final int VERSION_MAX = 32;

    /** Delimiter between the slug and the version inside a file name. */
    private static final char VERSION_MARK = '@';

    /**
     * Subfolder created beside the feature catalog cache file by imageDirBeside.
     */
    private static final String DIR_NAME = "announcement-images";
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    /**
     * Normalised in the constructor the same way AnnouncementClient builds its endpoint: the
     * default base when blank, trimmed, with trailing slashes removed.
     */
    private final String adminBase;
    /**
     * Null when no location can be derived from the datasource URL; every pathFor call then
     * returns empty without touching the network.
     */
    private final Path dir;
    private final HttpClient http;
    private final Duration requestTimeout;

    @Autowired
    public AnnouncementImageCache(
            @Value("${daman.trial.admin-url:https://admin-api.example}") String adminUrl,
            @Value("${spring.datasource.url:}") String datasourceUrl) {
        this(adminUrl, imageDirBeside(datasourceUrl), CONNECT_TIMEOUT, REQUEST_TIMEOUT);
    }

    /** Package-private for tests. */
    AnnouncementImageCache(String adminUrl, Path dir, Duration connectTimeout, Duration requestTimeout) {
        String base = adminUrl == null || adminUrl.isBlank()
                ? "https://admin-api.example"
                : adminUrl.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        this.adminBase = base;
        this.dir = dir;
        this.requestTimeout = requestTimeout;
        this.http = HttpClient.newBuilder().connectTimeout(connectTimeout).build();
    }

    /**
     * The on-disk location of the slug's image, downloading it on first use,
     * or empty when it cannot be served.
     * Version-less convenience for {@link #pathFor(String, String)}.
     */
    public Optional<Path> pathFor(String slug) {
        return pathFor(slug, null);
    }

    /**
     * The on-disk location of the slug's image for a given version, downloading
     * it on first use, or empty when it cannot be served.
     *
     * <p>Each version caches to its own file ({@code <slug>@<version>}), so a
     * given version only ever materialises one file; a miss for a new version
     * fetches the image for that version. Once the new version is cached the
     * previous version's file is swept, so obsolete media does not accumulate.
     */
    public Optional<Path> pathFor(String slug, String version) {
        // The pattern needs a lowercase letter or digit first and at most 64 characters, so
        // "../x", "News" and "" are rejected before any path is built.
        if (slug == null || !SLUG.matcher(slug).matches()) return Optional.empty();
        if (dir == null) return Optional.empty();
        String stamp = plainVersion(version);
        // Example: slug "news" with version "v1.2" maps to "news@v12"; a null or all-punctuation
        // version maps to plain "news".
        Path file = stamp.isEmpty() ? dir.resolve(slug) : dir.resolve(slug + VERSION_MARK + stamp);
        // A hit is served without taking the download lock or touching the network.
        if (Files.isRegularFile(file)) return Optional.of(file);
        // The raw version goes into the query string, while the file name uses the flattened
        // stamp, so "v1.2" and "v12" share one cached file.
        Optional<Path> downloaded;
        synchronized (this) {
            downloaded = download(slug, file, version);
            // A newly cached version: drop whatever older files this slug left behind.
            if (downloaded.isPresent() && !stamp.isEmpty()) sweepOlderVersions(slug, file);
        }
        return downloaded;
    }

    /**
     * Flattens an opaque version token to plain alphanumerics, keeping at most
     * the last {@value #VERSION_MAX} chars. Returns {@code ""} when nothing plain
     * is left (or the version is blank), which callers treat as version-less.
     * Because non-alphanumerics are stripped, the result can never contain
     * a path separator, dot or reserved file-name character.
     */
    private static String plainVersion(String version) {
        if (version == null) return "";
        // Example: " v1.2-beta " trims and strips to "v12beta".
        String plain = NOT_PLAIN.matcher(version.trim()).replaceAll("");
        // Keeping the tail means a 40-character token keeps its last 32 characters, where version
        // tokens usually differ.
        return plain.length() <= VERSION_MAX ? plain : plain.substring(plain.length() - VERSION_MAX);
    }

    /**
     * Deletes cached files for {@code slug} other than {@code keep}: the older
     * versions superseded once a new one has been cached. Best-effort; a
     * failure to list the folder is only logged.
     */
    private void sweepOlderVersions(String slug, Path keep) {
        try (Stream<Path> files = Files.list(dir)) {
            // Matches the bare slug or the slug followed by '@'; for slug "news", "news-2@x" and
            // the "news-…part" temp files are not touched.
            files.filter(f -> {
                        String name = f.getFileName().toString();
                        return name.equals(slug) || name.startsWith(slug + VERSION_MARK);
                    })
                    .filter(f -> !f.equals(keep))
                    .forEach(f -> { try { Files.deleteIfExists(f); } catch (Exception ignore) { } });
        } catch (Exception e) {
            log.debug("Could not sweep older announcement images for {}: {}", slug, e.toString());
        }
    }

    /** Downloads the image for {@code version} (or version-less) to {@code file}. */
    private synchronized Optional<Path> download(String slug, Path file, String version) {
        // A concurrent caller may have produced the file while we waited on the lock.
        if (Files.isRegularFile(file)) return Optional.of(file);
        // Stays non-null only while a partially written temp file exists, which tells the finally
        // block to delete it.
        Path temp = null;
        try {
            // Safe to concatenate because the slug passed the pattern and queryFor URL-encodes the
            // version.
            URI uri = URI.create(adminBase + "/api/public/announcements/" + slug + "/image" + queryFor(version));
            HttpRequest req = HttpRequest.newBuilder(uri)
                    .timeout(requestTimeout)
                    .header("Accept", "image/png, image/jpeg")
                    .GET()
                    .build();
            HttpResponse<byte[]> resp = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
            if (resp.statusCode() / 100 != 2) {
                log.debug("Announcement image {} returned HTTP {}", slug, resp.statusCode());
                return Optional.empty();
            }
            // A missing header becomes "", so a response with no declared type is rejected just
            // like an HTML error page.
            String type = resp.headers().firstValue("Content-Type").orElse("").toLowerCase(Locale.ROOT);
            if (!type.startsWith("image/")) {
                log.debug("Announcement image {} came back as {}; not caching it", slug, type);
                return Optional.empty();
            }
            byte[] body = resp.body();
            if (body == null || body.length == 0) return Optional.empty();
            Files.createDirectories(dir);
            // The temp file sits in the target folder, so the following move stays within one
            // directory and readers never see a half-written image under the final name.
            temp = Files.createTempFile(dir, slug + "-", ".part");
            Files.write(temp, body);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            // Cleared after the move, so the finally block does not delete the file that now lives
            // at its final path.
            temp = null;
            return Optional.of(file);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Optional.empty();
        } catch (Exception e) {
            log.debug("Could not cache announcement image {}: {}", slug, e.toString());
            return Optional.empty();
        } finally {
            if (temp != null) {
                try { Files.deleteIfExists(temp); } catch (Exception ignore) { }
            }
        }
    }

    /** {@code ?v=<encoded version>} for the public image endpoint, or empty when version-less. */
    private static String queryFor(String version) {
        // A blank version sends no query, matching plainVersion's treatment of it as version-less
        // for the file name.
        if (version == null || version.isBlank()) return "";
        return "?v=" + URLEncoder.encode(version.trim(), StandardCharsets.UTF_8);
    }

    /**
     * {@code announcement-images} folder beside the feature catalog cache file,
     * or {@code null} when no cache file location can be derived from the
     * datasource URL.
     */
    static Path imageDirBeside(String datasourceUrl) {
        Path cacheFile = FeatureCatalogClient.cacheFileBeside(datasourceUrl);
        if (cacheFile == null) return null;
        Path parent = cacheFile.getParent();
        // A cache file with no parent directory leaves the folder relative to the working
        // directory.
        return parent == null ? Path.of(DIR_NAME) : parent.resolve(DIR_NAME);
    }
}
