/*
 * Spring Data derives each query from its method name: one account by code, or active accounts
 * ordered by code, optionally only those with a parent.
 */
package com.landabex.accounting.repository;

import com.landabex.accounting.entity.Account;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AccountRepository extends JpaRepository<Account, Long> {
    Optional<Account> findByCode(String code);
    List<Account> findAllByActiveTrueOrderByCode();
    /** Active accounts that have a parent, ordered by code. */
    List<Account> findAllByActiveTrueAndParentIsNotNullOrderByCode();
}
