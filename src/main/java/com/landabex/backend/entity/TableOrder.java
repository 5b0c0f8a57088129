/*
 * Maps one running order of a dine-in table in table_orders (created by migration V10): the table
 * label, its lines, and the sale it became at checkout. The insert callback stamps openedAt and
 * fills in the terminal name from TerminalContext. A closed or cancelled order
 * stays in the table with its status.
 */
package com.landabex.backend.entity;

import com.landabex.backend.config.TerminalContext;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
@Entity
@Table(name = "table_orders")
public class TableOrder {

    /** OPEN while the table is eating; CLOSED once checked out into a sale; CANCELLED otherwise. */
    public enum TableOrderStatus { OPEN, CLOSED, CANCELLED }

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** The table's label as typed, stored untrimmed. */
    @Column(name = "table_number", nullable = false, columnDefinition = "TEXT")
    private String tableNumber;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, columnDefinition = "TEXT")
    private TableOrderStatus status = TableOrderStatus.OPEN;

    @Column(name = "opened_at", updatable = false)
    private LocalDateTime openedAt;

    @Column(name = "closed_at")
    private LocalDateTime closedAt;

    @Column(columnDefinition = "TEXT")
    private String notes;

    @Column(name = "terminal_name", columnDefinition = "TEXT")
    private String terminalName;

    /** Id of the sale made at checkout; null until the order is closed. */
    @Column(name = "converted_sale_id", columnDefinition = "INTEGER")
    private Long convertedSaleId;

    /** The lines in the order they were added; saved and removed together with the order. */
    @OneToMany(mappedBy = "tableOrder", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id ASC")
    private List<TableOrderItem> items = new ArrayList<>();

    @PrePersist
    protected void onCreate() {
        // Runs before each insert: stamps the opening time and records the terminal that opened
        // the order.
        if (this.openedAt == null) {
            this.openedAt = LocalDateTime.now();
        }
        this.terminalName = TerminalContext.get();
    }

}
