/*
 * Lists shareholders sorted by name, either all of them or only those flagged active, using
 * queries derived from the method names.
 */
package com.landabex.accounting.repository;

import com.landabex.accounting.entity.Shareholder;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ShareholderRepository extends JpaRepository<Shareholder, Long> {
    List<Shareholder> findAllByOrderByName();
    List<Shareholder> findAllByActiveTrueOrderByName();
}
