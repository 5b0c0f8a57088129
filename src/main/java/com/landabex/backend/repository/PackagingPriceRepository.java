package com.landabex.backend.repository;

import com.landabex.backend.entity.PackagingPrice;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PackagingPriceRepository extends JpaRepository<PackagingPrice, Long> {

    // Core pricing lookup
    Optional<PackagingPrice> findByPriceListIdAndPackagingId(Long priceListId, Long packagingId);

    // Lookup from the default price list
    @Query("SELECT pp FROM PackagingPrice pp WHERE pp.packaging.id = :packagingId AND pp.priceList.isDefault = true")
    Optional<PackagingPrice> findDefaultPriceForPackaging(@Param("packagingId") Long packagingId);

    // All prices for a given price list
    List<PackagingPrice> findByPriceListId(Long priceListId);

    // For repricing — only the prices we need to update, with product eagerly loaded
    @Query("""
        SELECT pp FROM PackagingPrice pp
        JOIN FETCH pp.packaging pk
        JOIN FETCH pk.product pr
        WHERE pp.priceList.id = :priceListId AND pr.id IN :productIds
        """)
    List<PackagingPrice> findForReprice(
        @Param("priceListId") Long priceListId,
        @Param("productIds") Collection<Long> productIds);

    // All prices of one packaging, with price list eagerly loaded
    @Query("SELECT pp FROM PackagingPrice pp JOIN FETCH pp.priceList WHERE pp.packaging.id = :packagingId")
    List<PackagingPrice> findByPackagingId(@Param("packagingId") Long packagingId);

    // All prices of a product's packagings, with price list eagerly loaded
    @Query("""
        SELECT pp FROM PackagingPrice pp
        JOIN FETCH pp.priceList
        WHERE pp.packaging.product.id = :productId
        """)
    List<PackagingPrice> findByProductId(@Param("productId") Long productId);

    @Modifying
    @Query("DELETE FROM PackagingPrice pp WHERE pp.priceList.id = :priceListId AND pp.packaging.id = :packagingId")
    void deleteByPriceListIdAndPackagingId(@Param("priceListId") Long priceListId, @Param("packagingId") Long packagingId);

    @Modifying
    @Query("DELETE FROM PackagingPrice pp WHERE pp.packaging.product.id = :productId")
    void deleteByProductId(@Param("productId") Long productId);

    // Batch lookup of default-list prices for several packagings
    @Query("SELECT pp FROM PackagingPrice pp JOIN FETCH pp.packaging WHERE pp.priceList.isDefault = true AND pp.packaging.id IN :packagingIds")
    List<PackagingPrice> findDefaultPricesForPackagingIds(@Param("packagingIds") Collection<Long> packagingIds);

    // Returns any price for each packaging (lowest ID), regardless of price list
    @Query("""
        SELECT pp FROM PackagingPrice pp JOIN FETCH pp.packaging
        WHERE pp.packaging.id IN :packagingIds
          AND pp.id = (
              SELECT MIN(pp2.id) FROM PackagingPrice pp2
              WHERE pp2.packaging.id = pp.packaging.id
          )
        """)
    List<PackagingPrice> findAnyPriceForPackagingIds(@Param("packagingIds") Collection<Long> packagingIds);

    // Whether any packaging of the product has a price
    @Query("SELECT COUNT(pp) > 0 FROM PackagingPrice pp WHERE pp.packaging.product.id = :productId")
    boolean existsByProductId(@Param("productId") Long productId);

    // All prices across all lists, with price list and packaging eagerly loaded
    @Query("SELECT pp FROM PackagingPrice pp JOIN FETCH pp.priceList JOIN FETCH pp.packaging")
    List<PackagingPrice> findAllWithDetails();

    // Assigns the given currency to PackagingPrice rows that have none.
    // Only fills in NULLs (never overwrites already-set currencies) — safe to run repeatedly.
    @Modifying
    @Query("UPDATE PackagingPrice pp SET pp.currency = :currency WHERE pp.currency IS NULL")
    int backfillCurrency(@Param("currency") String currency);
}
