/*
 * Maps one row of product_ingredients: one line of a product's recipe, naming the ingredient
 * product and how many of its base units one recipe batch uses. The batch makes the parent's
 * recipe yield, so per-unit use is quantity divided by that yield.
 */
package com.landabex.backend.entity;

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

import lombok.Getter;
import lombok.Setter;

/**
 * A recipe line. The parent product owns its lines through {@link Product#getIngredients()}.
 */
@Getter @Setter
@Entity
@Table(name = "product_ingredients")
public class ProductIngredient {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** The product this recipe belongs to. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_product_id", nullable = false)
    private Product parentProduct;

    /** The product consumed by the recipe. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ingredient_id", nullable = false)
    private Product ingredient;

    /** Base units of the ingredient used per recipe batch. */
    @Column(nullable = false, precision = 18, scale = 4)
    private BigDecimal quantity;

}
