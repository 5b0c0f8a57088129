/*
 * Sends the locally stored licence key to the admin server's renewal endpoint, turns the HTTP
 * status and JSON body into an Outcome, and applies any fresh key through LicenseService. The
 * constructor resolves the endpoint once and builds a single HttpClient that every checkForRenewal
 * call reuses. Each call reads the licence file, posts it, classifies the response, and only on a
 * 200 response with a usable key passes that key to attemptRenewal.
 */
package com.landabex.backend.service;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Asks the admin server whether this machine's licence can be renewed.
 *
 * <p>The current licence key is sent to {@code POST /api/license/renewal};
 * a 200 response carries a {@code { licenseKey }} body whose key is applied
 * through {@link LicenseService#attemptRenewal}.
 *
 * <p>Redirects are never followed, connect and request timeouts are set, and
 * every result is mapped to a typed {@link Outcome}. A transport error is a
 * distinct {@link Outcome.Unreachable} so an offline site is not reported as a
 * licence refusal.
 */
@Slf4j
@Service
public class LicenseRenewalClient {

    /** Connect + request timeouts. */
    static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    /**
     * Set on each request and separate from the connect timeout, so a slow server response ends
     * after this long even once a connection is made.
     */
    static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);

    /**
     * What a renewal check could learn. {@link Renewed} means a fresh licence
     * key was applied.
     */
    public sealed interface Outcome {
        /** A fresh licence was applied; {@code expiresAt} is the detail reported by the renewal. */
        record Renewed(String expiresAt) implements Outcome {}
        /** The licence was already current. */
        record Unchanged() implements Outcome {}
        /** Refused; {@code code} is a stable snake_case token. */
        record Refused(String code) implements Outcome {}
        /** Transport failure, or a 3xx/5xx response. */
        record Unreachable(String detail) implements Outcome {}
    }

    private final LicenseService licenseService;
    private final ObjectMapper objectMapper;
    /** The renewal endpoint resolved from the admin URL. */
    private final URI endpoint;
    /**
     * Built once in the constructor with the connect timeout and no redirect following, then
     * shared by all calls.
     */
    private final HttpClient http;
    private final Duration requestTimeout;

    /**
     * Spring uses this constructor; when the property is unset, a built-in default admin URL is
     * used.
     */
    @Autowired
    public LicenseRenewalClient(@Value("${daman.trial.admin-url:https://admin-api.vendor.example}") String adminUrl,
                                LicenseService licenseService, ObjectMapper objectMapper) {
        this(adminUrl, licenseService, objectMapper, CONNECT_TIMEOUT, REQUEST_TIMEOUT);
    }

    /** Allows custom timeouts; the Spring constructor uses the defaults above. */
    LicenseRenewalClient(String adminUrl, LicenseService licenseService, ObjectMapper objectMapper,
                         Duration connectTimeout, Duration requestTimeout) {
        // A null or blank URL falls back to the default, and trailing slashes are removed so that
        // an input ending in "/" does not produce "//api/license/renewal".
        String base = (adminUrl == null || adminUrl.isBlank())
                ? "https://admin-api.vendor.example" : adminUrl.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        URI uri;
        try {
            uri = URI.create(base + "/api/license/renewal");
            // URI.create throws IllegalArgumentException on malformed input; a string that parses
            // but has no host is made to throw too, so both cases take the same fallback.
            if (uri.getHost() == null) throw new IllegalArgumentException("no host");
        } catch (IllegalArgumentException e) {
            log.error("Invalid admin URL '{}' for licence renewal - falling back to the default", adminUrl);
            uri = URI.create("https://admin-api.vendor.example/api/license/renewal");
        }
        this.endpoint = uri;
        this.licenseService = licenseService;
        this.objectMapper = objectMapper;
        this.requestTimeout = requestTimeout;
        // Because redirects are never followed, a 3xx response reaches the status mapping and
        // becomes Unreachable.
        this.http = HttpClient.newBuilder()
                .connectTimeout(connectTimeout)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /**
     * Ask the server whether this machine's licence can be renewed, and
     * apply it if so.
     */
    public Outcome checkForRenewal() {
        // With no key on disk, Refused is returned before any network call is made.
        String currentKey = licenseService.readLicenseFileQuietly();
        if (currentKey == null || currentKey.isBlank()) {
            // No licence on disk: there is nothing to renew from.
            return new Outcome.Refused("no_local_license");
        }

        HttpRequest request;
        try {
            // The body is a JSON object with the single field licenseKey. Any runtime failure
            // while serialising or building the request becomes internal_error.
            String body = objectMapper.writeValueAsString(Map.of("licenseKey", currentKey));
            request = HttpRequest.newBuilder(endpoint)
                    .timeout(requestTimeout)
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
        } catch (RuntimeException e) {
            log.error("Licence renewal request could not be built", e);
            return new Outcome.Refused("internal_error");
        }

        HttpResponse<String> resp;
        try {
            resp = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets the calling thread, such as the scheduler being
            // shut down, see the interruption.
            Thread.currentThread().interrupt();
            return new Outcome.Unreachable("interrupted");
        } catch (IOException | RuntimeException e) {
            // e.g. connection, timeout or TLS failures.
            log.debug("Licence renewal unreachable: {}", e.toString());
            // Only the exception's simple class name is returned as the detail, while the full
            // text is logged at debug level.
            return new Outcome.Unreachable(e.getClass().getSimpleName());
        }

        int code = resp.statusCode();
        // The order of checks matters: 5xx and 3xx responses are treated as Unreachable before any
        // refusal codes. A 302 gives "HTTP 302", 404 has its own code, and a status such as 401
        // maps to unexpected_response.
        if (code >= 500 || (code >= 300 && code < 400)) return new Outcome.Unreachable("HTTP " + code);
        if (code == 404) return new Outcome.Refused("no_license_for_machine");
        if (code != 200) {
            String error = switch (code) {
                case 400 -> "invalid_license";
                case 429 -> "rate_limited";
                case 413 -> "invalid_request";
                default -> "unexpected_response";
            };
            return new Outcome.Refused(error);
        }

        // 200: pull the fresh licence key from the response body.
        String freshEnvelope;
        try {
            // A body that is not an object, has no licenseKey, or holds a non-string value such as
            // a number leaves freshEnvelope null, which then becomes invalid_response.
            JsonNode node = objectMapper.readTree(resp.body());
            JsonNode k = node == null ? null : node.get("licenseKey");
            freshEnvelope = (k != null && k.isString()) ? k.asString() : null;
        } catch (RuntimeException e) {
            return new Outcome.Refused("invalid_response");
        }
        if (freshEnvelope == null || freshEnvelope.isBlank()) {
            return new Outcome.Refused("invalid_response");
        }

        // Apply the fresh key through LicenseService.
        LicenseService.RenewalResult result = licenseService.attemptRenewal(freshEnvelope);
        // RENEWED and REPLACED_LOCKED both map to Renewed, with the result's detail used as
        // expiresAt. Because this is a switch expression over an enum, a new RenewalResult outcome
        // stops it compiling until that outcome is mapped.
        return switch (result.outcome()) {
            case RENEWED -> new Outcome.Renewed(result.detail());
            case REPLACED_LOCKED -> new Outcome.Renewed(result.detail());
            case UNCHANGED -> new Outcome.Unchanged();
            case REJECTED -> {
                log.warn("Licence from the admin server was not applied: {}", result.detail());
                yield new Outcome.Refused("rejected");
            }
        };
    }

    /** The resolved renewal endpoint. */
    URI endpoint() {
        // Package-private accessor that exposes the endpoint after URL normalisation and any
        // fallback.
        return endpoint;
    }
}
