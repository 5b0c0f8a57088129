/*
 * Spring Data JPA storage for table order items, keyed by Long id.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.TableOrderItem;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TableOrderItemRepository extends JpaRepository<TableOrderItem, Long> {}
