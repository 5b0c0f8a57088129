/*
 * Spring Data JPA repository for Permission entities, with derived queries that fetch a permission
 * by key or test whether one exists.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.Permission;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PermissionRepository extends JpaRepository<Permission, Long> {
    Optional<Permission> findByKey(String key);
    boolean existsByKey(String key);
}
