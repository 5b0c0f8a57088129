/*
 * Maps the single row (id 1) of cash_book_settings: the hour at which a business day starts (0–23)
 * and an optional opening hour.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter @NoArgsConstructor @AllArgsConstructor
@Entity
@Table(name = "cash_book_settings")
public class CashBookSettings {

    /** Assigned, not generated: the table holds one row with id 1. */
    @Id
    private Long id;

    @Column(name = "business_day_start_hour", nullable = false)
    private Integer businessDayStartHour;

    /** Nullable. */
    @Column(name = "open_hour")
    private Integer openHour;

}
