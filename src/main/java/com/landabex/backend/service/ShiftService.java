package com.landabex.backend.service;

import com.landabex.backend.dto.CloseShiftRequest;
import com.landabex.backend.dto.OpenShiftRequest;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.dto.ShiftDetailDto;
import com.landabex.backend.dto.ShiftDto;
import com.landabex.backend.entity.Shift;

import java.util.List;
import java.util.Optional;

/**
 * POS shift lifecycle — open a shift, close it with a cash count, or read
 * existing shifts.
 */
public interface ShiftService {

    /**
     * Open a new shift.
     *
     * @param request the opening data
     * @param opener  the authenticated user opening the shift
     */
    ShiftDto openShift(OpenShiftRequest request, String opener);

    /** Close an open shift. Returns the updated shift DTO. */
    ShiftDto closeShift(Long shiftId, CloseShiftRequest request, String username);

    /** Read one shift by id. */
    ShiftDto getShiftById(Long id);

    /** Aggregated shift report. */
    ShiftDetailDto getShiftDetail(Long id);

    /** The user's currently open shift, if any. */
    Optional<ShiftDto> getOpenShiftForUser(String username);

    /** Shift history for a specific user. */
    List<ShiftDto> getShiftsForUser(String username);

    /** All open shifts. */
    List<ShiftDto> getAllOpenShifts();

    /** Paginated shift list across all users. */
    PaginatedResponse<ShiftDto> getAllShiftsPaginated(int page, int size);

    /** The open shift entity of the given user, if any. */
    Optional<Shift> findOpenShiftEntity(Long userId);
}
