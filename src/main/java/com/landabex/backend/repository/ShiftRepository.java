package com.landabex.backend.repository;

import com.landabex.backend.entity.Shift;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ShiftRepository extends JpaRepository<Shift, Long> {
    
    /**
     * Most recently opened shift of a user with the given status, if any.
     */
    Optional<Shift> findFirstByUser_IdAndStatusOrderByOpenedAtDesc(Long userId, Shift.ShiftStatus status);
    
    /**
     * All shifts with a given status, most recent first.
     */
    @Query("SELECT s FROM Shift s WHERE s.status = :status ORDER BY s.openedAt DESC")
    List<Shift> findAllByStatus(@Param("status") Shift.ShiftStatus status);

    /**
     * All shifts of a single user regardless of status, newest first.
     */
    List<Shift> findByUser_IdOrderByOpenedAtDesc(Long userId);
    
    /**
     * Paginated listing of all shifts, newest first.
     */
    Page<Shift> findAllByOrderByOpenedAtDesc(Pageable pageable);
}
