/*
 * Maps one row of currency_exchanges: cash swapped from one currency into another on a date. Each
 * side keeps its currency, its amount in that currency and the rate used, so the journal can
 * convert both sides to base currency.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;

@Getter @Setter @NoArgsConstructor
@Entity
@Table(name = "currency_exchanges")
public class CurrencyExchange {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Currency handed over. */
    @Column(name = "from_currency", nullable = false, length = 10)
    private String fromCurrency;

    @Column(name = "from_amount", nullable = false, precision = 18, scale = 4)
    private BigDecimal fromAmount;

    @Column(name = "from_rate", precision = 18, scale = 6)
    private BigDecimal fromRate;

    /** Currency received. */
    @Column(name = "to_currency", nullable = false, length = 10)
    private String toCurrency;

    @Column(name = "to_amount", nullable = false, precision = 18, scale = 4)
    private BigDecimal toAmount;

    @Column(name = "to_rate", precision = 18, scale = 6)
    private BigDecimal toRate;

    @Column(length = 500)
    private String note;

    @Column(name = "effective_date", nullable = false)
    private LocalDate effectiveDate;

    @CreationTimestamp
    @Column(name = "created_at", updatable = false)
    private LocalDateTime createdAt;

}
