package com.landabex.backend.backup;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Mints and checks the OAuth {@code state} of the Google Drive connect flow.
 *
 * <p>The callback is open to everyone, so the state is what proves that the Google redirect
 * belongs to a connect started by an admin of THIS running backend. Layout (dot-separated,
 * Base64url without padding):
 * <pre>{@code nonce . issuedAtEpochSeconds . returnOrigin . HMAC-SHA256(first three parts)}</pre>
 *
 * <p>The HMAC key is random and lives only in this process, so a state survives neither a
 * restart nor {@link #MAX_AGE}; the admin then simply starts the connection again. A forged,
 * tampered, malformed or expired state is refused with an {@link IllegalStateException}
 * carrying a user-facing message.
 */
public final class OAuthStateCodec {

    /** How long a minted state is accepted by the callback. */
    static final Duration MAX_AGE = Duration.ofMinutes(10);

    private static final String HMAC = "HmacSHA256";
    private static final int NONCE_BYTES = 16;
    private static final int KEY_BYTES = 32;

    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder B64D = Base64.getUrlDecoder();

    /** Per-process signing key. */
    private static final byte[] KEY = newKey();

    private OAuthStateCodec() {
    }

    /**
     * Mint a signed state carrying {@code returnOrigin} (may be blank) and a fresh nonce drawn
     * from {@code random}.
     */
    public static String mint(String returnOrigin, SecureRandom random) {
        byte[] nonce = new byte[NONCE_BYTES];
        random.nextBytes(nonce);
        String origin = returnOrigin == null ? "" : returnOrigin;
        String payload = B64.encodeToString(nonce)
                + "." + Instant.now().getEpochSecond()
                + "." + B64.encodeToString(origin.getBytes(StandardCharsets.UTF_8));
        return payload + "." + B64.encodeToString(sign(payload));
    }

    /**
     * Check a state returned by the callback and return the return origin it carries
     * ({@code ""} when none was given).
     *
     * @throws IllegalStateException when the state was not minted by this process, was altered,
     *         or is older than {@link #MAX_AGE}
     */
    public static String verify(String state) {
        if (state == null) {
            throw invalid();
        }
        String[] parts = state.split("\\.", -1);
        if (parts.length != 4) {
            throw invalid();
        }
        String payload = parts[0] + "." + parts[1] + "." + parts[2];
        byte[] given;
        try {
            given = B64D.decode(parts[3]);
        } catch (IllegalArgumentException e) {
            throw invalid();
        }
        if (!MessageDigest.isEqual(sign(payload), given)) {
            throw invalid();
        }
        long issuedAt;
        String origin;
        try {
            issuedAt = Long.parseLong(parts[1]);
            origin = new String(B64D.decode(parts[2]), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw invalid();
        }
        long age = Instant.now().getEpochSecond() - issuedAt;
        if (age < 0 || age > MAX_AGE.getSeconds()) {
            throw new IllegalStateException(
                    "The Google sign-in took too long and has expired. Close this tab and connect again from Daman.");
        }
        return origin;
    }

    private static IllegalStateException invalid() {
        return new IllegalStateException(
                "This Google sign-in was not started from this Daman installation. "
                        + "Close this tab and connect again from Daman.");
    }

    private static byte[] sign(String payload) {
        try {
            Mac mac = Mac.getInstance(HMAC);
            mac.init(new SecretKeySpec(KEY, HMAC));
            return mac.doFinal(payload.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA256 is not available.", e);
        }
    }

    private static byte[] newKey() {
        byte[] key = new byte[KEY_BYTES];
        new SecureRandom().nextBytes(key);
        return key;
    }
}
