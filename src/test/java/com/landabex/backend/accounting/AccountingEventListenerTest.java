/*
 * Drives the real purchase, payment and expense services and the currency-exchange implementation
 * directly, and posts a stock adjustment over HTTP. After each event it looks up the journal
 * entries stored for that reference type and id, and checks that each has positive debits equal to
 * its credits. The direct service calls run as a mock admin set by WithMockUser. The HTTP call
 * signs in with basic credentials through the shared helpers. The test ends by asking the
 * trial-balance report whether the whole ledger is balanced.
 */
package com.landabex.backend.accounting;

import static com.landabex.backend.accounting.AccountingHttp.get200;
import static com.landabex.backend.accounting.AccountingHttp.postJson;
import static com.landabex.backend.accounting.AccountingHttp.read;
import static org.assertj.core.api.Assertions.assertThat;

import com.landabex.accounting.entity.JournalEntry;
import com.landabex.accounting.entity.JournalEntryLine;
import com.landabex.accounting.enums.ReferenceType;
import com.landabex.accounting.repository.JournalEntryRepository;
import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.dto.CreateExpenseRequest;
import com.landabex.backend.dto.CreatePaymentDto;
import com.landabex.backend.dto.CreatePurchaseDto;
import com.landabex.backend.dto.CreatePurchaseItemDto;
import com.landabex.backend.dto.CurrencyExchangeRequest;
import com.landabex.backend.service.ExpenseService;
import com.landabex.backend.service.PaymentService;
import com.landabex.backend.service.PurchaseService;
import com.landabex.backend.service.impl.CurrencyExchangeServiceImpl;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.transaction.support.TransactionTemplate;

/** Each business event, raised by the real services, posts a balanced journal entry. */
class AccountingEventListenerTest extends IntegrationTestBase {

    @Autowired JournalEntryRepository journalEntryRepository;
    @Autowired PurchaseService purchaseService;
    @Autowired PaymentService paymentService;
    @Autowired ExpenseService expenseService;
    @Autowired CurrencyExchangeServiceImpl currencyExchangeService;
    @Autowired JdbcTemplate jdbc;
    @Autowired TransactionTemplate tx;

    /**
     * Reads the entries and their lines inside one TransactionTemplate transaction. Null debit or
     * credit amounts are skipped, so a line holding only a credit adds nothing to the debit sum.
     * For example, lines of debit 200 and credit 200 give dr = cr = 200 and pass. An entry whose
     * debits sum to zero fails isPositive even when it balances.
     */
    private void assertBalancedEntry(ReferenceType type, long referenceId) {
        tx.executeWithoutResult(s -> {
            List<JournalEntry> entries = journalEntryRepository.findByReferenceTypeAndReferenceId(type, referenceId);
            // The description carries the type and id, so a failure shows which event posted no
            // entry.
            assertThat(entries).as("%s #%s", type, referenceId).isNotEmpty();
            for (JournalEntry e : entries) {
                BigDecimal dr = e.getLines().stream().map(JournalEntryLine::getDebitAmount)
                        .filter(v -> v != null).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal cr = e.getLines().stream().map(JournalEntryLine::getCreditAmount)
                        .filter(v -> v != null).reduce(BigDecimal.ZERO, BigDecimal::add);
                // isEqualByComparingTo ignores scale, so debits of 200.00 match credits of 200.
                assertThat(dr).as("%s #%s", type, referenceId).isPositive().isEqualByComparingTo(cr);
            }
        });
    }

    @Test
    @WithMockUser(username = "master", roles = "ADMIN")
    void purchasePaymentExpenseExchangeAndAdjustmentEachPostABalancedEntry() throws Exception {
        // queryForObject throws when no row matches, so the test needs at least one supplier
        // already in the database.
        long supplierId = jdbc.queryForObject("SELECT id FROM suppliers ORDER BY id LIMIT 1", Long.class);
        // Picks the lowest-id product that is not a system product, tracks stock and has more than
        // three in stock, so the later adjustment of -1 applies to a product with stock on hand.
        long productId = jdbc.queryForObject(
                "SELECT id FROM products WHERE system = 0 AND track_stock = 1 AND quantity_in_stock > 3 ORDER BY id LIMIT 1", Long.class);

        // A purchase of 2 items at 100 each, in USD, with nothing paid up front.
        CreatePurchaseItemDto item = new CreatePurchaseItemDto();
        item.setProductId(productId);
        item.setQuantity(new BigDecimal("2"));
        item.setCostPerItem(new BigDecimal("100"));
        CreatePurchaseDto purchase = new CreatePurchaseDto();
        purchase.setSupplierId(supplierId);
        purchase.setItems(List.of(item));
        purchase.setCurrencyMode("USD");
        purchase.setPaidAmount(BigDecimal.ZERO);
        assertBalancedEntry(ReferenceType.PURCHASE, purchaseService.createPurchase(purchase).getId());

        // An outgoing payment of 50 in USD to the same supplier, recorded under the same user name
        // as the mock user.
        CreatePaymentDto payment = new CreatePaymentDto();
        payment.setSupplierId(supplierId);
        payment.setType("OUT");
        payment.setTotalAmount(new BigDecimal("50"));
        payment.setCurrencyMode("USD");
        assertBalancedEntry(ReferenceType.PAYMENT_OUT, paymentService.recordPayment(payment, "master").getId());

        CreateExpenseRequest expense = new CreateExpenseRequest();
        expense.setCategory("Utilities");
        expense.setAmount(new BigDecimal("30"));
        expense.setCurrencyMode("USD");
        assertBalancedEntry(ReferenceType.EXPENSE, expenseService.create(expense, "master").getId());

        // 100 USD exchanged for 1,300,000 SYP at a rate of 13000; 100 × 13000 = 1,300,000, so the
        // two amounts agree with the rate.
        CurrencyExchangeRequest exchange = new CurrencyExchangeRequest();
        exchange.setFromCurrency("USD");
        exchange.setFromAmount(new BigDecimal("100"));
        exchange.setToCurrency("SYP");
        exchange.setToAmount(new BigDecimal("1300000"));
        exchange.setToRate(new BigDecimal("13000"));
        assertBalancedEntry(ReferenceType.CURRENCY_EXCHANGE, currencyExchangeService.create(exchange).getId());

        // The adjustment goes through the controller and must answer 201. The id is read as a
        // Number because JsonPath may return an Integer or a Long.
        String adjustment = postJson(mvc, "/api/stock-adjustments",
                "{\"productId\":" + productId + ",\"quantityChange\":-1,\"reason\":\"DAMAGED\",\"note\":\"test\"}", 201);
        assertBalancedEntry(ReferenceType.STOCK_ADJUSTMENT, ((Number) read(adjustment, "$.id")).longValue());

        // The balanced flag is compared as the string "true" after toString, whatever type
        // JsonPath returns.
        assertThat(read(get200(mvc, "/api/accounting/reports/trial-balance"), "$.balanced").toString()).isEqualTo("true");
    }
}
