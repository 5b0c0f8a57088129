/*
 * Maps one row of repair_tickets (created by migration V38): a device left for repair, with the
 * customer, the device, the fault, the estimate and deposit in the ticket's currency, and the
 * dates it moves through. The ticket number is a running number separate from the id. A deleted
 * ticket stays in the table with deleted = true.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;

@Getter @Setter
@Entity
@Table(name = "repair_tickets", indexes = {
        @Index(name = "idx_repair_tickets_status", columnList = "status"),
        @Index(name = "idx_repair_tickets_received_at", columnList = "received_at")
})
public class RepairTicket {

    /**
     * Workflow of a ticket: RECEIVED → IN_PROGRESS ⇄ WAITING_PARTS → READY → DELIVERED.
     * Stored by name in a 20-character column.
     */
    public enum RepairStatus { RECEIVED, IN_PROGRESS, WAITING_PARTS, READY, DELIVERED }

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "ticket_number", nullable = false)
    private Integer ticketNumber;

    @Column(name = "customer_name", nullable = false, length = 255)
    private String customerName;

    @Column(name = "customer_phone", length = 64)
    private String customerPhone;

    @Column(name = "device_brand", length = 128)
    private String deviceBrand;

    @Column(name = "device_model", length = 128)
    private String deviceModel;

    @Column(name = "device_serial", length = 128)
    private String deviceSerial;

    @Column(name = "reported_fault", columnDefinition = "TEXT")
    private String reportedFault;

    @Column(length = 255)
    private String accessories;

    @Column(name = "condition_notes", columnDefinition = "TEXT")
    private String conditionNotes;

    @Column(name = "estimated_cost", precision = 18, scale = 4)
    private BigDecimal estimatedCost;

    @Column(name = "deposit_amount", precision = 18, scale = 4)
    private BigDecimal depositAmount;

    @Column(name = "currency_mode", length = 10)
    private String currencyMode;

    @Column(name = "currency_rate", precision = 18, scale = 6)
    private BigDecimal currencyRate;

    @Column(length = 128)
    private String technician;

    @Column(name = "diagnosis_notes", columnDefinition = "TEXT")
    private String diagnosisNotes;

    @Column(name = "work_done", columnDefinition = "TEXT")
    private String workDone;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    @ColumnDefault("'RECEIVED'")
    private RepairStatus status = RepairStatus.RECEIVED;

    @Column(name = "received_at", nullable = false)
    private LocalDateTime receivedAt;

    /** The day the customer was told to come back; null when none was promised. */
    @Column(name = "promised_at")
    private LocalDate promisedAt;

    /** Set the first time the ticket reaches READY. */
    @Column(name = "completed_at")
    private LocalDateTime completedAt;

    /** Set the first time the ticket reaches DELIVERED. */
    @Column(name = "delivered_at")
    private LocalDateTime deliveredAt;

    @Column(nullable = false)
    @ColumnDefault("false")
    private boolean deleted = false;

    @Column(name = "created_at", updatable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    @PrePersist
    protected void onCreate() {
        // Stamped here rather than by a Hibernate generator so both columns stay nullable, as the
        // migration declares them.
        this.createdAt = LocalDateTime.now();
        this.updatedAt = this.createdAt;
    }

    @PreUpdate
    protected void onUpdate() {
        this.updatedAt = LocalDateTime.now();
    }

}
