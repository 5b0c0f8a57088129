/*
 * Spring Data JPA storage for users, with lookups by username.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.User;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository extends JpaRepository<User, Long> {
    /**
     * Returns an empty Optional when no user has this username.
     */
    Optional<User> findByUsername(String username);
    /**
     * Tests whether the username exists without loading the user.
     */
    boolean existsByUsername(String username);
}
