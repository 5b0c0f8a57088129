/*
 * Finds the member profile tied to a client id, giving an empty Optional when none exists.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.MemberProfile;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MemberProfileRepository extends JpaRepository<MemberProfile, Long> {
    Optional<MemberProfile> findByClientId(Long clientId);
}
