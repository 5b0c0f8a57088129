/*
 * Maps one row of custom_expense_categories: an expense type the user added next to the built-in
 * ones, with a name (unique ignoring case, checked by the service) and an optional icon.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;

@Getter @Setter @NoArgsConstructor
@Entity
@Table(name = "custom_expense_categories")
public class CustomExpenseCategory {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 50)
    private String name;

    /** Short icon token (e.g. an emoji). Nullable. */
    @Column(length = 16)
    private String icon;

    @CreationTimestamp
    @Column(name = "created_at", updatable = false)
    private LocalDateTime createdAt;

}
