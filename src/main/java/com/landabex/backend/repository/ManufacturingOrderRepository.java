/*
 * JPA repository for ManufacturingOrder entities, plus a capped listing ordered by id.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.ManufacturingOrder;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ManufacturingOrderRepository extends JpaRepository<ManufacturingOrder, Long> {
    /**
     * The query is derived from the method name; it sorts by id descending and returns at most 50
     * rows.
     */
    List<ManufacturingOrder> findTop50ByOrderByIdDesc();
}
