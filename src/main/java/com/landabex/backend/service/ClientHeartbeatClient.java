/*
 * Sends a periodic JSON report from a licensed install to an admin endpoint by HTTP POST, and
 * never lets reporting disturb the rest of the application. The constructor resolves the endpoint
 * and reads the bundled version. run() creates one daemon scheduler thread, but only when the
 * endpoint resolved, and arms the first tick. Each tick calls sendOnce, turns the outcome into the
 * next delay with nextDelaySeconds, and re-arms through scheduleNext, which keeps at most one
 * pending future and can only move it earlier. An activation event resets the failure count and
 * pulls the next send forward.
 */
package com.landabex.backend.service;

import com.landabex.backend.backup.DatabaseBackupService;
import com.landabex.backend.config.BootTimeRecorder;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.entity.AppSetting;
import com.landabex.backend.event.LicenseActivatedEvent;
import com.landabex.backend.repository.AppSettingRepository;
import com.landabex.backend.repository.CategoryRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.repository.UserRepository;
import com.sun.management.OperatingSystemMXBean;

import jakarta.annotation.PreDestroy;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import tools.jackson.databind.ObjectMapper;

// Desktop-profile heartbeat: once a license file exists, an installed client periodically posts a
// small usage and environment report to the admin console. Disabled when no admin URL resolves.
@Slf4j
@Component
@Profile("desktop")
public class ClientHeartbeatClient implements CommandLineRunner {

    /**
     * Appended to the admin base URL after any trailing slashes are stripped.
     */
    private static final String PATH = "/api/public/client-heartbeat";
    /**
     * Set once on the shared client; REQUEST_TIMEOUT separately bounds each whole request.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);

    /** First send: shortly after boot. */
    static final long INITIAL_DELAY_MINUTES = 5;
    /** Regular cadence after a successful send: every 6 hours. */
    static final long INTERVAL_MINUTES = 6 * 60;
    /** After a transient failure: first retry soon, then exponential back-off. Never sooner than this. */
    static final long RETRY_FIRST_MINUTES = 5;
    /** Cap the back-off so a long outage still reports something recent. */
    static final long RETRY_MAX_MINUTES = 60;
    /** No license yet (a fresh install awaiting activation): re-check every 15 minutes. */
    static final long UNLICENSED_RECHECK_MINUTES = 15;
    /** Delay used after a {@link LicenseActivatedEvent}, so a freshly activated shop reports within seconds. */
    static final long AFTER_ACTIVATION_SECONDS = 20;

    /** Name of the built-in catch-all category, left out of the category count. */
    private static final String UNCATEGORIZED_NAME = "\u063a\u064a\u0631 \u0645\u0635\u0646\u0641";

    /**
     * Only FAILED increments the failure counter and triggers back-off; SENT and NOT_LICENSED
     * reset it to zero.
     */
    enum Outcome { SENT, FAILED, NOT_LICENSED }

    private final LicenseService licenseService;
    private final ObjectProvider<SaleRepository> saleRepositoryProvider;
    private final ObjectProvider<UserRepository> userRepositoryProvider;
    private final ObjectProvider<DatabaseBackupService> backupServiceProvider;
    private final ObjectProvider<AppSettingRepository> appSettingRepositoryProvider;
    private final ObjectProvider<ProductRepository> productRepositoryProvider;
    private final ObjectProvider<CategoryRepository> categoryRepositoryProvider;
    private final ObjectProvider<PackagedClientFeatures> clientFeaturesProvider;
    private final boolean hosted;
    private final BootTimeRecorder bootTimeRecorder;
    private final ObjectMapper objectMapper;
    private final URI endpoint;          // null => heartbeats disabled
    private final String appVersion;     // the build's own version, null when unknown
    /**
     * Built once in the constructor and reused for every send.
     */
    private final HttpClient http;

    // One reusable daemon thread: send, then re-arm at the next interval. Single-threaded execution
    // means an onLicenseActivated retry can never overlap a tick. Created in run() (not the ctor) so
    // a disabled endpoint never spawns a thread.
    private volatile ScheduledExecutorService scheduler;
    /**
     * Guarded by this object's monitor, since scheduleNext is synchronized and tick clears it in a
     * synchronized block; null when no tick is armed.
     */
    private ScheduledFuture<?> pending;
    /** Consecutive transport/endpoint failures, for the exponential back-off. */
    private volatile int consecutiveFailures;

