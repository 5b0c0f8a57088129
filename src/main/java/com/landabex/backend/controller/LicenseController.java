/*
 * Licence, trial and renewal endpoints under /api/license that delegate to LicenseService,
 * TrialRegistrationClient, LicenseRenewalClient and PackagedClientFeatures. Activation rejects a
 * missing key itself and otherwise lets the service's success flag pick between 200 and 400. Trial
 * registration and renewal checks turn the clients' outcome objects into flat maps and always
 * answer 200, so a failure reaches the UI as an errorCode rather than an HTTP error. Only a trial
 * that activated goes on to a second collaborator, saving the table count through
 * TableLayoutService on a best-effort basis.
 */
package com.landabex.backend.controller;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.service.LicenseRenewalClient;
import com.landabex.backend.service.LicenseService;
import com.landabex.backend.service.TableLayoutService;
import com.landabex.backend.service.TrialRegistrationClient;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/license")
@RequiredArgsConstructor
public class LicenseController {

    private final LicenseService licenseService;

    /** Source of the effective client configuration. */
    private final PackagedClientFeatures features;
    /**
     * Performs the registration; the type of the outcome it returns decides which response body is
     * built.
     */
    private final TrialRegistrationClient trialRegistrationClient;
    /** The customer-driven renewal check. */
    private final LicenseRenewalClient licenseRenewalClient;
    /** Optional: lets the wizard save the table count together with registration. */
    private final TableLayoutService tableLayoutService;

    @GetMapping("/client-config")
    public ResponseEntity<Map<String, Object>> clientConfig() {
        // Returns the features' map as is; this controller adds and removes nothing.
        return ResponseEntity.ok(features.effectiveClientConfig());
    }

    @GetMapping("/status")
    public ResponseEntity<Map<String, Object>> status() {
        // Returns the service's licence map unchanged.
        return ResponseEntity.ok(licenseService.getLicenseInfo());
    }

    @PostMapping("/activate")
    public ResponseEntity<Map<String, Object>> activate(@RequestBody Map<String, String> body) {
        String licenseKey = body.get("licenseKey");
        // A null or blank key is refused here, with the same success/message shape the service
        // uses, so the service never sees it.
        if (licenseKey == null || licenseKey.isBlank()) {
            return ResponseEntity.badRequest()
                    .body(Map.of("success", false, "message", "License key is required"));
        }
        Map<String, Object> result = licenseService.activate(licenseKey);
        // The service's map must carry a Boolean under success; true gives 200 and false gives
        // 400, with the same map as the body in both cases.
        boolean success = (Boolean) result.get("success");
        return success
                ? ResponseEntity.ok(result)
                : ResponseEntity.badRequest().body(result);
    }

    /**
     * Self-service trial activation: forwards the operator's registration to the trial
     * registration client.
     *
     * <p><b>Upstream failures are a 200, not a 5xx.</b> A refused or unreachable trial is
     * reported as data so the UI can pick the matching remediation.
     *
     * @param body the operator's registration answers.
     * @return {@code success}, and on failure {@code errorCode}/{@code retryable} so the UI
     *     picks the matching remediation panel.
     */
    @PostMapping("/trial/register")
    public ResponseEntity<Map<String, Object>> registerTrial(@RequestBody TrialRegisterBody body) {
        TrialRegistrationClient.TrialOutcome outcome;
        try {
            // Fields are passed through as received, nulls included; tableCount is not part of
            // this request and is dealt with only after activation.
            outcome = trialRegistrationClient.register(new TrialRegistrationClient.TrialRegisterRequest(
                    body.shopName(),
                    body.phone(),
                    body.address(),
                    body.storeType(),
                    body.hasTables(),
                    body.baseCurrency(),
                    body.restoreOnly()));
        } catch (RuntimeException e) {
            // Backstop so an unexpected throw never surfaces as a 500 on the wire.
            log.error("Trial registration proxy failed unexpectedly", e);
            return trialFailure("internal_error");
        }
        // Only an Activated outcome saves the table count, so a refused or unreachable
        // registration never changes the table layout.
        if (outcome instanceof TrialRegistrationClient.TrialOutcome.Activated) {
            saveTableCount(body);
            return ResponseEntity.ok(Map.of("success", true, "retryable", false));
        }
        if (outcome instanceof TrialRegistrationClient.TrialOutcome.Refused refused) {
            // The refusal code goes to the UI unchanged; whether it is retryable depends only on
            // the set below, so a code outside that set is reported as not retryable.
            return trialFailure(refused.code());
        }
        // Every other outcome, and a null one, since instanceof is false for null, is reported as
        // unreachable, which the set marks as retryable.
        return trialFailure("unreachable");
    }

