/*
 * Maps the single row (id 1) of receipt_settings: the paper width in millimetres, an optional logo
 * kept as a base64 data URL, and whether receipts print without a preview.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter @NoArgsConstructor
@Entity
@Table(name = "receipt_settings")
public class ReceiptSettings {

    /** Assigned, not generated: the table holds one row with id 1. */
    @Id
    private Long id;

    @Column(name = "width_mm", nullable = false)
    private Integer widthMm;

    /** data:image/...;base64,... or null for no logo. */
    @Column(columnDefinition = "TEXT")
    private String logo;

    /** Nullable: null on rows written before the option existed. */
    @Column(name = "print_without_preview")
    private Boolean printWithoutPreview;

    public ReceiptSettings(Long id, Integer widthMm) {
        this.id = id;
        this.widthMm = widthMm;
    }

}