    /**
     * Repositories and services arrive as ObjectProviders and are resolved only at send time, so
     * construction does no database work.
     */
    public ClientHeartbeatClient(LicenseService licenseService,
                                 ObjectProvider<SaleRepository> saleRepositoryProvider,
                                 ObjectProvider<UserRepository> userRepositoryProvider,
                                 ObjectProvider<DatabaseBackupService> backupServiceProvider,
                                 ObjectProvider<AppSettingRepository> appSettingRepositoryProvider,
                                 ObjectProvider<ProductRepository> productRepositoryProvider,
                                 ObjectProvider<CategoryRepository> categoryRepositoryProvider,
                                 ObjectProvider<PackagedClientFeatures> clientFeaturesProvider,
                                 @Value("${daman.hosted:false}") boolean hosted,
                                 BootTimeRecorder bootTimeRecorder,
                                 ObjectMapper objectMapper,
                                 @Value("${daman.trial.admin-url:https://admin-api.example}") String adminUrl) {
        this.licenseService = licenseService;
        this.saleRepositoryProvider = saleRepositoryProvider;
        this.userRepositoryProvider = userRepositoryProvider;
        this.backupServiceProvider = backupServiceProvider;
        this.appSettingRepositoryProvider = appSettingRepositoryProvider;
        this.productRepositoryProvider = productRepositoryProvider;
        this.categoryRepositoryProvider = categoryRepositoryProvider;
        this.clientFeaturesProvider = clientFeaturesProvider;
        this.hosted = hosted;
        this.bootTimeRecorder = bootTimeRecorder;
        this.objectMapper = objectMapper;
        // Read once; the same value goes into every report and log line.
        this.appVersion = readBundledAppVersion();
        // A null or blank admin URL leaves endpoint null, which makes run() return before any
        // thread exists.
        this.endpoint = resolveEndpoint(adminUrl);
        this.http = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();
    }

    /** This build's version from the bundled {@code client-meta.properties}; null when the resource
     * or the {@code client.version} entry is absent. */
    private static String readBundledAppVersion() {
        // When the resource is missing the stream is null and the method returns null;
        // try-with-resources closes the stream otherwise.
        try (InputStream is = ClientHeartbeatClient.class.getClassLoader().getResourceAsStream("client-meta.properties")) {
            if (is == null) return null;
            Properties props = new Properties();
            props.load(is);
            // The empty default makes an absent key and a blank value both come out as null.
            String v = props.getProperty("client.version", "").trim();
            return v.isEmpty() ? null : v;
        } catch (Exception e) {
            return null;
        }
    }

    private static URI resolveEndpoint(String adminUrl) {
        try {
            if (adminUrl == null || adminUrl.isBlank()) return null;
            String base = adminUrl.replaceAll("/+$", "");
            return URI.create(base + PATH);
        } catch (Exception e) {
            // URI.create throws on malformed input; catching it here turns heartbeats off instead
            // of failing startup.
            log.warn("Heartbeat endpoint unresolvable from '{}' — heartbeats disabled", adminUrl);
            return null;
        }
    }

