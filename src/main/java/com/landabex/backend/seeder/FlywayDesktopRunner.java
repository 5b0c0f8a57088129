package com.landabex.backend.seeder;

import com.landabex.backend.config.AppReadyState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationInfoService;
import org.flywaydb.core.api.migration.JavaMigration;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Desktop Flyway bootstrap: backs up the DB before running pending migrations, then migrates.
 *
 * <p>This class is declared {@code @Profile("desktop")} — it only exists in the desktop profile.
 *
 * <ul>
 *   <li><b>Backup first.</b> A {@code .pre-migration.bak} copy of the SQLite DB is made before any
 *       pending migration. A failed copy is logged, not fatal.</li>
 *   <li><b>Baseline behaviour.</b> {@code baselineOnMigrate=true} with baseline version 1, so an
 *       existing DB without schema history is baselined and only newer migrations are applied.</li>
 *   <li><b>Java migrations registered explicitly</b> from the Spring context.</li>
 * </ul>
 */
@Component
@Profile("desktop")
@Order(5)
@RequiredArgsConstructor
@Slf4j
public class FlywayDesktopRunner implements CommandLineRunner {

    private final DataSource dataSource;
    private final ApplicationContext context;
    private final AppReadyState appReadyState;

    @Value("${spring.datasource.url}")
    private String datasourceUrl;

    @Override
    public void run(String... args) {
        // Collect every JavaMigration bean from the context and hand them to Flyway directly.
        var migrations = context.getBeansOfType(JavaMigration.class).values();
        log.info("FlywayDesktopRunner: {} Java migration(s) found", migrations.size());

        Flyway flyway = Flyway.configure()
                .dataSource(dataSource)
                .baselineOnMigrate(true)
                .baselineVersion("1")
                // Ignore migrations recorded in history that are no longer present in the folder.
                .ignoreMigrationPatterns("*:ignored", "*:missing")
                .locations("classpath:db/migration")
                .javaMigrations(migrations.toArray(new JavaMigration[0]))
                .load();

        MigrationInfoService infoService = flyway.info();
        MigrationInfo[] pending = infoService.pending();
        if (pending.length > 0) {
            log.info("FlywayDesktopRunner: {} pending migration(s) — backing up database file first",
                    pending.length);
            backupDatabaseFile();
        }

        // repair() runs before migrate(), but only when there is something pending or failed.
        if (needsRepair(infoService)) {
            flyway.repair();
        } else {
            log.debug("FlywayDesktopRunner: nothing pending and no failed migrations — skipping repair()");
        }

        flyway.migrate();
        log.info("FlywayDesktopRunner: migrations complete");
        appReadyState.markSchemaMigrated();
    }

    /**
     * True when there are pending migrations or any migration is in a failed state.
     */
    static boolean needsRepair(MigrationInfoService infoService) {
        if (infoService.pending().length > 0) {
            return true;
        }
        return Arrays.stream(infoService.all())
                .anyMatch(mi -> mi.getState().isFailed());
    }

    /**
     * Copies the SQLite desktop DB file to a sibling {@code .pre-migration.bak} file. The
     * datasource URL looks like {@code jdbc:sqlite:/path/to/file.db} — we strip the
     * {@code jdbc:sqlite:} prefix to get the file path.
     */
    private void backupDatabaseFile() {
        String prefix = "jdbc:sqlite:";
        if (datasourceUrl == null || !datasourceUrl.startsWith(prefix)) {
            log.warn("FlywayDesktopRunner: datasource URL is not SQLite — skipping backup");
            return;
        }
        Path dbFile = Path.of(datasourceUrl.substring(prefix.length()));
        if (!Files.exists(dbFile)) {
            log.info("FlywayDesktopRunner: no existing database file to back up (fresh install)");
            return;
        }
        try {
            Path backup = dbFile.resolveSibling(dbFile.getFileName() + ".pre-migration.bak");
            Files.copy(dbFile, backup, StandardCopyOption.REPLACE_EXISTING);
            log.info("FlywayDesktopRunner: backed up {} -> {}", dbFile.getFileName(), backup.getFileName());
        } catch (IOException e) {
            log.warn("FlywayDesktopRunner: failed to back up database file before migration — {}",
                    e.getMessage());
        }
    }
}
