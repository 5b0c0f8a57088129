package com.landabex.backend.repository;

import com.landabex.backend.entity.DiningTable;

import org.springframework.data.jpa.repository.JpaRepository;

/** Dining-room tables, keyed by their label. */
public interface DiningTableRepository extends JpaRepository<DiningTable, String> {
}
