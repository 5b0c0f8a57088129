/*
 * Spring Data repository for custom expense categories, with CRUD inherited from JpaRepository
 * plus one derived listing query.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.CustomExpenseCategory;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CustomExpenseCategoryRepository extends JpaRepository<CustomExpenseCategory, Long> {
    /** All custom categories ordered by id, ascending. */
    List<CustomExpenseCategory> findAllByOrderByIdAsc();
}
