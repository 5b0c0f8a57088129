/*
 * Stores, indexes and serves the pictures on product cards and packaging cards through two
 * matching sets of endpoints that share one validator, one byte server and one version function.
 * An upload passes validated, length first and then the pattern, and is saved whole as a data URL;
 * the returned version comes from the saved row's updatedAt. The index endpoints pair each id with
 * that version so a client can tell a changed picture from a cached one. The raw endpoints decode
 * the stored data URL back into bytes behind a year-long immutable cache header. Uploading and
 * deleting need ADMIN or EDIT_CARD_IMAGE, and listing needs ADMIN or USER.
 */
package com.landabex.backend.controller;

import com.landabex.backend.entity.PackagingImage;
import com.landabex.backend.entity.ProductImage;
import com.landabex.backend.repository.PackagingImageRepository;
import com.landabex.backend.repository.ProductImageRepository;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * POS product and packaging card pictures, stored as data URLs.
 *
 * <p>Each picture's version is its row's {@code updatedAt}, so a re-uploaded photo gets a
 * new version.
 */
@RestController
@RequestMapping("/api/product-images")
@RequiredArgsConstructor
public class ProductImageController {

    /**
     * Upper bound on an uploaded data URL. Checked BEFORE the pattern so an oversized payload
     * never reaches the regex.
     */
    private static final int MAX_DATA_URL_CHARS = 400_000;

    /** A base64 data URL carrying a PNG, JPEG or WebP; anything else is refused. */
    private static final Pattern DATA_URL = Pattern.compile(
            "^data:image/(png|jpe?g|webp);base64,[A-Za-z0-9+/]+={0,2}$");

    /**
     * Product pictures, looked up by the product id.
     */
    private final ProductImageRepository productImageRepository;
    /** Pictures of packaging variants, keyed by the packaging id. */
    private final PackagingImageRepository packagingImageRepository;

    /** Every product id that currently has a picture, with its version. */
    @GetMapping("/index")
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public List<IndexEntry> index() {
        // Each row is read as an id at index 0 and an updatedAt at index 1; the casts fail if the
        // query returns other types.
        return productImageRepository.findIndexRows().stream()
                .map(r -> new IndexEntry((Long) r[0], versionOf((LocalDateTime) r[1])))
                .toList();
    }

    /** Serves the product picture's bytes, not a JSON wrapper; 404 when there is none. */
    @GetMapping("/{productId}/raw")
    public ResponseEntity<byte[]> raw(@PathVariable Long productId) {
        // A product with no stored row answers 404 through the ResponseStatusException.
        ProductImage stored = productImageRepository.findById(productId)
                .orElseThrow(() -> new ResponseStatusException(
                        HttpStatus.NOT_FOUND, "No picture for product " + productId));
        return serve(stored.getImage());
    }

    /** Stores a validated data URL and returns the picture's new version. */
    @PutMapping("/{productId}")
    @PreAuthorize("hasRole('ADMIN') or hasAuthority('EDIT_CARD_IMAGE')")
    public IndexEntry put(@PathVariable Long productId, @RequestBody ImagePayload payload) {
        String image = validated(payload);
        // updatedAt is passed as null and the version is read from the saved entity, so if that
        // entity comes back without an updatedAt the version reported is 0.
        ProductImage saved = productImageRepository.save(new ProductImage(productId, image, null));
        return new IndexEntry(productId, versionOf(saved.getUpdatedAt()));
    }

    @DeleteMapping("/{productId}")
    @PreAuthorize("hasRole('ADMIN') or hasAuthority('EDIT_CARD_IMAGE')")
    public void delete(@PathVariable Long productId) {
        // Deletes by product id only; the response has no body.
        productImageRepository.deleteById(productId);
    }

    /** Every packaging id that currently carries its own picture, with its version. */
    @GetMapping("/packaging-index")
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public List<PackagingIndexEntry> packagingIndex() {
        // Rows have the same layout as the product index: id first, then updatedAt.
        return packagingImageRepository.findIndexRows().stream()
                .map(r -> new PackagingIndexEntry((Long) r[0], versionOf((LocalDateTime) r[1])))
                .toList();
    }

