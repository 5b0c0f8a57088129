/*
 * Serves the app's announcement document, records that it was seen, and serves cached announcement
 * images. The document text comes from AnnouncementClient.current() and is handed to
 * AnnouncementSeenService twice over: GET asks it for the hasNew flag, and POST /seen asks it for
 * the newest timestamp in that text and then stores it with markSeen. Images are located through
 * AnnouncementImageCache, read from disk on each request, and labelled with a type taken from
 * their first bytes. The controller keeps no state of its own beyond its three collaborators.
 */
package com.landabex.backend.controller;

import com.landabex.backend.service.AnnouncementClient;
import com.landabex.backend.service.AnnouncementImageCache;
import com.landabex.backend.service.AnnouncementSeenService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * {@code /api/announcements} — the app's notices.
 *
 * <p>Every response carries the live {@code hasNew} flag.
 *
 * <p>{@code POST /seen} moves the seen mark to the newest notice's timestamp.
 *
 * <p>A document is a plain JSON object; {@code hasNew} is inserted as its first key in the
 * raw text rather than by re-serialising it.
 */
@Slf4j
@RestController
@RequiredArgsConstructor
public class AnnouncementController {

    private final AnnouncementClient client;
    private final AnnouncementImageCache images;
    private final AnnouncementSeenService seen;

    /**
     * Serves the current announcement document with the {@code hasNew} flag inserted.
     *
     * @return the announcement JSON with {@code hasNew} prepended.
     */
    @GetMapping(value = "/api/announcements", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> announcements() {
        String body = client.current();
        boolean hasNew = seen.hasNew(body);
        // Trimming lets a body with leading whitespace still pass the opening-brace check below; a
        // body that does not start with a brace goes out unchanged and without the flag.
        String withFlag = body.trim();
        // Prepend hasNew as the first key of the JSON object.
        if (withFlag.startsWith("{")) {
            // Splices the flag in after the opening brace, so {"items":[1]} becomes
            // {"hasNew":true,"items":[1]} with the rest of the text untouched.
            withFlag = "{\"hasNew\":" + hasNew + "," + withFlag.substring(1);
        }
        return ResponseEntity.ok(withFlag);
    }

    /**
     * Marks everything currently published as seen.
     *
     * @return 200 always.
     */
    @PostMapping("/api/announcements/seen")
    public ResponseEntity<Void> markSeen() {
        // The document is fetched again here rather than taken from an earlier GET, so the mark
        // follows whatever is published when the POST arrives; a null newest leaves the mark alone
        // and still answers 200.
        Instant newest = seen.newestIn(client.current());
        if (newest != null) {
            seen.markSeen(newest);
        }
        return ResponseEntity.ok().build();
    }

    /**
     * Serves one locally cached announcement image. A request carrying the upstream version as
     * {@code ?v=} gets a year of immutable caching; one without it is cached for six hours.
     *
     * @param slug the image's name.
     * @param version the upstream file version, when the catalog carried one.
     * @return the image, or 404 when it isn't cached or can't be read.
     */
    @GetMapping("/api/announcements/{slug}/image")
    public ResponseEntity<byte[]> image(@PathVariable String slug,
            @RequestParam(value = "v", required = false) String version) {
        Optional<Path> file = images.pathFor(slug, version);
        if (file.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        try {
            byte[] bytes = Files.readAllBytes(file.get());
            // A blank v is treated like a missing one and gets the six-hour lifetime; both
            // lifetimes are private, so only the client may cache the image.
            CacheControl cache = (version == null || version.isBlank())
                    ? CacheControl.maxAge(Duration.ofHours(6)).cachePrivate()
                    : CacheControl.maxAge(Duration.ofDays(365)).cachePrivate().immutable();
            return ResponseEntity.ok()
                    .contentType(sniff(bytes))
                    .cacheControl(cache)
                    .body(bytes);
        } catch (Exception e) {
            // Unreadable — render as missing.
            log.debug("Could not read the cached announcement image {}: {}", slug, e.toString());
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * The served type follows the bytes rather than the file name: JPEG when the bytes start
     * with the JPEG marker, PNG for anything else.
     */
    private static MediaType sniff(byte[] bytes) {
        // The length check keeps the index reads in range; FF D8 FF is the JPEG start-of-image
        // marker followed by another marker byte, and every other file, whatever its real format,
        // is labelled PNG.
        if (bytes.length >= 3
                && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8 && (bytes[2] & 0xFF) == 0xFF) {
            return MediaType.IMAGE_JPEG;
        }
        return MediaType.IMAGE_PNG;
    }
}
