/*
 * Spring Data JPA storage for table orders, with one status query.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.TableOrder;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TableOrderRepository extends JpaRepository<TableOrder, Long> {
    /**
     * The query comes from the method name: orders with this status, oldest openedAt first.
     */
    List<TableOrder> findByStatusOrderByOpenedAtAsc(TableOrder.TableOrderStatus status);
}
