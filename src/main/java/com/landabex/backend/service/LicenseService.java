/*
 * Verifies an RSA-signed licence key, holds the entitlements it carries, and decides whether the
 * app is unlocked. The constructor loads the bundled public key, then reads client-meta.properties
 * to learn whether the build is bound to one clientCode, then verifies any key cached on disk.
 * verifyLicenseKey is the single parser. It clears and refills every payload-derived field, so
 * activate, attemptRenewal, restoreFrom and the hardware re-check all read its results from shared
 * fields right after calling it. A successful install writes the key file, records the client
 * code, seeds an admin account and publishes LicenseActivatedEvent; revalidateExpiry can later
 * lock the app but never unlock it.
 */
package com.landabex.backend.service;

import com.landabex.backend.entity.User;
import com.landabex.backend.event.LicenseActivatedEvent;
import com.landabex.backend.repository.UserRepository;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Spring creates one instance, and all start-up licence work runs inside its constructor, so the
 * state below is already settled when other beans receive this service.
 */
@Service
@Slf4j
public class LicenseService {

    /**
     * Supplies the current machine id that each payload's machineId must equal, plus the cache and
     * hardware checks used by reverifyAgainstHardware.
     */
    private final MachineIdService machineIdService;
    private final ObjectMapper objectMapper;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Resolved with getObject only when an admin account is actually seeded, rather than injected
     * directly.
     */
    private final ObjectProvider<UserRepository> userRepositoryProvider;
    /**
     * Used only to hash the licence password before the seeded admin user is saved.
     */
    private final PasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    /**
     * Stays null when license-public.pem is missing or fails to parse; checkExistingLicense,
     * activate, attemptRenewal and reverifyAgainstHardware test it first and refuse to verify
     * without it.
     */
    private PublicKey publicKey;
    /**
     * Starts false, so the app is locked until some key verifies; volatile so a lock or unlock is
     * seen at once by other threads.
     */
    private volatile boolean licensed = false;

    /* Why the app is currently locked (a code: NO_PUBLIC_KEY / EXPIRED /
       CLOCK_TAMPERED / INVALID), or null when {@link #licensed} is true. Set on
       every check so the lock screen can explain itself. */
    private volatile String lockReason;

    /**
     * Gives the expiry gate its effectiveToday and isTampered answers in place of the raw system
     * date.
     */
    private final MonotonicClockService clock;

    /** Why the most recent {@link #verifyLicenseKey} failed its expiry check (EXPIRED / CLOCK_TAMPERED), or null. */
    private volatile String verifyLockReason;

    /**
     * License features from the signed payload ({@code features.<key>}).
     */
    private Map<String, Boolean> licenseFeatures = Map.of();

    /**
     * Profile defaults carried by the licence's optional {@code profile} object —
     * the admin can pre-fill the store details (name / address / phone / category
     * / tables). Every field is null when absent, so licences without a profile
     * simply carry no defaults.
     */
    public record LicenseProfile(
            String appName,
            String phone,
            String address,
            String storeType,
            Boolean hasTables
    ) {}

    /**
     * Reset to null at the start of every verification and rebuilt only when a verified payload
     * carries a profile object.
     */
    private volatile LicenseProfile licenseProfile;

    public LicenseProfile getLicenseProfile() { return licenseProfile; }

    /**
     * Branding carried by the signed {@code colors} object (primary / secondary).
     * An EMPTY map means "no licensed branding".
     */
    private Map<String, String> licenseColors = Map.of();

    /** Licensed admin account name, or null if license has no credentials. */
    private String licenseAdminUsername;
    /** Licensed admin password (plaintext from license — BCrypt-hashed on seed). */
    private String licenseAdminPassword;

    /**
     * The clientCode THIS build is locked to, read from the {@code client.code} key
     * of the bundled {@code client-meta.properties}. It is what stops a per-client
     * installer from accepting a signed license issued for another client. On a
     * GENERIC build it stays null and any clientCode is accepted.
     */
    private String expectedClientCode;

    /**
     * When true the app activates against ANY signed licence; when false the build
     * is bound to {@link #expectedClientCode}.
     */
    private boolean genericBuild = true;
    /** Why the most recent {@link #verifyLicenseKey} failed, or null. Shown in the UI. */
    private String lastVerifyError;

    /** Where the signed license is cached: {@code user.home/.daman/license.dat}. */
    private Path licenseFile = Path.of(System.getProperty("user.home"), ".daman", "license.dat");

