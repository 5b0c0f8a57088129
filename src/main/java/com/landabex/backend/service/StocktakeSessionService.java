/*
 * Contract for store-wide stocktake sessions: open, read, submit, cancel and page through
 * summaries.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.OpenSessionRequest;
import com.landabex.backend.dto.StocktakeSessionDto;
import com.landabex.backend.dto.StocktakeSessionSummaryDto;
import com.landabex.backend.dto.SubmitSessionRequest;
import com.landabex.backend.dto.SubmitSessionResult;

import java.util.Optional;

import org.springframework.data.domain.Page;

/**
 * Store-wide stocktake orchestration.
 */
public interface StocktakeSessionService {

    Page<StocktakeSessionSummaryDto> listSessions(int page, int size);

    /**
     * getActiveSession returns an Optional, so callers must handle the case where no session is
     * active.
     */
    Optional<StocktakeSessionDto> getActiveSession();

    StocktakeSessionDto openSession(OpenSessionRequest request, String openedByUsername);

    StocktakeSessionDto getSession(Long id);

    /**
     * Like openSession, it takes the acting username. It returns a SubmitSessionResult rather than
     * the session DTO.
     */
    SubmitSessionResult submitSession(Long id, SubmitSessionRequest request, String adjustedByUsername);

    void cancelSession(Long id);
}
