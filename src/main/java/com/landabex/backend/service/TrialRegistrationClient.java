package com.landabex.backend.service;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Client for the "register / restore trial" API on the activation server.
 *
 * <p>The request body is the machine binding plus the onboarding profile
 * (shopName / phone / address / storeType / hasTables / baseCurrency / restoreOnly).
 * On success the server returns a licence key, which is activated through
 * {@link LicenseService}, the same path a pasted key takes.
 *
 * <p>The outcome is a sealed decision the caller can branch on without parsing HTTP or
 * JSON:
 * <ul>
 *   <li>an <strong>unreachable</strong> server (timeout, DNS, TLS, refused, a redirect or a
 *       5xx answer) yields {@code Unreachable} with a short detail.</li>
 *   <li>a <strong>refusal</strong> yields {@code Refused} with a stable code mapped from the
 *       HTTP status.</li>
 * </ul>
 */
@Slf4j
@Service
public class TrialRegistrationClient {

    /**
     * Hosted-trial endpoint base. Bare host, no path — this client appends
     * {@code /api/trial/register}. Overridden by {@code daman.trial.admin-url}.
     */
    static final String DEFAULT_ADMIN_URL = "https://admin-api.vendor.example";

    static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);

    private final URI endpoint;
    private final LicenseService licenseService;
    private final ObjectMapper objectMapper;
    private final Duration connectTimeout;
    private final Duration requestTimeout;
    private final HttpClient http;

    /**
     * The onboarding profile sent with a register call. {@code restoreOnly} marks this as a
     * "welcome back" install ("I already have an account").
     */
    public record TrialRegisterRequest(String shopName,
                                       String phone,
                                       String address,
                                       String storeType,
                                       Boolean hasTables,
                                       String baseCurrency,
                                       Boolean restoreOnly) {}

    /**
     * The result of a register call. {@code Activated}/{@code Refused} are decisions;
     * {@code Unreachable} means no decision was reached at all. {@code Refused.code} is a
     * stable code (e.g. {@code "trials_disabled"}, {@code "trial_already_used"},
     * {@code "rate_limited"}, {@code "save_failed"} when the issued key would not persist).
     */
    public sealed interface TrialOutcome
            permits TrialOutcome.Activated, TrialOutcome.Refused, TrialOutcome.Unreachable {
        record Activated() implements TrialOutcome { }
        record Refused(String code) implements TrialOutcome { }
        record Unreachable(String detail) implements TrialOutcome { }
    }

    @Autowired
    public TrialRegistrationClient(
            @Value("${daman.trial.admin-url:" + DEFAULT_ADMIN_URL + "}") String adminUrl,
            LicenseService licenseService,
            ObjectMapper objectMapper) {
        this(adminUrl, licenseService, objectMapper, CONNECT_TIMEOUT, REQUEST_TIMEOUT);
    }

    /** Package-visible constructor taking explicit timeouts. */
    TrialRegistrationClient(String adminUrl,
                            LicenseService licenseService,
                            ObjectMapper objectMapper,
                            Duration connectTimeout,
                            Duration requestTimeout) {
        String base = (adminUrl == null || adminUrl.isBlank())
                ? DEFAULT_ADMIN_URL : adminUrl.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        URI uri;
        try {
            uri = URI.create(base + "/api/trial/register");
            if (uri.getHost() == null) {
                throw new IllegalArgumentException("no host");
            }
        } catch (IllegalArgumentException e) {
            log.error("Invalid trial admin URL '{}' - falling back to the default", adminUrl);
            uri = URI.create(DEFAULT_ADMIN_URL + "/api/trial/register");
        }
        this.endpoint = uri;
        this.licenseService = licenseService;
        this.objectMapper = objectMapper;
        this.connectTimeout = connectTimeout;
        this.requestTimeout = requestTimeout;
        // Redirects are never followed; a 3xx answer is reported as unreachable.
        this.http = HttpClient.newBuilder()
                .connectTimeout(this.connectTimeout)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /**
     * Ask the activation server to register (or restore) the trial for this machine.
     */
    public TrialOutcome register(TrialRegisterRequest req) {
        HttpRequest request;
        try {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("machineId", licenseService.getMachineId());
            payload.put("deviceInfo",
                    System.getProperty("os.name") + " " + System.getProperty("os.arch"));
            payload.put("shopName", req.shopName());
            payload.put("phone", req.phone());
            payload.put("address", req.address());
            payload.put("storeType", req.storeType());
            payload.put("hasTables", req.hasTables());
            payload.put("baseCurrency", req.baseCurrency());
            payload.put("restoreOnly", req.restoreOnly());
            request = HttpRequest.newBuilder(endpoint)
                    .timeout(requestTimeout)
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers
                            .ofString(objectMapper.writeValueAsString(payload)))
                    .build();
        } catch (RuntimeException e) {
            // Local problem (e.g. the machine-id read threw), so not "unreachable".
            log.error("Trial registration request could not be built", e);
            return new TrialOutcome.Refused("internal_error");
        }

        HttpResponse<String> resp;
        try {
            resp = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new TrialOutcome.Unreachable("interrupted");
        } catch (IOException | RuntimeException e) {
            // Timeout, DNS, refused, TLS failure, malformed URL — all the same
            // answer to the install screen: no server, no decision.
            log.warn("Trial registration unreachable: {}", e.toString());
            return new TrialOutcome.Unreachable(
                    e.getClass().getSimpleName()
                            + (e.getMessage() != null ? ": " + e.getMessage() : ""));
        }

        int code = resp.statusCode();
        if (code == 200) {
            return activateFrom(resp.body());
        }
        if (code >= 500 || (code >= 300 && code < 400)) {
            return new TrialOutcome.Unreachable("HTTP " + code);
        }
        return new TrialOutcome.Refused(switch (code) {
            case 403 -> "trials_disabled";
            case 409 -> "trial_already_used";
            case 429 -> "rate_limited";
            case 404 -> errorCodeIs(resp.body(), "no_trial_for_machine")
                    ? "no_trial_for_machine" : "unexpected_response";
            case 400, 413 -> "invalid_request";
            default -> "unexpected_response";
        });
    }

    /** Whether the admin server's error body carries the given canonical code. */
    private boolean errorCodeIs(String body, String expected) {
        try {
            JsonNode node = objectMapper.readTree(body);
            JsonNode err = node == null ? null : node.get("error");
            return err != null && err.isString() && expected.equals(err.asString());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** 200 → take the issued key and activate it through {@link LicenseService}, the
     *  exact path a pasted key takes. A key that fails verification is a refusal. */
    private TrialOutcome activateFrom(String responseBody) {
        String key = null;
        try {
            JsonNode node = objectMapper.readTree(responseBody);
            JsonNode k = node == null ? null : node.get("licenseKey");
            if (k != null && k.isString()) {
                key = k.asString();
            }
        } catch (RuntimeException e) {
            // unreadable 200 body: no key
        }
        if (key == null || key.isBlank()) {
            return new TrialOutcome.Refused("invalid_response");
        }
        Map<String, Object> result = licenseService.activate(key);
        if (Boolean.TRUE.equals(result.get("success"))) {
            return new TrialOutcome.Activated();
        }
        log.warn("Trial licence from admin server failed verification: {}", result.get("message"));
        // A failure to store the key is reported separately from an invalid key.
        Object msg = result.get("message");
        if (msg instanceof String m && m.startsWith("Failed to save license")) {
            return new TrialOutcome.Refused("save_failed");
        }
        return new TrialOutcome.Refused("invalid_license");
    }
}
