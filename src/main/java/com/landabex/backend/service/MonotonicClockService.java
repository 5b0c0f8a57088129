package com.landabex.backend.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.Supplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Tamper-evident effective-today clock backing the licence's expiry.
 *
 * <p>{@link #effectiveToday()} returns the latest calendar date this machine has
 * seen as "today", so a rewound wall clock never moves it backwards. The system
 * clock is also never trusted to advance by more than
 * {@value #MAX_FORWARD_JUMP_DAYS} days in one observation. The stored state is
 * an HMAC-SHA256-signed blob keyed by the machine id; a blob that fails to
 * verify is treated as tampering and fails closed.
 *
 * <p>This deters clock rewinds; it is not a cryptographic boundary, since the
 * signing key is derived from the machine id.
 */
@Slf4j
@Service
public class MonotonicClockService {

    /**
     * Largest forward move of the system clock adopted in one observation.
     * Past this, effectiveToday advances by the cap instead of jumping.
     */
    static final int MAX_FORWARD_JUMP_DAYS = 31;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final MachineIdService machineIdService;

    private record State(LocalDate lastSeenAt, LocalDate graceStartedAt, int graceDaysUsed) {}

    Path clockFile = Path.of(System.getProperty("user.home"), ".daman", "clock.dat");

    private Supplier<LocalDate> systemClock = LocalDate::now;

    private boolean writeFailureLogged;
    private boolean tampered;

    public MonotonicClockService(MachineIdService machineIdService) {
        this.machineIdService = machineIdService;
    }

    void setSystemClock(Supplier<LocalDate> systemClock) {
        this.systemClock = systemClock;
    }

    /**
     * The latest date this machine has seen as "today" — the later of the
     * stored last-seen date and the current system date — so a rewound wall
     * clock can never move it backwards. The system clock is only adopted up to
     * {@link #MAX_FORWARD_JUMP_DAYS} past the stored date; beyond that the date
     * advances by the cap. Fails closed ({@link LocalDate#MAX}) once the state
     * is flagged tampered.
     */
    public synchronized LocalDate effectiveToday() {
        State state = load();
        if (tampered) {
            return LocalDate.MAX;
        }
        State advanced = advance(state);
        if (!advanced.equals(state)) {
            persist(advanced);
        }
        return advanced.lastSeenAt();
    }

    /** True once the stored clock state failed integrity verification. */
    public synchronized boolean isTampered() {
        load();
        return tampered;
    }

    /**
     * Grace days consumed so far, derived from the stored grace start and the
     * effective-today clock. Fails closed ({@link Integer#MAX_VALUE}) once the
     * state is flagged tampered.
     */
    public synchronized int graceDaysUsed() {
        State state = load();
        if (tampered) {
            return Integer.MAX_VALUE;
        }
        State advanced = advance(state);
        if (!advanced.equals(state)) {
            persist(advanced);
        }
        return advanced.graceDaysUsed();
    }

    /**
     * Starts the grace window at the effective today.
     * Idempotent: a grace already in progress is left untouched.
     */
    public synchronized void startGrace() {
        State loaded = load();
        if (tampered) {
            return;
        }
        State state = advance(loaded);
        if (state.graceStartedAt() != null) {
            if (!state.equals(loaded)) {
                persist(state);
            }
            return;
        }
        persist(new State(state.lastSeenAt(), state.lastSeenAt(), 0));
    }

    /**
     * True when an in-progress grace window has run past {@code maxDays}.
     * Returns false when no grace is active. Fails closed (true) once the state
     * is flagged tampered.
     */
    public synchronized boolean graceExhausted(int maxDays) {
        State state = load();
        if (tampered) {
            return true;
        }
        State advanced = advance(state);
        if (!advanced.equals(state)) {
            persist(advanced);
        }
        if (advanced.graceStartedAt() == null) {
            return false;
        }
        return advanced.lastSeenAt().isAfter(advanced.graceStartedAt().plusDays(maxDays));
    }

    /** Advances the last-seen date with the system clock (capped jump, monotone). */
    private State advance(State previous) {
        LocalDate today = systemClock.get();

        // Never adopt more than MAX_FORWARD_JUMP_DAYS past the stored date in one
        // observation, and never move backwards.
        LocalDate next;
        if (previous.lastSeenAt() == null) {
            next = today;
        } else {
            LocalDate ceiling = previous.lastSeenAt().plusDays(MAX_FORWARD_JUMP_DAYS);
            LocalDate capped = today.isBefore(ceiling) ? today : ceiling;
            next = capped.isAfter(previous.lastSeenAt()) ? capped : previous.lastSeenAt();
        }

        int used = previous.graceDaysUsed();
        if (previous.graceStartedAt() != null) {
            long days = Math.max(0, ChronoUnit.DAYS.between(previous.graceStartedAt(), next));
            used = (int) Math.max(used, Math.min(days, Integer.MAX_VALUE));
        }
        return new State(next, previous.graceStartedAt(), used);
    }

    /** Reads and verifies the clock file; a missing file is a fresh install, a bad one is tampering. */
    private State load() {
        State empty = new State(null, null, 0);
        if (tampered) {
            return empty;
        }
        if (!Files.exists(clockFile)) {
            return empty;
        }
        try {
            String line = Files.readString(clockFile, StandardCharsets.UTF_8).strip();
            int dot = line.lastIndexOf('.');
            if (dot <= 0) {
                return markTampered("no signature separator");
            }
            byte[] json = Base64.getDecoder().decode(line.substring(0, dot));
            byte[] expected = hmac(json);
            byte[] actual = HexFormat.of().parseHex(line.substring(dot + 1));
            if (!MessageDigest.isEqual(expected, actual)) {
                return markTampered("signature mismatch");
            }
            JsonNode root = MAPPER.readTree(json);
            LocalDate lastSeen = LocalDate.parse(root.get("lastSeenAt").asString());
            JsonNode graceNode = root.get("graceStartedAt");
            LocalDate graceStart = graceNode == null || graceNode.isNull()
                    ? null : LocalDate.parse(graceNode.asString());
            JsonNode daysNode = root.get("graceDaysUsed");
            int used = daysNode == null ? 0 : daysNode.asInt();
            return new State(lastSeen, graceStart, used);
        } catch (IOException e) {
            // An unreadable file is treated as absent, not as tampering.
            log.warn("clock.dat could not be read ({}); treating as absent", e.toString());
            return empty;
        } catch (RuntimeException e) {
            return markTampered(e.getClass().getSimpleName());
        }
    }

    private State markTampered(String why) {
        if (!tampered) {
            log.error("clock.dat failed verification ({}); licence clock fails closed", why);
        }
        tampered = true;
        return new State(null, null, 0);
    }

    /** Atomically writes the signed blob beside its final location and swaps it in. */
    private void persist(State state) {
        if (tampered) {
            return;
        }
        try {
            Map<String, Object> fields = new java.util.LinkedHashMap<>();
            fields.put("lastSeenAt", state.lastSeenAt().toString());
            fields.put("graceStartedAt", state.graceStartedAt() == null ? null : state.graceStartedAt().toString());
            fields.put("graceDaysUsed", state.graceDaysUsed());
            byte[] json = MAPPER.writeValueAsString(fields).getBytes(StandardCharsets.UTF_8);
            String line = Base64.getEncoder().encodeToString(json)
                    + "." + HexFormat.of().formatHex(hmac(json));

            Path parent = clockFile.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Path tmp = Files.createTempFile(clockFile.toAbsolutePath().getParent(), "clock", ".tmp");
            try {
                Files.write(tmp, line.getBytes(StandardCharsets.UTF_8));
                Files.move(tmp, clockFile, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | RuntimeException e) {
                Files.deleteIfExists(tmp);
                throw e;
            }
        } catch (IOException e) {
            if (!writeFailureLogged) {
                writeFailureLogged = true;
                log.error("clock.dat could not be written ({}); clock rewind protection is DISABLED for this run",
                        e.toString());
            }
        }
    }

    private byte[] hmac(byte[] data) {
        try {
            String machineId = machineIdService.getMachineId();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(("daman-clock:" + machineId).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
