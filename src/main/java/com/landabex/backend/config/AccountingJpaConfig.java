package com.landabex.backend.config;

import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the {@code com.landabex.accounting} package for Spring Boot's
 * {@link org.springframework.boot.autoconfigure.AutoConfigurationPackage AutoConfigurationPackage}
 * mechanism.
 *
 * <p>{@code com.landabex.accounting} is a sibling of {@code com.landabex.backend}, not a child,
 * so its JPA entities and repositories would not be picked up by the default scan.
 *
 * <p>This configuration adds {@code com.landabex.accounting} to the auto-config
 * package list so the entity scan and repository scan walk into it
 * exactly as they do for {@code com.landabex.backend}.
 */
@Configuration
@AutoConfigurationPackage(basePackages = "com.landabex.accounting")
public class AccountingJpaConfig {
}