    /** Bytes, not a wrapped body — see {@link #raw}. */
    @GetMapping("/packaging/{packagingId}/raw")
    public ResponseEntity<byte[]> packagingRaw(@PathVariable Long packagingId) {
        // A packaging id with no stored row answers 404.
        PackagingImage stored = packagingImageRepository.findById(packagingId)
                .orElseThrow(() -> new ResponseStatusException(
                        HttpStatus.NOT_FOUND, "No picture for packaging " + packagingId));
        return serve(stored.getImage());
    }

    @PutMapping("/packaging/{packagingId}")
    @PreAuthorize("hasRole('ADMIN') or hasAuthority('EDIT_CARD_IMAGE')")
    public PackagingIndexEntry putPackaging(@PathVariable Long packagingId,
                                            @RequestBody ImagePayload payload) {
        String image = validated(payload);
        // The version again comes from the saved entity's updatedAt rather than from the null
        // passed in.
        PackagingImage saved = packagingImageRepository.save(
                new PackagingImage(packagingId, image, null));
        return new PackagingIndexEntry(packagingId, versionOf(saved.getUpdatedAt()));
    }

    @DeleteMapping("/packaging/{packagingId}")
    @PreAuthorize("hasRole('ADMIN') or hasAuthority('EDIT_CARD_IMAGE')")
    public void deletePackaging(@PathVariable Long packagingId) {
        // Removes the packaging picture only; the product picture is stored separately and stays.
        packagingImageRepository.deleteById(packagingId);
    }

    /** Shared by both asset kinds: length first, then the typed pattern. */
    private static String validated(ImagePayload payload) {
        // A null payload or a null image becomes an empty string, which then fails the pattern and
        // gives 400; trimming happens before the length is measured.
        String image = payload == null || payload.getImage() == null ? "" : payload.getImage().trim();
        // Measured on the trimmed text, so a value of 400,001 characters gets 413 without the
        // pattern ever being run.
        if (image.length() > MAX_DATA_URL_CHARS) {
            throw new ResponseStatusException(HttpStatus.PAYLOAD_TOO_LARGE,
                    "Picture is too large even after downscaling — " + image.length()
                            + " characters against a limit of " + MAX_DATA_URL_CHARS);
        }
        // Accepts png, jpg, jpeg and webp, with at least one base64 character and at most two
        // trailing equals signs; line breaks or spaces inside the data fail the match.
        if (!DATA_URL.matcher(image).matches()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Picture must be a base64 PNG, JPEG or WebP data URL");
        }
        return image;
    }

    /**
     * Serves one stored data URL as raw bytes with the media type it names (JPEG when it
     * names none), cached for a year as immutable. A malformed or non-base64 value is a 422.
     */
    private static ResponseEntity<byte[]> serve(String dataUrl) {
        // Everything before the first comma is the header and everything after it is the base64
        // body; a value without a comma answers 422.
        int comma = dataUrl.indexOf(',');
        if (comma < 0) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Stored picture is malformed");
        }
        String meta = dataUrl.substring(0, comma);
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(dataUrl.substring(comma + 1));
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Stored picture is not valid base64");
        }
        // A header such as data:image/webp;base64 yields image/webp; a header that lacks the data:
        // prefix or a semicolon falls back to image/jpeg.
        String contentType = meta.startsWith("data:") && meta.contains(";")
                ? meta.substring("data:".length(), meta.indexOf(';'))
                : "image/jpeg";
        // The response is marked public and immutable for a year, so a changed picture shows up
        // only through a new version in the index.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(contentType))
                .cacheControl(CacheControl.maxAge(365, TimeUnit.DAYS).cachePublic().immutable())
                .body(bytes);
    }

    /** Epoch millis of {@code updatedAt} in the JVM's default zone; 0 when absent. */
    private static long versionOf(LocalDateTime updatedAt) {
        // A missing timestamp maps to version 0.
        if (updatedAt == null) return 0;
        // The conversion uses the JVM's default zone, so if that zone changes, every version
        // shifts and clients see every picture as changed.
        return updatedAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * An index row: the product id together with its picture version in epoch milliseconds.
     */
    public record IndexEntry(Long productId, long version) {}

    /**
     * The same as IndexEntry, but keyed by the packaging id.
     */
    public record PackagingIndexEntry(Long packagingId, long version) {}

    @Data
    public static class ImagePayload {
        private String image;
    }
}
