/*
 * Spring Data repository for ClientConfig keyed by Long, adding an Optional lookup by client code.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.ClientConfig;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClientConfigRepository extends JpaRepository<ClientConfig, Long> {
    Optional<ClientConfig> findByClientCode(String clientCode);
}