    /**
     * A one-line JSON {@code {"clientCode":"…"}} written next to the license at
     * activation, naming the client this installation holds.
     */
    private Path activeClientFile = Path.of(System.getProperty("user.home"), ".daman", "active-client.json");

    /** FROM THE LICENSE BEING VERIFIED — read only after the signature holds. */
    private String lastVerifiedClientCode;
    /* The license passed signature, machine and client-code checks and failed only
       its expiry check (EXPIRED or CLOCK_TAMPERED). */
    private boolean lastVerifyFailedOnExpiryOnly;
    /* The two dates the renewal compare needs, lifted from the payload during the SAME
       verification that sets {@link #lastVerifyFailedOnExpiryOnly}. */
    private String lastParsedExpiresAt;
    private String lastParsedIssuedAt;

    /**
     * The order matters: checkExistingLicense verifies the cached key, which needs publicKey and
     * expectedClientCode already set by the two calls before it. Any licence on disk is therefore
     * checked, and its admin seeded, while the bean is being created.
     */
    public LicenseService(MachineIdService machineIdService, ObjectMapper objectMapper,
                          ApplicationEventPublisher eventPublisher,
                          ObjectProvider<UserRepository> userRepositoryProvider,
                          MonotonicClockService clock) {
        this.clock = clock;
        this.machineIdService = machineIdService;
        this.objectMapper = objectMapper;
        this.eventPublisher = eventPublisher;
        this.userRepositoryProvider = userRepositoryProvider;

        loadPublicKey();
        loadClientMeta();
        checkExistingLicense();
    }

