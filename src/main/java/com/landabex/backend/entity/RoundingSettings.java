/*
 * Maps the single row (id 1) of rounding_settings: the largest amount a sale may be rounded by,
 * one cap per currency (USD and SYP). Zero means no rounding allowed.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter @NoArgsConstructor @AllArgsConstructor
@Entity
@Table(name = "rounding_settings")
public class RoundingSettings {

    /** Assigned, not generated: the table holds one row with id 1. */
    @Id
    private Long id;

    @Column(name = "cap_usd", nullable = false, precision = 18, scale = 4)
    private BigDecimal capUsd;

    @Column(name = "cap_syp", nullable = false, precision = 18, scale = 4)
    private BigDecimal capSyp;

}
