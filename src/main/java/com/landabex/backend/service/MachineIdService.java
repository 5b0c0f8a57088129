package com.landabex.backend.service;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;

@Slf4j
@Service
public class MachineIdService {

    /**
     * Durable copy of the derived machine id. Once written, later launches read
     * the id from here instead of deriving it from hardware again.
     */
    private Path cacheFile = Path.of(System.getProperty("user.home"), ".daman", "machine-id.cache");

    private String cachedMachineId;

    /**
     * True when the current id was served from the on-disk cache rather than
     * freshly derived from hardware. The caller uses this to re-check the
     * hardware after startup ({@link #readHardwareFingerprint()} +
     * {@link #confirmHardwareValue(String)}).
     */
    private boolean servedFromCache;

    void setCacheFile(Path cacheFile) {
        this.cacheFile = cacheFile;
    }

    /** A machine-id is exactly the hex form of a 32-byte SHA-256 digest. */
    private static boolean looksLikeId(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    /**
     * Returns the machine ID, preferring the on-disk cache. Only when no cache
     * exists is the id derived from hardware, and it is then stored for later
     * launches.
     */
    public synchronized String getMachineId() {
        if (cachedMachineId != null) {
            return cachedMachineId;
        }

        // Prefer the cached id; the hardware is re-checked after startup.
        String fromDisk = readCache();
        if (fromDisk != null) {
            cachedMachineId = fromDisk;
            servedFromCache = true;
            log.info("Machine ID loaded from cache: {} (hardware re-check runs after startup)", fromDisk);
            return cachedMachineId;
        }

        // No cache (first launch) → derive from hardware this once and store it.
        // If the hardware read throws here it is not caught.
        cachedMachineId = sha256(rawFingerprint());
        servedFromCache = false;
        log.info("Generated Machine ID: {}", cachedMachineId);
        writeCache(cachedMachineId);
        return cachedMachineId;
    }

    /**
     * True when {@link #getMachineId()} answered from the on-disk cache and the
     * hardware has not yet been consulted this run. False when the id was just
     * freshly derived and stored.
     */
    public synchronized boolean isServedFromCache() {
        return servedFromCache;
    }

    /**
     * Reads the hardware fingerprint without consulting or writing the cache,
     * for a re-check after startup.
     *
     * <p>Returns {@code null} — meaning "no fact available, keep the cache" —
     * when both underlying reads come back blank, so an empty read is never
     * treated as a different machine.
     */
    public String readHardwareFingerprint() {
        String motherboard = readMotherboard();
        String cpuId = readCpuId();
        if (isBlankComponent(motherboard) && isBlankComponent(cpuId)) {
            log.warn("Hardware fingerprint re-check read nothing (motherboard and CPU both empty) — "
                    + "keeping the cached Machine ID rather than treating this as a different machine");
            return null;
        }
        return sha256(join(motherboard, cpuId));
    }

    /**
     * Reconciles the id of this launch with a hardware reading taken after
     * startup. Returns {@code true} when they differ, in which case the value
     * is replaced in memory and in the on-disk cache so the next launch uses
     * the corrected id too.
     */
    public synchronized boolean confirmHardwareValue(String trueId) {
        if (trueId == null) {
            return false; // no fact available — keep the cached id
        }
        servedFromCache = false; // we have now consulted the hardware this run
        if (trueId.equals(cachedMachineId)) {
            return false; // the cached id was right — nothing to correct
        }
        log.warn("Machine ID changed: cached={}, hardware={} — re-verifying the license against the hardware value",
                cachedMachineId, trueId);
        this.cachedMachineId = trueId;
        writeCache(trueId); // later launches read the corrected id
        return true;
    }

    /** Assembles the unhashed fingerprint from the motherboard and CPU ids. */
    private String rawFingerprint() {
        String motherboard = readMotherboard();
        String cpuId = readCpuId();
        log.info("Machine fingerprint raw components: motherboard={}, cpu={}", motherboard, cpuId);
        return join(motherboard, cpuId);
    }

    /**
     * Canonical join of the two fingerprint components, shared by the
     * first-launch derivation and the hardware re-check.
     */
    private static String join(String motherboard, String cpuId) {
        return (motherboard != null ? motherboard : "") + "|" + (cpuId != null ? cpuId : "");
    }

    private static boolean isBlankComponent(String value) {
        return value == null || value.isBlank() || "unknown".equalsIgnoreCase(value);
    }

    /** Protected so tests can stub the hardware read. */
    protected String readMotherboard() {
        SystemInfo systemInfo = new SystemInfo();
        ComputerSystem computerSystem = systemInfo.getHardware().getComputerSystem();
        String motherboard = computerSystem.getBaseboard().getSerialNumber();
        if (isBlankComponent(motherboard)) {
            // Fall back to the system serial number when the baseboard serial is blank.
            motherboard = computerSystem.getSerialNumber();
        }
        return motherboard;
    }

    /**
     * Protected so tests can stub the hardware read. Returns the processor ID
     * rather than the processor name.
     */
    protected String readCpuId() {
        SystemInfo systemInfo = new SystemInfo();
        HardwareAbstractionLayer hardware = systemInfo.getHardware();
        CentralProcessor cpu = hardware.getProcessor();
        return cpu.getProcessorIdentifier().getProcessorID();
    }

    /** Reads the cached id from disk. Absent/unreadable/corrupt → null. */
    private String readCache() {
        try {
            if (!Files.exists(cacheFile)) {
                return null;
            }
            String value = Files.readString(cacheFile, StandardCharsets.UTF_8).trim();
            if (looksLikeId(value)) {
                return value;
            }
            // A truncated or hand-edited cache must not masquerade as an id.
            log.warn("Ignoring corrupt Machine ID cache at {}", cacheFile);
            return null;
        } catch (Exception e) {
            log.warn("Could not read Machine ID cache at {} — {}", cacheFile, e.getMessage());
            return null;
        }
    }

    /** Best-effort write; a failure is only logged. */
    private void writeCache(String id) {
        try {
            Files.createDirectories(cacheFile.getParent());
            Files.writeString(cacheFile, id, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.warn("Could not write Machine ID cache to {} — {}", cacheFile, e.getMessage());
        }
    }

    private String sha256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 not available", e);
        }
    }
}