    /**
     * Saves the table count in the same request as registration, only when {@code hasTables}
     * is true and a count was given.
     *
     * <p>Best-effort: a rejection is logged and swallowed rather than allowed to turn a trial
     * that already activated into a reported failure.
     */
    private void saveTableCount(TrialRegisterBody body) {
        // Skips when hasTables is false or null, when no count was sent, or when no layout service
        // is present; a count sent with hasTables false is ignored here.
        if (!Boolean.TRUE.equals(body.hasTables()) || body.tableCount() == null || tableLayoutService == null) {
            return;
        }
        try {
            // For example, hasTables true with tableCount 12 calls setCount(12); a failure only
            // logs a warning, and the success response that follows is unaffected.
            tableLayoutService.setCount(body.tableCount());
        } catch (RuntimeException e) {
            log.warn("Trial registered, but the table count {} was not saved: {}",
                    body.tableCount(), e.getMessage());
        }
    }

    /** Codes whose remediation is "try again". */
    private static final Set<String> RETRYABLE_TRIAL_CODES = Set.of(
            "unreachable", "save_failed", "rate_limited", "invalid_response", "unexpected_response");

    /**
     * Map.of rejects null values, so the code must not be null; for example
     * trialFailure("internal_error") gives success false, errorCode internal_error and retryable
     * false, because that code is not in the set.
     */
    private static ResponseEntity<Map<String, Object>> trialFailure(String code) {
        return ResponseEntity.ok(Map.of(
                "success", false,
                "errorCode", code,
                "retryable", RETRYABLE_TRIAL_CODES.contains(code)));
    }

    /**
     * POST /api/license/renewal/check — ask whether a newer key exists for this
     * installation.
     *
     * <p><b>Every outcome is a 200</b>, for the same reason as {@link #registerTrial}: a
     * failed check is ordinary data.
     *
     * @return {@code renewed} true when a key was renewed; {@code unchanged} true when
     *     there was nothing newer; otherwise {@code errorCode} naming why.
     */
    @PostMapping("/renewal/check")
    public ResponseEntity<Map<String, Object>> checkRenewal() {
        LicenseRenewalClient.Outcome outcome;
        try {
            // Whatever the client returns is mapped to one of four bodies below; a runtime
            // exception falls into the backstop instead.
            outcome = licenseRenewalClient.checkForRenewal();
        } catch (RuntimeException e) {
            // Backstop so an unexpected throw never surfaces as a 500 on the wire.
            log.error("Licence renewal check failed unexpectedly", e);
            // Unlike the trial failures, renewal bodies carry no retryable flag; renewed and
            // unchanged are both false whenever an errorCode is present.
            return ResponseEntity.ok(Map.of(
                    "renewed", false,
                    "unchanged", false,
                    "errorCode", "internal_error"));
        }
        // Renewed and unchanged are never true together; exactly one is true on success.
        if (outcome instanceof LicenseRenewalClient.Outcome.Renewed) {
            return ResponseEntity.ok(Map.of("renewed", true, "unchanged", false));
        }
        if (outcome instanceof LicenseRenewalClient.Outcome.Unchanged) {
            return ResponseEntity.ok(Map.of("renewed", false, "unchanged", true));
        }
        if (outcome instanceof LicenseRenewalClient.Outcome.Refused refused) {
            // The client's refusal code is passed to the UI unchanged, and it must not be null
            // because Map.of rejects null values.
            return ResponseEntity.ok(Map.of(
                    "renewed", false,
                    "unchanged", false,
                    "errorCode", refused.code()));
        }
        // Any other outcome, including a null one, is reported as unreachable.
        return ResponseEntity.ok(Map.of(
                "renewed", false,
                "unchanged", false,
                "errorCode", "unreachable"));
    }

    /**
     * The wizard's answers. Unknown fields are ignored.
     *
     * <p>{@code tableCount} is saved only when {@code hasTables} is true; it is ignored
     * otherwise rather than rejected.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record TrialRegisterBody(
            String shopName,
            String phone,
            String address,
            String storeType,
            Boolean hasTables,
            String baseCurrency,
            Boolean restoreOnly,
            Integer tableCount) {}
}