    @Override
    public void run(String... args) {
        // With no scheduler created, onLicenseActivated and scheduleNext become no-ops for the
        // life of the bean.
        if (endpoint == null) return;
        // A daemon thread does not keep the JVM alive when the application exits.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "daman-heartbeat");
            t.setDaemon(true);
            return t;
        });
        // 5 minutes is converted to 300 seconds, because scheduleNext always works in seconds.
        scheduleNext(TimeUnit.MINUTES.toSeconds(INITIAL_DELAY_MINUTES));
        log.info("Heartbeat scheduled: first in {} min, then every {}h (retry from {} min on failure), to {}",
                INITIAL_DELAY_MINUTES, INTERVAL_MINUTES / 60, RETRY_FIRST_MINUTES, endpoint);
    }

    /** A fresh activation landed — fire a heartbeat in {@link #AFTER_ACTIVATION_SECONDS}, pulling
     * the already-armed slot in when it is later than that. */
    @EventListener(LicenseActivatedEvent.class)
    public void onLicenseActivated() {
        // Events that arrive before run() has created the scheduler, or while heartbeats are
        // disabled, are ignored.
        if (scheduler == null) return;
        consecutiveFailures = 0; // the fresh start is healthy
        // scheduleNext replaces the armed tick only when 20 seconds is sooner. A tick due in 6
        // hours is cancelled and re-armed at 20 seconds, while one due in 10 seconds is kept.
        scheduleNext(AFTER_ACTIVATION_SECONDS);
    }

    /** Arms the next tick, unless the scheduler is gone or an earlier tick is already pending. */
    synchronized void scheduleNext(long delaySeconds) {
        ScheduledExecutorService s = scheduler;
        if (s == null || s.isShutdown()) return;
        // A live pending future whose remaining delay is at most the requested one wins, so
        // repeated calls can only bring the next send earlier, never push it later.
        if (pending != null && !pending.isDone() && pending.getDelay(TimeUnit.SECONDS) <= delaySeconds) return;
        // cancel(false) does not interrupt a tick that has already started, so an in-flight HTTP
        // call is left to finish.
        if (pending != null) pending.cancel(false);
        // tick ends by calling scheduleNext itself, and that self-re-arming forms the reporting
        // loop.
        pending = s.schedule(this::tick, delaySeconds, TimeUnit.SECONDS);
    }

    /** Base delay after an outcome; transient failures back off exponentially up to the cap. */
    static long nextDelaySeconds(Outcome outcome, int consecutiveFailures) {
        // Returns seconds; SENT gives 21600 (6 hours) and NOT_LICENSED gives 900.
        return switch (outcome) {
            case SENT -> TimeUnit.MINUTES.toSeconds(INTERVAL_MINUTES);
            case NOT_LICENSED -> TimeUnit.MINUTES.toSeconds(UNLICENSED_RECHECK_MINUTES);
            case FAILED -> {
                // The shift is failures minus one, clamped to 0..10. One failure gives 5 min, 2
                // gives 10, 3 gives 20, 4 gives 40, and 5 gives 80, which is capped to 60. Every
                // later failure stays at 60.
                int shift = Math.min(Math.max(consecutiveFailures - 1, 0), 10);
                long minutes = Math.min(RETRY_FIRST_MINUTES << shift, RETRY_MAX_MINUTES);
                yield TimeUnit.MINUTES.toSeconds(minutes);
            }
        };
    }

    @PreDestroy
    public void shutdown() {
        // Interrupts a running tick and drops the pending one; after this, scheduleNext returns
        // early because the executor reports isShutdown.
        if (scheduler != null) scheduler.shutdownNow();
    }

    void tick() {
        // Cleared first, so the scheduleNext at the end of this tick, or an activation during it,
        // arms a fresh future instead of comparing against this one.
        synchronized (this) { pending = null; }
        Outcome outcome = Outcome.FAILED; // a throw anywhere counts as a transport failure
        try {
            outcome = sendOnce();
        } catch (Throwable t) {
            // Deliberately broad: reporting must never touch the app, whatever happens in here.
            log.warn("Heartbeat failed: {}", t.toString());
        } finally {
            // Updated before the delay is computed because the back-off reads the new count; the
            // first failure sets it to 1, which gives 5 minutes.
            consecutiveFailures = (outcome == Outcome.FAILED) ? consecutiveFailures + 1 : 0;
            long next = nextDelaySeconds(outcome, consecutiveFailures);
            if (outcome == Outcome.FAILED) {
                // Integer division, so the logged value is whole minutes.
                log.info("Heartbeat will retry in {} min", next / 60);
            }
            // Placed in finally so the loop keeps going after any outcome, including a thrown
            // Error.
            scheduleNext(next);
        }
    }

    Outcome sendOnce() throws Exception {
        // With no license file, no request is made and the 15-minute recheck applies instead of
        // back-off.
        String licenseKey = licenseService.readLicenseFileQuietly();
        if (licenseKey == null || licenseKey.isBlank()) return Outcome.NOT_LICENSED;

        Map<String, Object> info = licenseService.getLicenseInfo();
        String clientCode = String.valueOf(info.getOrDefault("clientCode", ""));
        String machineId = String.valueOf(info.getOrDefault("machineId", ""));
        // Missing identity fields count as not licensed rather than as a failure, so they never
        // grow the back-off.
        if (clientCode.isBlank() || machineId.isBlank()) return Outcome.NOT_LICENSED;

        // Insertion order is kept, so the JSON fields are written in the order they are put.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("clientCode", clientCode);
        body.put("machineId", machineId);
        body.put("licenseKey", licenseKey);
        body.put("appVersion", appVersion);
        body.put("lastSaleOn", lastSaleDate());
        // Unlike the quietCount fields below, a failure here throws out of sendOnce, and the whole
        // tick counts as FAILED.
        body.put("totalSales", saleRepositoryProvider.getObject().count());
        body.put("activeUserCount", userRepositoryProvider.getObject().count());
        body.put("lastBackupOn", lastBackupDate());
        body.put("baseCurrency", lockedBaseCurrency());
        // Operational telemetry: how long this box takes to boot, and how large the database has become.
        body.put("bootSeconds", bootTimeRecorder.bootSeconds());
        body.put("dbSizeMb", databaseSizeMb());
        body.put("storeType", storeType());
        // Comes from the daman.hosted property, which defaults to false.
        body.put("deviceType", hosted ? "hosted" : "desktop");
        body.put("osName", System.getProperty("os.name"));
        body.put("osVersion", System.getProperty("os.version"));
        body.put("osArch", System.getProperty("os.arch"));
        body.put("cpuCores", Runtime.getRuntime().availableProcessors());
        body.put("ramMb", totalRamMb());
        // Catalog/sales counts are independent reads, any of which can throw: null = "unknown",
        // so a failed count never aborts the rest of the report.
        body.put("productCount", quietCount(() -> productRepositoryProvider.getObject().countBySystemFalseAndDeletedFalse()));
        // The count leaves out the built-in catch-all category as well as system and deleted rows.
        body.put("categoryCount", quietCount(() -> categoryRepositoryProvider.getObject().countBySystemFalseAndDeletedFalseAndNameNot(UNCATEGORIZED_NAME)));
        // Going back six days from the start of today gives seven calendar days including today.
        // On the 10th, the window starts at 00:00 on the 4th, in the system default zone.
        body.put("salesLast7Days", quietCount(() -> saleRepositoryProvider.getObject().countByCreatedAtGreaterThanEqual(
                LocalDate.now().minusDays(6).atStartOfDay())));

        // endpoint is non-null here, because ticks are only scheduled after run() finds it
        // resolved.
        HttpRequest request = HttpRequest.newBuilder(endpoint)
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body), StandardCharsets.UTF_8))
                .build();
        // The response body is discarded and only the status matters. The call blocks the
        // heartbeat thread up to the timeouts, and I/O or interrupt exceptions propagate to tick
        // as FAILED.
        HttpResponse<Void> response = http.send(request, HttpResponse.BodyHandlers.discarding());
        // Logged before the status is judged, so non-2xx replies appear here too.
        log.info("Heartbeat sent for {} (v{}, {} sales) — HTTP {}", clientCode, appVersion, body.get("totalSales"), response.statusCode());
        // Any 2xx = the console acknowledged it; every other status is retried with back-off like an error.
        return (response.statusCode() >= 200 && response.statusCode() < 300) ? Outcome.SENT : Outcome.FAILED;
    }

    /** Null when the count cannot be read, so one broken metric can't abort the telemetry report. */
    private static Long quietCount(LongSupplier count) {
        // Only Exception is caught, so an Error still propagates and fails the whole tick.
        try { return count.getAsLong(); } catch (Exception e) { return null; }
    }

    /** The configured storeType, or null when unset / unreadable. */
    private String storeType() {
        try {
            // A null or blank value in the effective client config is reported as unset.
            Object t = clientFeaturesProvider.getObject().effectiveClientConfig().get("storeType");
            return (t == null || t.toString().isBlank()) ? null : t.toString();
        } catch (Exception e) { return null; }
    }

    /** Physical RAM in MB via the JVM's extended OS bean; null when unavailable. */
    private static Long totalRamMb() {
        try {
            var mx = ManagementFactory.getOperatingSystemMXBean();
            // Platforms whose bean does not implement the com.sun.management interface report null
            // instead of throwing.
            if (!(mx instanceof OperatingSystemMXBean os)) return null;
            // Integer division to MB, so 17179869184 bytes gives 16384.
            return os.getTotalMemorySize() / (1024 * 1024);
        } catch (Throwable ignored) { // deliberately Throwable: NoClassDefFoundError on atypical JREs
            return null;
        }
    }

    /** Date of the most recent sale, or null when none / unreadable. */
    private LocalDate lastSaleDate() {
        try {
            // Reads a single row: page 0, size 1, sorted by createdAt newest first.
            return saleRepositoryProvider.getObject()
                    .findAll(PageRequest.of(0, 1, Sort.by(Sort.Direction.DESC, "createdAt"))).stream()
                    .findFirst()
                    .map(s -> s.getCreatedAt() == null ? null : s.getCreatedAt().toLocalDate())
                    .orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    /** Current database size in whole MB, or null when unknown / unreadable. */
    private Integer databaseSizeMb() {
        try {
            Long bytes = backupServiceProvider.getObject().currentDatabaseSizeBytes();
            // Truncated to whole MB, so 5,500,000 bytes gives 5.
            return bytes == null ? null : (int) (bytes / (1024 * 1024));
        } catch (Exception e) {
            return null;
        }
    }

    /** Date of the newest backup, or null when none / unreadable. */
    private LocalDate lastBackupDate() {
        try {
            DatabaseBackupService.LastBackup last = backupServiceProvider.getObject().findLastBackup();
            if (last == null || last.modifiedAt() == null) return null;
            // Converted in the machine's default zone, so the date is the local calendar day of
            // the backup.
            return LocalDate.ofInstant(last.modifiedAt(), ZoneId.systemDefault());
        } catch (Exception e) {
            return null;
        }
    }

    /** The shop's base currency setting, or null if unset/unreadable. */
    private String lockedBaseCurrency() {
        try {
            // A stored value that is blank counts the same as a missing row.
            return appSettingRepositoryProvider.getObject().findById("base_currency")
                    .map(AppSetting::getValue)
                    .filter(v -> v != null && !v.isBlank())
                    .orElse(null);
        } catch (Exception e) {
            return null;
        }
    }
}
