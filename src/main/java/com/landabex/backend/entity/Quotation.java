/*
 * Maps one price quotation in quotations: an optional linked client plus a free-text client name
 * and phone, a validity date, the currency it was quoted in and its lines. The total is the sum of
 * the line totals as worked out by the service. A new quotation starts as DRAFT; removing a
 * quotation removes its lines with it.
 */
package com.landabex.backend.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Getter @Setter
@Entity
@Table(name = "quotations")
public class Quotation {

    /** Life of a quotation; stored by name in a 20-character column. */
    public enum QuotationStatus { DRAFT, SENT, ACCEPTED, REJECTED, EXPIRED }

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Optional link to a stored client; walk-in quotations carry only clientName/clientPhone. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "client_id")
    private Client client;

    @Column(name = "client_name", length = 255)
    private String clientName;

    @Column(name = "client_phone", length = 64)
    private String clientPhone;

    @Column(name = "validity_date")
    private LocalDate validityDate;

    @Column(length = 1000)
    private String notes;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    @ColumnDefault("'DRAFT'")
    private QuotationStatus status = QuotationStatus.DRAFT;

    @Column(name = "currency_mode", length = 10)
    private String currencyMode;

    @Column(name = "currency_rate", precision = 18, scale = 6)
    private BigDecimal currencyRate;

    @Column(name = "total_amount", nullable = false, precision = 18, scale = 4)
    private BigDecimal totalAmount = BigDecimal.ZERO;

    @OneToMany(mappedBy = "quotation", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<QuotationItem> items = new ArrayList<>();

    @CreationTimestamp
    @Column(name = "created_at", updatable = false)
    private LocalDateTime createdAt;

    @UpdateTimestamp
    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

}
