/*
 * Maps one row of shareholder_ownership_periods: a shareholder's ownership percentage over
 * [validFrom, validTo). The open period has validTo null; a change closes it and opens a new one,
 * so earlier dates keep the percentage that held at the time.
 */
package com.landabex.accounting.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "shareholder_ownership_periods")
@Getter
@Setter
@NoArgsConstructor
public class ShareholderOwnershipPeriod {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "shareholder_id", nullable = false)
    private Shareholder shareholder;

    /** Percentage of the company, e.g. 50.00. */
    @Column(name = "ownership_percentage", nullable = false, precision = 5, scale = 2)
    private BigDecimal ownershipPercentage;

    /** First day the percentage applies (inclusive). */
    @Column(name = "valid_from", nullable = false)
    private LocalDate validFrom;

    /** Day the percentage stops applying (exclusive). Null for the open period. */
    @Column(name = "valid_to")
    private LocalDate validTo;
}
