package com.landabex.backend.repository;

import com.landabex.backend.entity.Category;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CategoryRepository extends JpaRepository<Category, Long> {

    Optional<Category> findByName(String name);

    boolean existsByName(String name);

    // Soft delete + system seed aware queries
    Optional<Category> findByIdAndDeletedFalse(Long id);

    Optional<Category> findByNameAndDeletedFalse(String name);

    Optional<Category> findFirstByNameAndDeletedTrueOrderByIdAsc(String name);

    List<Category> findAllByDeletedFalse();

    /** Like existsByName but only matches non-deleted rows. */
    boolean existsByNameAndDeletedFalse(String name);

    /** Count active, non-system categories *except* the one named {@code excludedName}. */
    long countBySystemFalseAndDeletedFalseAndNameNot(String excludedName);
}
