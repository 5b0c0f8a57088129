package com.landabex.backend.seeder;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Corrects {@code client_balance_adjustments.display_amount} for the SYP opening-balance rows
 * (rate 13300, amount 114,009,000) by setting it back to {@code amount}.
 *
 * <p>Idempotent: only touches rows whose {@code display_amount} still differs from {@code amount}
 * (after the first run the values are equal and the runner is a no-op).
 *
 * <p>Only runs for the matching {@code daman.client-code}.
 */
@Component
@Order(Ordered.LOWEST_PRECEDENCE - 9)
@Profile("desktop")
@RequiredArgsConstructor
@Slf4j
public class MegaclcOpeningBalanceDisplayAmountFixer implements CommandLineRunner {

    private final JdbcTemplate jdbcTemplate;

    @Value("${daman.client-code:daman}")
    private String clientCode;

    @Override
    public void run(String... args) {
        if (!"daman-1".equals(clientCode)) return;

        int fixed = jdbcTemplate.update("""
                UPDATE client_balance_adjustments
                   SET display_amount = amount
                 WHERE type = 'OPENING_BALANCE'
                   AND currency_mode = 'SYP'
                   AND currency_rate = 13300
                   AND amount = 114009000
                   AND display_amount != amount
                """);

        if (fixed > 0) {
            log.info("MegaclcOpeningBalanceDisplayAmountFixer: corrected display_amount for {} row(s)", fixed);
        }
    }
}
