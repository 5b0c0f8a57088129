package com.landabex.backend.backup;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Encrypts/decrypts the Google Drive credential with AES-GCM-256 using a key generated on first
 * use and stored in a file on this machine, so that a copy of the database alone does not yield
 * a working Drive credential.
 *
 * <p><b>Layout.</b> Ciphertext format (Base64):
 * <pre>{@code [12-byte IV] || [ciphertext] || [16-byte GCM auth tag]}</pre>
 * A fresh random IV is generated for every {@code encrypt} call.
 *
 * <p><b>Key storage.</b> A single {@code backup_key.bin} file under
 * {@code ~/.daman/&lt;clientCode&gt;/}. Where the filesystem supports POSIX permissions the file
 * is restricted to {@code rw-------}; elsewhere the setting is skipped.
 *
 * <p><b>Missing key.</b> {@link #decrypt(String)} fails with an {@link IllegalStateException}
 * carrying a human-readable message when the key file is missing or damaged.
 * {@link #encrypt(String)} instead generates a fresh key when none exists, so any ciphertext made
 * under a previous key can no longer be decrypted.
 *
 * <p><b>Threadsafe.</b> {@code SecureRandom} is shared; a {@code Cipher} instance is allocated
 * per call (those are NOT thread-safe).
 */
@Component
public class BackupKeyStore {

    private static final Logger log = LoggerFactory.getLogger(BackupKeyStore.class);

    /** Fallback client code when the sanitised {@code daman.client-code} is unusable. */
    private static final String FALLBACK_CLIENT_CODE = "daman";

    private static final int KEY_BYTES = 32;   // AES-256
    private static final int IV_BYTES = 12;    // GCM IV length
    private static final int TAG_BITS = 128;   // GCM authentication tag length

    private static final String RECONNECT_HINT =
            "Please disconnect and reconnect Google Drive.";

    private final SecureRandom random = new SecureRandom();

    /** Path of the symmetric key file. */
    private final Path keyFile;

    /**
     * Spring constructor. Resolves {@code ~/.daman/&lt;clientCode&gt;/backup_key.bin}.
     */
    @Autowired
    public BackupKeyStore(@Value("${daman.client-code:daman}") String clientCode) {
        this(clientCode, Path.of(System.getProperty("user.home")));
    }

    /**
     * Resolves the key file under the given home directory.
     */
    BackupKeyStore(String clientCode, Path userHome) {
        String safe = DatabaseBackupService.sanitiseForFileName(clientCode);
        if (safe == null) safe = FALLBACK_CLIENT_CODE;
        this.keyFile = userHome.resolve(".daman").resolve(safe).resolve("backup_key.bin");
    }

    /**
     * Encrypt {@code plaintext} (UTF-8) and return a Base64 string.
     *
     * <p>If no key file exists, a fresh 32-byte key is generated and persisted first; an existing
     * key of the right length is reused.
     *
     * @throws IllegalStateException if the key file cannot be read/written or encryption fails;
     *         never returns a partial ciphertext
     */
    public String encrypt(String plaintext) {
        try {
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(loadOrCreateKey(), "AES"),
                    new GCMParameterSpec(TAG_BITS, iv));
            byte[] ct = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Could not encrypt the Google Drive credential.", e);
        }
    }

    /**
     * Decrypt a value previously produced by {@link #encrypt(String)} on THIS machine.
     *
     * @throws IllegalStateException if the key file is missing or damaged, or if decoding or the
     *         GCM tag check fails. The message includes the "disconnect and reconnect" hint.
     */
    public String decrypt(String ciphertext) {
        byte[] key = readExistingKey();
        try {
            byte[] in = Base64.getDecoder().decode(ciphertext);
            if (in.length <= IV_BYTES) {
                throw new IllegalArgumentException("too short");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(TAG_BITS, in, 0, IV_BYTES));
            byte[] pt = cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES);
            return new String(pt, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException(
                    "The stored Google Drive credential cannot be decrypted with this machine's "
                            + "key. " + RECONNECT_HINT, e);
        }
    }

    /** Returns {@code true} iff the key file exists on disk as a regular file. */
    public boolean keyExists() {
        return Files.isRegularFile(keyFile);
    }

    /** Delete the key file, making existing ciphertext unrecoverable. Idempotent. */
    public void deleteKey() {
        try {
            Files.deleteIfExists(keyFile);
        } catch (IOException e) {
            throw new IllegalStateException("Could not delete the backup key file.", e);
        }
    }

    // ---- Internals --------------------------------------------------------

    /** Read the existing key file. Throws if it is missing, has the wrong length or is unreadable. */
    private byte[] readExistingKey() {
        if (!keyExists()) {
            throw new IllegalStateException(
                    "The Google Drive encryption key is missing on this machine (was the database "
                            + "restored from another computer?). " + RECONNECT_HINT);
        }
        try {
            byte[] key = Files.readAllBytes(keyFile);
            if (key.length != KEY_BYTES) {
                throw new IllegalStateException(
                        "The Google Drive encryption key file is damaged. " + RECONNECT_HINT);
            }
            return key;
        } catch (IOException e) {
            throw new IllegalStateException(
                    "The Google Drive encryption key could not be read. " + RECONNECT_HINT, e);
        }
    }

    /** Read the existing key, OR generate + persist a fresh one. Used by {@link #encrypt} only. */
    private synchronized byte[] loadOrCreateKey() throws IOException {
        if (keyExists()) {
            // Only a key of exactly KEY_BYTES is accepted; anything else is replaced.
            if (Files.size(keyFile) == KEY_BYTES) {
                return readExistingKey();
            }
            log.warn("Backup key file has an unexpected length; discarding it and creating a new key.");
            Files.deleteIfExists(keyFile);
        }
        Files.createDirectories(keyFile.getParent());
        byte[] key = new byte[KEY_BYTES];
        random.nextBytes(key);
        // Write to a temp file and restrict it before moving it into place. The move fails if the
        // key file already exists, i.e. another process created it in the meantime.
        Path tmp = Files.createTempFile(keyFile.getParent(), "backup_key", ".tmp");
        try {
            try (FileChannel ch = FileChannel.open(tmp, StandardOpenOption.WRITE)) {
                ch.write(ByteBuffer.wrap(key));
                ch.force(true);
            }
            restrictToOwner(tmp);
            try {
                Files.move(tmp, keyFile);
            } catch (FileAlreadyExistsException race) {
                // Another process won the race. Read its key instead.
                return readExistingKey();
            }
        } finally {
            Files.deleteIfExists(tmp);
        }
        return key;
    }

    /**
     * Set the file's POSIX permissions to {@code rw-------} on filesystems that support them.
     * Silently skipped where POSIX permissions are unsupported.
     */
    private void restrictToOwner(Path file) {
        try {
            Files.setPosixFilePermissions(file,
                    PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException notPosix) {
            // Not a POSIX filesystem — nothing to set.
        } catch (IOException e) {
            log.warn("Could not restrict the backup key file to its owner: {}", e.toString());
        }
    }
}
