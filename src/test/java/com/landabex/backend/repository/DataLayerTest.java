/*
 * Checks the persistence layer against a freshly started context. It confirms that every Flyway
 * Java migration bean was recorded as applied and that every Spring Data repository bean can be
 * built. It also tests two SaleRepository finders: by client for statements, and by calendar day.
 * Rows are saved straight through the repositories under nanoTime-unique names. The sale helper
 * marks every row cancelled.
 */
package com.landabex.backend.repository;

import static org.assertj.core.api.Assertions.assertThat;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.entity.Client;
import com.landabex.backend.entity.Sale;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.flywaydb.core.api.migration.JavaMigration;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class DataLayerTest extends IntegrationTestBase {

    @Autowired JdbcTemplate jdbc;
    @Autowired ApplicationContext context;
    @Autowired ClientRepository clientRepository;
    @Autowired SaleRepository saleRepository;

    @Test
    void freshStartAppliesEveryJavaMigration() {
        int migrations = context.getBeansOfType(JavaMigration.class).size();
        // Version '1' and rows without a version are left out, so the successful history rows that
        // remain must match the Java migration beans one for one.
        Integer applied = jdbc.queryForObject(
                "SELECT COUNT(*) FROM flyway_schema_history WHERE success = 1 AND version IS NOT NULL"
                        + " AND version <> '1'", Integer.class);
        Integer failed = jdbc.queryForObject(
                "SELECT COUNT(*) FROM flyway_schema_history WHERE success = 0", Integer.class);
        // The lower bound guards against a lookup that finds no beans, which would let the
        // equality below pass against an empty history.
        assertThat(migrations).isGreaterThan(50);
        assertThat(applied).isEqualTo(migrations);
        assertThat(failed).isZero();
    }

    @Test
    void everyRepositoryQueryIsAcceptedWhenItsRepositoryIsBuilt() {
        // repositories are lazy; building each one makes Spring Data check all its queries
        assertThat(context.getBeansOfType(org.springframework.data.repository.Repository.class))
                .hasSizeGreaterThanOrEqualTo(60);
    }

    @Test
    void statementQueryJoinsSalesToTheirClient() {
        Client client = new Client();
        client.setName("Data layer client " + System.nanoTime());
        client = clientRepository.save(client);
        Client other = new Client();
        other.setName("Other client " + System.nanoTime());
        other = clientRepository.save(other);
        Sale first = saleRepository.save(sale(client, "10"));
        Sale second = saleRepository.save(sale(client, "25.5"));
        // The other client's sale must not show up in the first client's statement.
        saleRepository.save(sale(other, "7"));

        List<Sale> statement = saleRepository.findAllForStatementByClient(client.getId());

        // The order is checked as well: the sales come back in the order they were saved.
        assertThat(statement).extracting(Sale::getId).containsExactly(first.getId(), second.getId());
        // compareTo ignores scale, so a total read back as 10.00 still matches 10.
        assertThat(statement).extracting(Sale::getTotalAmount)
                .usingElementComparator(BigDecimal::compareTo)
                .containsExactly(new BigDecimal("10"), new BigDecimal("25.5"));
    }

    @Test
    void dayFindersReturnTheSalesOfThoseCalendarDays() {
        Client client = new Client();
        client.setName("Day finder client " + System.nanoTime());
        client = clientRepository.save(client);
        // A fixed past day keeps today's sales from other tests out of the day lookups.
        LocalDate day = LocalDate.of(2001, 3, 14);
        Sale afternoon = sale(client, "5");
        afternoon.setSaleDate(day.atTime(15, 30));
        afternoon = saleRepository.save(afternoon);
        Sale nextMorning = sale(client, "6");
        nextMorning.setSaleDate(day.plusDays(1).atTime(9, 0));
        nextMorning = saleRepository.save(nextMorning);

        // The next morning's 09:00 sale is excluded, so the finder matches the whole calendar day
        // of the date and nothing beyond it.
        assertThat(saleRepository.findBySaleDate(day)).extracting(Sale::getId)
                .containsExactly(afternoon.getId());
        // Both sales come back, so the end day is included in the range.
        assertThat(saleRepository.findBySaleDateBetween(day, day.plusDays(1))).extracting(Sale::getId)
                .containsExactlyInAnyOrder(afternoon.getId(), nextMorning.getId());
    }

    private static Sale sale(Client client, String total) {
        Sale sale = new Sale();
        sale.setClient(client);
        sale.setSaleDate(LocalDateTime.now());
        sale.setTotalAmount(new BigDecimal(total));
        // cancelled, so these bare rows (no items, no journal) stay out of the revenue and
        // receivable figures that other tests reconcile
        sale.setStatus(Sale.SaleStatus.CANCELLED);
        return sale;
    }
}
