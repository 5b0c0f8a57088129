/*
 * When spring.flyway.enabled is true, replaces Flyway's default startup migration with a strategy
 * that repairs the schema history and then migrates.
 */
package com.landabex.backend.config;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.flyway.autoconfigure.FlywayMigrationStrategy;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(prefix = "spring.flyway", name = "enabled", havingValue = "true")
@Slf4j
public class FlywayConfig {

  @Bean
  public FlywayMigrationStrategy repairBeforeMigrateStrategy() {
    return flyway -> {
      log.info("Flyway: repairing schema history before migration");
      // Repair runs first to realign recorded checksums and drop failed entries, so migrate's
      // validation doesn't stop on them.
      flyway.repair();
      flyway.migrate();
    };
  }
}
