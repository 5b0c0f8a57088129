package com.landabex.backend.seeder;

import com.landabex.accounting.enums.ReferenceType;
import com.landabex.accounting.repository.JournalEntryLineRepository;
import com.landabex.accounting.service.AccountingService;
import com.landabex.backend.repository.SaleRepository;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Journalises active sale returns that were never posted to accounting.
 *
 * <p>Idempotent: the journal is the source of truth, so a return already referenced by a
 * {@code SALE} journal line on account 4200 is left alone. Each pending return is journalised in
 * its own transaction; a failure is logged and does not stop the others.
 */
@Component
@Order(Ordered.LOWEST_PRECEDENCE - 4)
@RequiredArgsConstructor
@Slf4j
@Profile("desktop")
public class ReturnAccountingBackfillRunner implements CommandLineRunner {

  private final SaleRepository saleRepository;
  private final JournalEntryLineRepository lineRepository;
  private final AccountingService accountingService;
  private final TransactionTemplate transactionTemplate;

  @Override
  public void run(final String... args) {
    final Set<Long> done =
        lineRepository.findReferenceIdsWithAccount(ReferenceType.SALE, "4200");
    final List<Long> pending =
        saleRepository.findAllActiveReturnIds().stream().filter(id -> !done.contains(id)).toList();
    if (pending.isEmpty()) {
      log.debug(
          "Return accounting backfill: nothing to fix ({} returns already journalised).",
          done.size());
      return;
    }
    log.info(
        "Return accounting backfill: journalising {} return(s) never posted to accounting",
        pending.size());
    int fixed = 0;
    int failed = 0;
    for (final Long id : pending) {
      try {
        transactionTemplate.executeWithoutResult(status -> accountingService.journaliseSale(id));
        fixed++;
      } catch (final Exception e) {
        log.error("Return accounting backfill failed for sale {}: {}", id, e.getMessage(), e);
        failed++;
      }
    }
    log.info(
        "Return accounting backfill: {} journalised, {} failed (of {} pending)",
        fixed,
        failed,
        pending.size());
  }
}