    /** Reads the bundled client-meta.properties to learn whether this build is client-bound. */
    private void loadClientMeta() {
        // There are three outcomes: a missing resource gives a generic build, a load exception
        // gives a bound build with no expected code, and otherwise applyClientMeta decides.
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("client-meta.properties")) {
            if (is == null) {
                /* No client-meta.properties on the classpath → accept any license. */
                log.warn("No client-meta.properties found — generic/dev build, license clientCode binding disabled");
                genericBuild = true;
                return;
            }
            Properties props = new Properties();
            props.load(is);
            applyClientMeta(props);
        } catch (Exception e) {
            /* An unreadable file is a packaging error. Rather than assume a generic
               build, treat it as a MISCONFIGURED per-client build. */
            log.error("Failed to load client-meta.properties", e);
            genericBuild = false;
        }
    }

    /**
     * Interprets {@code client-meta.properties}: the BINDING release build sets
     * {@code client.code}; a build that is explicitly generic sets
     * {@code client.generic=true} instead; and a file with NEITHER is the
     * misconfigured case, which matches the loader's fallback above (bound build)
     * rather than silently widening a release to "accept any signed license".
     */
    void applyClientMeta(Properties props) {
        // Both properties default to empty and are trimmed, so a missing key and a blank value are
        // treated alike; client.code wins when both are set, e.g. client.code=ABC together with
        // client.generic=true binds the build to ABC.
        String code = props.getProperty("client.code", "").trim();
        boolean genericFlag = "true".equalsIgnoreCase(props.getProperty("client.generic", "").trim());
        if (!code.isEmpty()) {
            /* This binary serves ONE client. */
            expectedClientCode = code;
            genericBuild = false;
            log.info("License/build binding active — this binary only accepts licenses for clientCode='{}'", code);
        } else if (genericFlag) {
            /* Generic/dev build explicitly marked → accept any signed license. */
            expectedClientCode = null;
            genericBuild = true;
            log.info("Generic build — client.generic=true; any signed, machine-matched, non-expired license is accepted");
        } else {
            /* Misconfigured bundle: per-client build with no client.code. Fail
               loud like an unreadable file rather than assume the most
               permissive reading. */
            expectedClientCode = null;
            genericBuild = false;
            log.error("client-meta.properties has a blank client.code and no client.generic=true "
                    + "— treating as a MISCONFIGURED per-client build: license entitlements will NOT be applied. "
                    + "If this build is meant to be generic, set client.generic=true.");
        }
    }

    /**
     * Strips the PEM armour and all whitespace, Base64-decodes what is left and builds an RSA key
     * from the X.509 SubjectPublicKeyInfo bytes; any failure is only logged and leaves publicKey
     * null.
     */
    private void loadPublicKey() {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("license-public.pem")) {
            if (is == null) {
                /* FAIL CLOSED: with no key we cannot verify any license, so
                   checkExistingLicense() keeps the app locked. */
                log.error("No license-public.pem found in classpath — the app will stay LOCKED (fail closed). "
                        + "Installation is incomplete.");
                return;
            }
            String pem = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            String base64 = pem
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");
            byte[] keyBytes = Base64.getDecoder().decode(base64);
            publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(keyBytes));
            log.info("License public key loaded");
        } catch (Exception e) {
            log.error("Failed to load license public key", e);
        }
    }

    /**
     * Re-reads the cached key and rebuilds licensed and lockReason from it;
     * reverifyAgainstHardware also calls it. When no file exists, neither field is touched.
     */
    private void checkExistingLicense() {
        if (publicKey == null) {
            /* Fail closed: no key means no verification — stay locked. */
            licensed = false;
            lockReason = "NO_PUBLIC_KEY";
            log.error("license-public.pem is missing or unreadable: the installation is incomplete, "
                    + "so the app stays locked (fail closed).");
            return;
        }
        try {
            if (Files.exists(licenseFile)) {
                String licenseKey = Files.readString(licenseFile).trim();
                // Besides the result, this call refreshes clientName, expiresAt, features,
                // colours, credentials and profile from the cached payload.
                licensed = verifyLicenseKey(licenseKey);
                /* On success verifyLicenseKey already cleared verifyLockReason; on
                   failure it holds the real why (EXPIRED / CLOCK_TAMPERED) — use it
                   instead of collapsing every failure to INVALID. */
                lockReason = licensed ? null
                        : (verifyLockReason != null ? verifyLockReason : "INVALID");
                if (licensed) {
                    log.info("Valid license found for client: {}", clientName);
                    /* Creates the licensed admin account if it does not exist yet. */
                    seedAdminUserFromLicense();
                } else {
                    log.warn("Invalid license file at {}", licenseFile);
                }
            }
        } catch (Exception e) {
            // A read error lands here before licensed is assigned, so the previous state is kept.
            log.error("Error checking existing license", e);
        }
    }

    /**
     * Periodic re-check of the current licence's expiry, including the
     * CLOCK_TAMPERED case, which fails CLOSED. It only ever locks, never unlocks.
     * Returns the resulting state for the scheduler/logging.
     */
    public synchronized boolean revalidateExpiry() {
        // An app that is already locked is reported as is; only a successful verification
        // elsewhere can unlock it.
        if (!licensed) return false;
        String failure = expiryFailure();
        if (failure != null) {
            lockReason = failure;
            licensed = false;
            log.warn("License locked on expiry re-check: {}", failure);
        }
        return licensed;
    }

    /**
     * The signed license file as it stands on disk, or null when there is none (or the
     * read fails).
     */
    public String readLicenseFileQuietly() {
        try {
            // The content is trimmed, the same way attemptRenewal and checkExistingLicense read
            // it.
            return Files.exists(licenseFile) ? Files.readString(licenseFile).trim() : null;
        } catch (Exception e) {
            log.warn("Could not read {}", licenseFile, e);
            return null;
        }
    }

    /**
     * RENEWED installs the key and unlocks; REPLACED_LOCKED writes a genuine but ended key and
     * stays locked; UNCHANGED means the candidate equals the cached file; REJECTED writes nothing.
     */
    public enum RenewalOutcome { RENEWED, REPLACED_LOCKED, UNCHANGED, REJECTED }

    /**
     * detail holds the new expiresAt for RENEWED and REPLACED_LOCKED, and a human-readable reason
     * for UNCHANGED and REJECTED.
     */
    public record RenewalResult(RenewalOutcome outcome, String detail) {}

    /**
     * Applies a key just fetched from the admin server — the second path by which a key
     * reaches this file, beside {@link #activate}. The key is verified against this
     * machine's id and the bound {@code clientCode}, then installed only if it passes.
     *
     * <p>One case is allowed past the gate: a key whose only failure is its expiry check
     * is still written, but reported as {@link RenewalOutcome#REPLACED_LOCKED} so the
     * caller knows the app is still locked. Everything else is refused and nothing is written.
     */
    public synchronized RenewalResult attemptRenewal(String candidateKey) {
        if (publicKey == null) {
            return new RenewalResult(RenewalOutcome.REJECTED, "licensing not configured");
        }
        if (candidateKey == null || candidateKey.isBlank()) {
            return new RenewalResult(RenewalOutcome.REJECTED, "empty candidate");
        }
        // Trimming matches how the cached file is read, so a candidate that differs only by
        // surrounding whitespace counts as UNCHANGED.
        String candidate = candidateKey.trim();
        /* Never re-verify or re-write a value we already hold. */
        String currentKey = null;
        try {
            if (Files.exists(licenseFile)) currentKey = Files.readString(licenseFile).trim();
        } catch (Exception e) {
            /* A cache we cannot read is treated as absent. */
            log.warn("Could not read the current licence file while renewing; treating it as absent", e);
        }
        if (candidate.equals(currentKey)) {
            return new RenewalResult(RenewalOutcome.UNCHANGED, "server returned the key we already have");
        }
        // Kept so restoreFrom can log when a failed renewal ends up locking an app that had been
        // unlocked.
        boolean wasLicensed = licensed;
        /* Read the incumbent's issuedAt NOW, before verifyLicenseKey overwrites the parse
           fields with the candidate's. */
        String currentIssuedAt = currentKey == null ? null : payloadText(currentKey, "issuedAt");
        // This call overwrites every shared parse field with the candidate's values; anything
        // needed from the held key has already been read above or is rebuilt by restoreFrom.
        boolean verified = verifyLicenseKey(candidate);
        /* Only a candidate that failed nothing but its expiry check may still be installed. */
        boolean endedButGenuine = !verified && lastVerifyFailedOnExpiryOnly;
        if (!verified && !endedButGenuine) {
            /* Bad signature, the wrong machine, the wrong client code or a malformed key:
               never reaches the disk. The reply names the rule that failed. */
            String why = lastVerifyError != null ? lastVerifyError : "candidate did not verify";
            // Re-verifies the held key so licensed and the entitlements again describe the file
            // that stays on disk.
            restoreFrom(currentKey, wasLicensed);
            return new RenewalResult(RenewalOutcome.REJECTED, why);
        }
        /* Captured BEFORE restoreFrom() below re-runs the current key's verification and
           overwrites these fields. */
        String candidateExpiresAt = lastParsedExpiresAt;
        String candidateLockReason = verifyLockReason;
        String candidateError = lastVerifyError;
        /* ANTI-ROLLBACK: an older signed key would pass signature, machine and client
           code again, so only an issuedAt that provably precedes the one already held is
           refused. Unprovable -> accept (see isIssuedEarlier). */
        if (isIssuedEarlier(lastParsedIssuedAt, currentIssuedAt)) {
            String why = "candidate issued earlier (" + lastParsedIssuedAt + " < " + currentIssuedAt + ")";
            restoreFrom(currentKey, wasLicensed);
            return new RenewalResult(RenewalOutcome.REJECTED, why);
        }
        try {
            Files.createDirectories(licenseFile.getParent());
            // From here on, the candidate is what checkExistingLicense reads at the next start,
            // even in the locked case below.
            Files.writeString(licenseFile, candidate);
        } catch (Exception e) {
            log.error("Renewed licence verified but could not be saved", e);
            restoreFrom(currentKey, wasLicensed);
            return new RenewalResult(RenewalOutcome.REJECTED, "could not save: " + e.getMessage());
        }
        // Verification returned before copying entitlements, so features, colours and credentials
        // stay cleared and no admin is seeded; expiresAt is set by hand because verification
        // stores it only after the expiry gate passes.
        if (endedButGenuine) {
            /* Persisted but NOT applied; lock with the candidate's own reason. */
            licensed = false;
            lockReason = candidateLockReason != null ? candidateLockReason : "EXPIRED";
            expiresAt = candidateExpiresAt;
            log.warn("Licence from the admin server has ended and was applied; the app is now locked ({})", candidateError);
            return new RenewalResult(RenewalOutcome.REPLACED_LOCKED, candidateExpiresAt);
        }
        /* The same steps activate() takes once the file is on disk. */
        writeActiveClientJson(lastVerifiedClientCode);
        seedAdminUserFromLicense();
        licensed = true;
        lockReason = null;
        // Listeners hear of the new licence only after the file, the client record and the admin
        // account are in place.
        eventPublisher.publishEvent(new LicenseActivatedEvent(this));
        log.info("Licence renewed from the admin server (client={}, expiresAt={})", clientName, expiresAt);
        return new RenewalResult(RenewalOutcome.RENEWED, expiresAt);
    }

    /**
     * Puts the in-memory state back to what it was before a failed candidate was
     * verified. verifyLicenseKey() mutates fields as it parses, so without this a
     * REJECTED candidate would leave a licensed JVM locked while the file it is still
     * running on verifies.
     */
    private void restoreFrom(String currentKey, boolean wasLicensed) {
        if (currentKey == null) {
            /* Nothing installed to fall back to: the state is "unlicensed", only the
               reason for the lock screen is missing. */
            licensed = false;
            // With no held key, the reason comes from the candidate's own failed verification,
            // falling back to INVALID.
            lockReason = verifyLockReason != null ? verifyLockReason : "INVALID";
            return;
        }
        licensed = verifyLicenseKey(currentKey);
        lockReason = licensed ? null : (verifyLockReason != null ? verifyLockReason : "INVALID");
        if (wasLicensed && !licensed) {
            log.error("Re-verifying the existing licence after a failed renewal did not succeed; "
                    + "the app is now locked. Licence file: {}", licenseFile);
        }
    }

    /**
     * True only when BOTH issuance dates are present, parse, and the candidate is strictly
     * EARLIER. "Cannot tell" is accepted, deliberately.
     */
    static boolean isIssuedEarlier(String candidateIssuedAt, String currentIssuedAt) {
        if (candidateIssuedAt == null || candidateIssuedAt.isBlank()
                || currentIssuedAt == null || currentIssuedAt.isBlank()) {
            return false;
        }
        try {
            return LocalDate.parse(candidateIssuedAt.trim())
                    .isBefore(LocalDate.parse(currentIssuedAt.trim()));
        } catch (RuntimeException dateWeCannotRead) {
            return false;
        }
    }

    /** Best-effort read of a field from a license key WITHOUT verifying it — used only to find out which licence is on disk. */
    private String payloadText(String licenseKey, String field) {
        try {
            byte[] payload = Base64.getDecoder().decode(licenseKey.split("\\.", 2)[0]);
            String value = objectMapper.readTree(payload).path(field).asText("");
            return value.isBlank() ? null : value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Expiry + clock-tamper gate for the CURRENT license, evaluated against the
     * stored {@code expiresAt}. Null when the license is not past due.
     */
    private String expiryFailure() { return expiryFailure(expiresAt); }

    /**
     * Same measurement {@link #expiryFailure()} does, against an {@code expiresAt} the
     * caller already holds. Null for a license without an expiry date; a failing clock
     * check fails CLOSED as CLOCK_TAMPERED.
     */
    private String expiryFailure(String licenseExpiresAt) {
        // A licence without expiresAt never expires here.
        if (licenseExpiresAt == null || licenseExpiresAt.isBlank()) return null;
        try {
            // The tamper check runs before the date is parsed, so a tampered clock reports
            // CLOCK_TAMPERED whatever the date; an unparseable date also ends as CLOCK_TAMPERED
            // through the catch below.
            if (clock.isTampered()) return "CLOCK_TAMPERED";
            java.time.LocalDate exp = java.time.LocalDate.parse(licenseExpiresAt);
            java.time.LocalDate today = clock.effectiveToday();
            return today.isAfter(exp) ? "EXPIRED" : null;
        } catch (RuntimeException e) {
            log.error("Clock check failed for a time-limited licence; failing closed", e);
            return "CLOCK_TAMPERED";
        }
    }

    /** Why the app is locked (a code: NO_PUBLIC_KEY / EXPIRED / CLOCK_TAMPERED / INVALID),
        or null if it is currently licensed. */
    public String getLockReason() { return lockReason; }

    public boolean isLicensed() {
        return licensed;
    }

    /**
     * REAL hardware check. When the machine-id was served from the local cache, reads
     * the live hardware fingerprint and, once it is positively confirmed, re-verifies
     * the license against it. A mismatch clears {@code licensed}. Skipped when there is
     * no public key or the id was not served from the cache.
     */
    public void reverifyAgainstHardware() {
        // Each early return leaves licensed untouched, so only a live hardware value that is read
        // and positively confirmed can lead to a new verification.
        if (publicKey == null || !machineIdService.isServedFromCache()) return; // no key, or genuine read
        String trueId = machineIdService.readHardwareFingerprint();
        if (trueId == null) return; // cannot read live → leave state, avoid a false lock
        if (!machineIdService.confirmHardwareValue(trueId)) return; // not positively confirmed — do NOT lock off a degraded read
        boolean wasLicensed = licensed;
        // Rebuilds the state from the cached file, so the outcome can go either way, as the two
        // log branches show.
        checkExistingLicense();
        if (wasLicensed && !licensed) {
            log.error("License REVOKED after hardware re-check: the Machine ID cache did not match "
                    + "this machine's hardware. Reason: {}", lastVerifyError);
        } else if (!wasLicensed && licensed) {
            log.info("License accepted after hardware re-check (cache was stale, hardware matches)");
        }
    }

    /**
     * Never null: an empty Map.of when the licence carries no features, otherwise an unmodifiable
     * map in payload order.
     */
    public Map<String, Boolean> getLicenseFeatures() { return licenseFeatures; }

    public Map<String, String> getLicenseColors() { return licenseColors; }

    public boolean isGenericBuild() { return genericBuild; }

    public String getMachineId() {
        return machineIdService.getMachineId();
    }

    /**
     * Verifies first and writes the key only when it passes. Unlike attemptRenewal there is no
     * anti-rollback step and no path for an ended key, so an expired key is refused with
     * lastVerifyError's message. The map always holds success and message, plus clientName on
     * success.
     */
    public Map<String, Object> activate(String licenseKey) {
        if (publicKey == null) {
            return Map.of("success", false, "message", "Licensing not configured");
        }

        boolean valid = verifyLicenseKey(licenseKey);
        if (valid) {
            try {
                Files.createDirectories(licenseFile.getParent());
                // The key is stored as given; checkExistingLicense trims it when reading it back.
                Files.writeString(licenseFile, licenseKey);
                /* Record which client this installation holds, from the now-verified license. */
                writeActiveClientJson(lastVerifiedClientCode);
                /* Provision the admin account from the verified license creds. */
                seedAdminUserFromLicense();
                // licensed flips only after the file, the client record and the admin account
                // succeeded; a save error returns failure before reaching this line.
                licensed = true;
                lockReason = null;
                eventPublisher.publishEvent(new LicenseActivatedEvent(this));
                log.info("License activated for client: {}", clientName);
                return Map.of("success", true, "message", "License activated successfully",
                        "clientName", clientName != null ? clientName : "");
            } catch (Exception e) {
                log.error("Failed to save license file", e);
                return Map.of("success", false, "message", "Failed to save license: " + e.getMessage());
            }
        }

        String message = lastVerifyError != null ? lastVerifyError : "Invalid license key";
        return Map.of("success", false, "message", message);
    }

    /**
     * Creates the licensed admin account from the just-verified license credentials.
     * An existing account with that name is left as it is.
     */
    private void seedAdminUserFromLicense() {
        if (licenseAdminUsername == null || licenseAdminPassword == null) {
            return; // licence without a credentials block — keep whatever users already exist
        }
        UserRepository userRepository = userRepositoryProvider.getObject();
        if (userRepository.findByUsername(licenseAdminUsername).isPresent()) {
            log.debug("License admin user '{}' already exists — leaving credentials as-is.",
                    licenseAdminUsername);
            return;
        }
        User user = new User();
        user.setUsername(licenseAdminUsername);
        // Only the BCrypt hash is stored on the user; the plaintext stays in the in-memory field
        // until the next verification resets it.
        user.setPassword(passwordEncoder.encode(licenseAdminPassword));
        user.setRole("ADMIN");
        userRepository.save(user);
        log.info("Seeded admin user '{}' from license credentials", licenseAdminUsername);
    }

    /**
     * Writes {@code active-client.json} with the client code THE LICENSE ITSELF
     * CARRIES. Skipped when the license has no client code.
     */
    private void writeActiveClientJson(String licensedClientCode) {
        if (licensedClientCode == null || licensedClientCode.isBlank()) return;
        try {
            Files.createDirectories(activeClientFile.getParent());
            String json = objectMapper.writeValueAsString(
                    Map.of("clientCode", licensedClientCode));
            /* Only touch the disk when the content actually changes: a no-op must not
               rewrite the file or hit the warn branch below. */
            String existing = Files.exists(activeClientFile)
                    ? Files.readString(activeClientFile) : null;
            if (existing != null && json.equals(existing.trim())) {
                return;
            }
            if (existing != null) {
                log.warn("active-client.json changing to clientCode='{}' (was: {})",
                        licensedClientCode, existing.trim());
            }
            Files.writeString(activeClientFile, json);
            log.info("Wrote active-client.json for clientCode='{}'", licensedClientCode);
        } catch (Exception e) {
            log.error("Failed to write active-client.json", e);
        }
    }

    /** Trimmed string from the license's {@code profile} object; null when absent or blank. */
    private static String profileText(JsonNode profile, String key) {
        // A missing key gives the empty default and then null.
        String v = profile.path(key).asText("");
        return v.isBlank() ? null : v.trim();
    }

    /**
     * The key is base64(payload) + "." + base64(signature), with a SHA256withRSA signature over
     * the raw payload bytes. The checks run in order: signature, machine id, client code, expiry.
     * Each failure sets lastVerifyError and returns false, and only the expiry failure also sets
     * lastVerifyFailedOnExpiryOnly and verifyLockReason. It returns true only after every check
     * passes and the entitlements are copied.
     */
    private boolean verifyLicenseKey(String licenseKey) {
        lastVerifyError = null;
        /* Reset the payload-derived entitlement state up-front so a FAILED re-verify
           leaves nothing from a previously verified license behind. */
        licenseVersion = 1;
        licenseBaseCurrency = null;
        licenseFeatures = Map.of();
        licenseColors = Map.of();
        licenseAdminUsername = null;
        licenseAdminPassword = null;
        lastVerifiedClientCode = null;
        verifyLockReason = null;
        trialLicence = false;
        licenseProfile = null;
        lastVerifyFailedOnExpiryOnly = false;
        lastParsedExpiresAt = null;
        lastParsedIssuedAt = null;
        try {
            // The key must split into exactly two parts, payload and signature; anything else is
            // reported as malformed.
            String[] parts = licenseKey.split("\\.");
            if (parts.length != 2) {
                lastVerifyError = "Malformed license key";
                return false;
            }

            // Invalid Base64 throws and is reported by the catch at the end as "Could not verify
            // license".
            byte[] payloadBytes = Base64.getDecoder().decode(parts[0]);
            byte[] signatureBytes = Base64.getDecoder().decode(parts[1]);

            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(payloadBytes);
            if (!sig.verify(signatureBytes)) {
                log.warn("License signature verification failed");
                lastVerifyError = "Invalid license signature";
                return false;
            }

            // The payload is parsed only after its signature has verified.
            JsonNode payload = objectMapper.readTree(payloadBytes);

            String licensedMachineId = payload.path("machineId").asText("");
            String licensedClientCode = payload.path("clientCode").asText("");
            // clientName and trialLicence are assigned before the machine, client and expiry
            // checks, so they hold this payload's values even when a later check fails.
            clientName = payload.path("clientName").asText("");
            trialLicence = payload.path("trial").asBoolean(false);
            String parsedExpiresAt = payload.path("expiresAt").asText(null);
            /* Handed to the renewal compare by the caller. Captured here, during THIS
               parse, because verifyLicenseKey() runs again on another key and
               overwrites these fields. */
            lastParsedExpiresAt = parsedExpiresAt;
            lastParsedIssuedAt = payload.path("issuedAt").asText(null);

            // Enforce machine id match
            String currentMachineId = machineIdService.getMachineId();
            // An exact, case-sensitive match; a payload without machineId compares as the empty
            // string.
            if (!currentMachineId.equals(licensedMachineId)) {
                log.warn("Machine ID mismatch: license={}, current={}", licensedMachineId, currentMachineId);
                lastVerifyError = "License is not for this machine";
                return false;
            }

            // Enforce the CLIENT-CODE ↔ BUILD BINDING (bound builds only). A
            // per-client installer must reject a license minted for another client.
            if (expectedClientCode != null && !expectedClientCode.equalsIgnoreCase(licensedClientCode)) {
                log.warn("License clientCode mismatch: license='{}', build='{}'", licensedClientCode, expectedClientCode);
                lastVerifyError = "This license was not issued for this build";
                return false;
            }

            // Expiry + tamper gate — after signature/machine/build so these specific
            // reasons aren't shadowed. Fails CLOSED (expiryFailure also catches an
            // unreadable date).
            String expiryFailure = expiryFailure(parsedExpiresAt);
            if (expiryFailure != null) {
                /* Record the real reason so the caller can lock with it. */
                verifyLockReason = expiryFailure;
                lastVerifyFailedOnExpiryOnly = true;
                lastVerifyError = "CLOCK_TAMPERED".equals(expiryFailure)
                        ? "System clock tampering detected"
                        : "License expired on " + parsedExpiresAt;
                log.warn("License rejected: {} (expiresAt={})", expiryFailure, parsedExpiresAt);
                return false;
            }

            // Version-tolerant reads. v key absent => a legacy v1 license; unknown
            // versions still verify, we just extract the fields we know.
            licenseVersion = payload.path("v").asInt(1);
            lastVerifiedClientCode = licensedClientCode.isBlank() ? null : licensedClientCode;
            this.expiresAt = parsedExpiresAt;
            // Both a missing baseCurrency and an explicit JSON null give null.
            licenseBaseCurrency = payload.hasNonNull("baseCurrency") ? payload.get("baseCurrency").asText() : null;

            JsonNode feats = payload.get("features");
            if (feats != null && feats.isObject()) {
                Map<String, Boolean> m = new LinkedHashMap<>();
                // Each value is coerced with asBoolean(false), so a value Jackson cannot read as a
                // boolean becomes false.
                feats.properties().forEach(en -> m.put(en.getKey(), en.getValue().asBoolean(false)));
                licenseFeatures = Collections.unmodifiableMap(m);
            } else {
                licenseFeatures = Map.of();
            }

            /* Brand colors — binds only the two names we know, skipping blanks. */
            JsonNode cols = payload.get("colors");
            if (cols != null && cols.isObject()) {
                Map<String, String> m = new LinkedHashMap<>();
                // Only these two names are kept; e.g. an extra tertiary entry or a blank secondary
                // is dropped.
                for (String name : new String[]{"primary", "secondary"}) {
                    String v = cols.path(name).asText("");
                    if (!v.isBlank()) m.put(name, v.trim());
                }
                licenseColors = Collections.unmodifiableMap(m);
            } else {
                licenseColors = Map.of();
            }

            // Admin credentials (optional; absent on old licences)
            JsonNode creds = payload.get("credentials");
            if (creds != null && creds.isObject()) {
                String u = creds.path("username").asText("");
                String p = creds.path("password").asText("");
                // Both must be non-blank, or no admin is seeded; the username is trimmed, but the
                // password is kept exactly as signed.
                if (!u.isBlank() && !p.isBlank()) {
                    licenseAdminUsername = u.trim();
                    licenseAdminPassword = p;
                }
            }

            /* Profile defaults — pre-fill the initial setup. Optional. */
            JsonNode prof = payload.get("profile");
            if (prof != null && prof.isObject()) {
                licenseProfile = new LicenseProfile(
                        profileText(prof, "appName"),
                        profileText(prof, "phone"),
                        profileText(prof, "address"),
                        profileText(prof, "storeType"),
                        prof.path("hasTables").isBoolean() ? prof.path("hasTables").asBoolean() : null);
            }

            return true;
        } catch (Exception e) {
            log.error("Error verifying license key", e);
            lastVerifyError = "Could not verify license: " + e.getMessage();
            return false;
        }
    }

    /** Safe info for the admin License page — no secrets. */
    public Map<String, Object> getLicenseInfo() {
        String code = lastVerifiedClientCode != null ? lastVerifiedClientCode
                : (expectedClientCode != null ? expectedClientCode : "");
        return Map.of(
                "licensed", licensed,
                "lockReason", lockReason != null ? lockReason : "",
                "machineId", getMachineId(),
                "clientName", clientName != null ? clientName : "",
                "clientCode", code,
                "expiresAt", expiresAt != null ? expiresAt : "",
                "expectedClientCode", expectedClientCode != null ? expectedClientCode : "",
                "licenseVersion", licenseVersion,
                "isGenericBuild", isGenericBuild(),
                "trial", trialLicence);
    }

    /**
     * These fields are set from each payload during verification and read through the Lombok
     * getters; clientName is not reset first, so it keeps its last parsed value.
     */
    @Getter
    private String clientName;
    /* Carried in the signed {@code trial} claim. */
    @Getter
    private volatile boolean trialLicence;
    /**
     * Stored only after a fully successful verification or a REPLACED_LOCKED renewal;
     * revalidateExpiry checks this value.
     */
    @Getter
    private volatile String expiresAt;
    @Getter
    private int licenseVersion = 1;
    @Getter
    private String licenseBaseCurrency;
}
