/*
 * Runs batch stocktake sessions through their life cycle. Opening a session snapshots the expected
 * quantity of every non-deleted, non-system product that tracks stock. Submitting compares counted
 * quantities with live stock and records the differences through StockAdjustmentService.
 * Cancelling purges the snapshot items. A session moves from OPEN to APPROVED or CANCELLED, and
 * only an OPEN session can be submitted or cancelled. Read paths map sessions to DTOs, fetching
 * summary counts and packagings in batches instead of one query per row, and opening and
 * submitting both require the batch stocktake client feature.
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.OpenSessionRequest;
import com.landabex.backend.dto.StockAdjustmentDto;
import com.landabex.backend.dto.StocktakeSessionDto;
import com.landabex.backend.dto.StocktakeSessionSummaryDto;
import com.landabex.backend.dto.SubmitSessionRequest;
import com.landabex.backend.dto.SubmitSessionResult;
import com.landabex.backend.entity.Product;
import com.landabex.backend.entity.ProductPackaging;
import com.landabex.backend.entity.StockAdjustment;
import com.landabex.backend.entity.StocktakeSession;
import com.landabex.backend.entity.StocktakeSessionItem;
import com.landabex.backend.repository.ProductPackagingRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.repository.StockAdjustmentRepository;
import com.landabex.backend.repository.StocktakeSessionItemRepository;
import com.landabex.backend.repository.StocktakeSessionRepository;
import com.landabex.backend.service.StockAdjustmentService;
import com.landabex.backend.service.StocktakeSessionService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class StocktakeSessionServiceImpl implements StocktakeSessionService {

    private final StocktakeSessionRepository sessionRepository;
    private final StocktakeSessionItemRepository sessionItemRepository;
    private final ProductRepository productRepository;
    private final ProductPackagingRepository packagingRepository;
    private final StockAdjustmentRepository adjustmentRepository;
    private final StockAdjustmentService stockAdjustmentService;
    /**
     * Feature switch read by openSession and submitSession; both reject the call with 403
     * FORBIDDEN when batch stocktake is disabled.
     */
    private final PackagedClientFeatures clientFeatures;

    @Override
    @Transactional(readOnly = true)
    public Optional<StocktakeSessionDto> getActiveSession() {
        // Returns only the newest OPEN session by openedAt, even if several are open, and maps it
        // with toDtoSummary, so the DTO's items list is empty.
        return sessionRepository.findTopByStatusOrderByOpenedAtDesc(StocktakeSession.SessionStatus.OPEN)
                .map(this::toDtoSummary);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<StocktakeSessionSummaryDto> listSessions(int page, int size) {
        // PageRequest.of rejects a negative page or a size below one with IllegalArgumentException
        // before any query runs.
        Pageable pageable = PageRequest.of(page, size);
        Page<StocktakeSession> sessions = sessionRepository.findAllByOrderByOpenedAtDesc(pageable);

        // An empty page returns at once, which skips the three IN queries over an empty id list;
        // mapping the empty page keeps its paging metadata.
        if (sessions.isEmpty()) {
            return sessions.map(s -> toSummaryDto(s, 0L, 0L, BigDecimal.ZERO));
        }

        // Collect session IDs for batch lookups (avoids N+1)
        java.util.List<Long> ids = sessions.stream().map(StocktakeSession::getId).collect(java.util.stream.Collectors.toList());

        // Batch: total snapshot items per session
        java.util.Map<Long, Long> totalBySession = sessionItemRepository.countsBySessionIds(ids).stream()
                .collect(java.util.stream.Collectors.toMap(r -> (Long) r[0], r -> ((Number) r[1]).longValue()));

        // Batch: adjusted products per session
        java.util.Map<Long, Long> adjustedBySession = adjustmentRepository.countAdjustedProductsBySessionIds(ids).stream()
                .collect(java.util.stream.Collectors.toMap(r -> (Long) r[0], r -> ((Number) r[1]).longValue()));

        // Batch: net impact per session
        java.util.Map<Long, BigDecimal> impacts = adjustmentRepository.sumNetImpactBySessionIds(ids).stream()
                .collect(java.util.stream.Collectors.toMap(r -> (Long) r[0], r -> com.landabex.backend.util.DbUtil.toDecimalOrZero(r[1])));

        // Sessions with no aggregate row fall back to zero counts and zero impact. Each aggregate
        // row is read as [sessionId, value], and toMap would throw if a query returned two rows
        // for one session.
        return sessions.map(s -> toSummaryDto(s,
                totalBySession.getOrDefault(s.getId(), 0L),
                adjustedBySession.getOrDefault(s.getId(), 0L),
                impacts.getOrDefault(s.getId(), BigDecimal.ZERO)));
    }

    /** Maps a session to a lightweight summary DTO without loading items or adjustments. */
    private StocktakeSessionSummaryDto toSummaryDto(StocktakeSession s, long total, long adjusted, BigDecimal impact) {
        // Copies only scalar session fields plus the precomputed aggregates, so listing never
        // touches items or adjustments; the enum name() call needs a non-null status.
        StocktakeSessionSummaryDto dto = new StocktakeSessionSummaryDto();
        dto.setId(s.getId());
        dto.setStatus(s.getStatus().name());
        dto.setNote(s.getNote());
        dto.setOpenedBy(s.getOpenedBy());
        dto.setApprovedBy(s.getApprovedBy());
        dto.setOpenedAt(s.getOpenedAt());
        dto.setClosedAt(s.getClosedAt());
        dto.setTotalProducts(total);
        dto.setAdjustedProducts(adjusted);
        dto.setNetImpactBase(impact);
        return dto;
    }

    @Override
    @Transactional
    public StocktakeSessionDto openSession(OpenSessionRequest request, String username) {
        // Checked before anything is built, so a disabled client never creates a session or loads
        // products.
        if (!clientFeatures.isBatchStocktakeEnabled()) {
            throw new org.springframework.web.server.ResponseStatusException(
                    org.springframework.http.HttpStatus.FORBIDDEN,
                    "Batch stocktake feature is not enabled for this client");
        }

        StocktakeSession session = new StocktakeSession();
        session.setStatus(StocktakeSession.SessionStatus.OPEN);
        // The note is trimmed, so an all-blank note is stored as an empty string, which
        // submitSession later treats as absent and replaces with its default text.
        session.setNote(request != null && request.getNote() != null ? request.getNote().trim() : null);
        // A missing username is stored as an empty string rather than null.
        session.setOpenedBy(username != null ? username : "");
        // The rate may be null here; submitSession uses it only when its own request carries no
        // rate.
        session.setCurrencyRate(request != null ? request.getCurrencyRate() : null);

        // Snapshot the current quantity of every non-system product that has trackStock=true
        java.util.List<Product> products = productRepository.findByDeletedFalse()
                .stream()
                .filter(p -> !p.isSystem() && p.isTrackStock())
                .collect(java.util.stream.Collectors.toList());

        java.util.List<StocktakeSessionItem> items = new java.util.ArrayList<>(products.size());
        for (Product p : products) {
            StocktakeSessionItem item = new StocktakeSessionItem();
            item.setSession(session);
            item.setProduct(p);
            // A product with no recorded stock is snapshotted as expecting 0.
            item.setExpectedQty(p.getQuantityInStock() != null ? p.getQuantityInStock() : BigDecimal.ZERO);
            items.add(item);
        }
        // Attaching the list before the save lets toDtoWithPackagings read the snapshot items from
        // the saved session.
        session.setItems(items);

        StocktakeSession saved = sessionRepository.save(session);
        log.info("Stocktake session {} opened by '{}' with {} product snapshots", saved.getId(), username, items.size());
        // Returns the full item list with packaging options; adjustments are left unset for a
        // fresh session.
        return toDtoWithPackagings(saved);
    }

    @Override
    @Transactional(readOnly = true)
    public StocktakeSessionDto getSession(Long sessionId) {
        // Throws ResourceNotFoundException for an unknown id, which also aborts the adjustment
        // lookup below.
        StocktakeSession session = sessionRepository.findByIdWithItems(sessionId)
                .orElseThrow(() -> new com.landabex.backend.exception.ResourceNotFoundException("Session not found: " + sessionId));
        StocktakeSessionDto dto = toDtoWithPackagings(session);

        // Populate adjustment history for the detail view
        java.util.List<StocktakeSessionDto.SessionAdjustmentDto> adjustments =
                adjustmentRepository.findBySessionIdOrderByCreatedAtAsc(sessionId)
                        .stream().map(this::toSessionAdjDto).collect(Collectors.toList());
        // Adjustments are listed oldest first, as the repository method orders them by createdAt
        // ascending.
        dto.setAdjustments(adjustments);

        return dto;
    }

    /** Maps a StockAdjustment entity to the lightweight {@link StocktakeSessionDto.SessionAdjustmentDto}. */
    private StocktakeSessionDto.SessionAdjustmentDto toSessionAdjDto(StockAdjustment adj) {
        StocktakeSessionDto.SessionAdjustmentDto dto = new StocktakeSessionDto.SessionAdjustmentDto();
        dto.setId(adj.getId());
        // An adjustment without a product leaves productId and productName unset instead of
        // failing.
        if (adj.getProduct() != null) {
            dto.setProductId(adj.getProduct().getId());
            dto.setProductName(adj.getProduct().getName());
        }
        dto.setQuantityChange(adj.getQuantityChange());
        dto.setStockBefore(adj.getStockBefore());
        dto.setStockAfter(adj.getStockAfter());
        dto.setUnitCostBase(adj.getUnitCostBase());
        dto.setPricingCurrency(adj.getPricingCurrency());
        dto.setCreatedAt(adj.getCreatedAt());
        return dto;
    }

    @Override
    @Transactional
    public SubmitSessionResult submitSession(Long sessionId, SubmitSessionRequest request, String username) {
        // Same feature gate as openSession, so approval is blocked once the feature is switched
        // off even for sessions opened earlier.
        if (!clientFeatures.isBatchStocktakeEnabled()) {
            throw new org.springframework.web.server.ResponseStatusException(
                    org.springframework.http.HttpStatus.FORBIDDEN,
                    "Batch stocktake feature is not enabled for this client");
        }

        StocktakeSession session = sessionRepository.findByIdWithItems(sessionId)
                .orElseThrow(() -> new com.landabex.backend.exception.ResourceNotFoundException("Session not found: " + sessionId));

        // A session that is already APPROVED or CANCELLED yields 409 CONFLICT, so the same session
        // cannot apply its adjustments twice.
        if (session.getStatus() != StocktakeSession.SessionStatus.OPEN) {
            throw new org.springframework.web.server.ResponseStatusException(
                    org.springframework.http.HttpStatus.CONFLICT,
                    "Session " + sessionId + " is already " + session.getStatus());
        }

        // At least one item is required, but the list need not cover every snapshot product;
        // products left out keep their snapshot untouched and get no adjustment.
        if (request == null || request.getItems() == null || request.getItems().isEmpty()) {
            throw new org.springframework.web.server.ResponseStatusException(
                    org.springframework.http.HttpStatus.BAD_REQUEST,
                    "Submit payload must contain at least one item");
        }

        // Index snapshot items by productId for quick lookup
        java.util.Map<Long, StocktakeSessionItem> snapshotByProductId = session.getItems().stream()
                .collect(java.util.stream.Collectors.toMap(
                        si -> si.getProduct().getId(), si -> si));

        // Prefer the rate from the request, otherwise the one stored on the session
        java.math.BigDecimal currencyRate = request.getCurrencyRate() != null
                ? request.getCurrencyRate()
                : session.getCurrencyRate();

        // A blank stored note gives way to a generated one; for session 42 every adjustment note
        // reads "Batch stocktake / inventory reconciliation (session #42)".
        String sessionNote = session.getNote() != null && !session.getNote().isBlank()
                ? session.getNote()
                : "Batch stocktake / inventory reconciliation (session #" + sessionId + ")";

        // Holds only adjustments actually recorded; zero-difference items never land here.
        java.util.List<StockAdjustmentDto> written = new java.util.ArrayList<>();

        // Validation happens per item inside the loop, so a bad item late in the list throws after
        // earlier adjustments were recorded. Because these exceptions are unchecked, Spring's
        // default rule rolls back the whole @Transactional method, including those adjustments.
        for (SubmitSessionRequest.SubmitItemDto item : request.getItems()) {
            // A null item, productId or actualQuantity is rejected with 400 BAD_REQUEST.
            if (item == null || item.getProductId() == null || item.getActualQuantity() == null) {
                throw new org.springframework.web.server.ResponseStatusException(
                        org.springframework.http.HttpStatus.BAD_REQUEST,
                        "Each item must have a productId and actualQuantity");
            }

            // Zero is an allowed count; only values below zero are rejected.
            if (item.getActualQuantity().compareTo(BigDecimal.ZERO) < 0) {
                throw new org.springframework.web.server.ResponseStatusException(
                        org.springframework.http.HttpStatus.BAD_REQUEST,
                        "Actual quantity cannot be negative (productId=" + item.getProductId() + ")");
            }

            // Products not snapshotted when the session opened are refused with
            // ResourceNotFoundException, even if they exist now.
            StocktakeSessionItem snapshot = snapshotByProductId.get(item.getProductId());
            if (snapshot == null) {
                throw new com.landabex.backend.exception.ResourceNotFoundException(
                        "Product " + item.getProductId() + " was not part of session " + sessionId);
            }

            // Fetch the live product to compute the delta at approval time
            Product product = productRepository.findByIdAndDeletedFalse(item.getProductId())
                    .orElseThrow(() -> new com.landabex.backend.exception.ResourceNotFoundException(
                            "Product not found: " + item.getProductId()));

            // A product whose stock is null counts as 0 live stock, matching how openSession
            // snapshots it.
            BigDecimal liveQtyAtApproval = product.getQuantityInStock() != null
                    ? product.getQuantityInStock()
                    : BigDecimal.ZERO;

            // Update the snapshot item record
            snapshot.setActualQty(item.getActualQuantity());
            // Stores the live quantity the difference is based on, which can differ from
            // expectedQty when stock moved after the session opened.
            snapshot.setLiveQtyAtApproval(liveQtyAtApproval);

            // The delta uses live stock, not the snapshot. With expectedQty 10, sales since
            // opening bringing live stock to 8, and a count of 7, the difference is 7 - 8 = -1,
            // not -3.
            BigDecimal difference = item.getActualQuantity().subtract(liveQtyAtApproval);

            // Skip writing a zero-delta adjustment
            if (difference.compareTo(BigDecimal.ZERO) == 0) {
                // compareTo ignores scale, so 5.0 against 5.00 counts as no change; the snapshot
                // fields above are still updated for that product.
                continue;
            }

            // Record the adjustment through the stock adjustment service, linked to this session
            StockAdjustmentDto adj = stockAdjustmentService.recordSystemAdjustmentForSession(
                    product, difference, sessionNote, sessionId, currencyRate, session);
            // Each non-zero difference is recorded with the session, its id, the shared note and
            // the resolved currency rate.
            written.add(adj);
        }

        // Mark session approved
        session.setStatus(StocktakeSession.SessionStatus.APPROVED);
        // As with openedBy, a missing username is stored as an empty string.
        session.setApprovedBy(username != null ? username : "");
        // closedAt uses the server's local clock via LocalDateTime.now().
        session.setClosedAt(LocalDateTime.now());
        sessionRepository.save(session);

        log.info("Stocktake session {} approved by '{}': {} adjustments written", sessionId, username, written.size());
        // The reported count equals the number of non-zero adjustments, not the number of
        // submitted items.
        return new com.landabex.backend.dto.SubmitSessionResult(sessionId, written.size(), written);
    }

    @Override
    @Transactional
    public void cancelSession(Long sessionId) {
        // Loads the session with plain findById, since only its status and fields are changed
        // here.
        StocktakeSession session = sessionRepository.findById(sessionId)
                .orElseThrow(() -> new com.landabex.backend.exception.ResourceNotFoundException("Session not found: " + sessionId));

        // Cancelling a session that is not OPEN is a silent no-op: no exception is thrown and
        // nothing is changed.
        if (session.getStatus() == StocktakeSession.SessionStatus.OPEN) {
            session.setStatus(StocktakeSession.SessionStatus.CANCELLED);
            session.setClosedAt(LocalDateTime.now());
            sessionRepository.save(session);
            // Hard-delete the snapshot items
            sessionItemRepository.deleteBySessionId(sessionId);
            // The count logged is the size of the in-memory items list, or "all" when that list is
            // null.
            log.info("Stocktake session {} cancelled and {} snapshot items purged",
                    sessionId, session.getItems() != null ? session.getItems().size() : "all");
        }
    }

    // ── Mapping helpers ───────────────────────────────────────────────────────

    /** Summary DTO without the items list. */
    private StocktakeSessionDto toDtoSummary(StocktakeSession session) {
        // Used both on its own by getActiveSession and as the base for toDtoWithPackagings; items
        // is set to an empty list rather than left null.
        StocktakeSessionDto dto = new StocktakeSessionDto();
        dto.setId(session.getId());
        dto.setStatus(session.getStatus().name());
        dto.setNote(session.getNote());
        dto.setOpenedBy(session.getOpenedBy());
        dto.setApprovedBy(session.getApprovedBy());
        dto.setOpenedAt(session.getOpenedAt());
        dto.setClosedAt(session.getClosedAt());
        dto.setCurrencyRate(session.getCurrencyRate());
        dto.setItems(Collections.emptyList());
        return dto;
    }

    /**
     * Maps a session to its full DTO including all snapshot items.
     * Pre-fetches all product packagings in a single IN query
     * (maps productId -> List<ProductPackaging>) to eliminate N+1 query trips.
     */
    private StocktakeSessionDto toDtoWithPackagings(StocktakeSession session) {
        // Collect all product IDs in this session
        java.util.List<Long> productIds = session.getItems().stream()
                .map(si -> si.getProduct().getId())
                .collect(java.util.stream.Collectors.toList());

        // Fetch all packagings in a single IN query and group by product ID
        java.util.Map<Long, java.util.List<ProductPackaging>> packagingsByProduct = productIds.isEmpty()
                ? java.util.Collections.emptyMap()
                : packagingRepository.findByProductIdIn(productIds).stream()
                        .collect(java.util.stream.Collectors.groupingBy(p -> p.getProduct().getId()));

        // One item DTO is built per snapshot item, combining snapshot quantities with current
        // product fields such as name, cost price and currency.
        java.util.List<StocktakeSessionDto.SessionItemDto> itemDtos = session.getItems().stream().map(item -> {
            StocktakeSessionDto.SessionItemDto d = new StocktakeSessionDto.SessionItemDto();
            d.setProductId(item.getProduct().getId());
            d.setProductName(item.getProduct().getName());
            d.setBaseUnit(item.getProduct().getBaseUnit());
            d.setCostPrice(item.getProduct().getCostPrice());
            d.setPricingCurrency(item.getProduct().getPricingCurrency());
            d.setExpectedQty(item.getExpectedQty());
            d.setActualQty(item.getActualQty());
            d.setLiveQtyAtApproval(item.getLiveQtyAtApproval());
            // Category id and name stay unset for products without a category.
            if (item.getProduct().getCategory() != null) {
                d.setCategoryId(item.getProduct().getCategory().getId());
                d.setCategoryName(item.getProduct().getCategory().getName());
            }

            // O(1) map lookup — no per-item DB query
            java.util.List<StocktakeSessionDto.PackagingOptionDto> pkgDtos =
                    packagingsByProduct.getOrDefault(item.getProduct().getId(), java.util.Collections.emptyList())
                            .stream()
                            .filter(p -> p.getConversionFactor().compareTo(java.math.BigDecimal.ONE) > 0)
                            .map(p -> {
                                // Only packagings with a conversionFactor greater than one reach
                                // here. A factor-1 base-unit packaging is dropped, while a box
                                // with factor 12 becomes an option.
                                StocktakeSessionDto.PackagingOptionDto pkgDto =
                                        new StocktakeSessionDto.PackagingOptionDto();
                                pkgDto.setPackagingId(p.getId());
                                pkgDto.setName(p.getName());
                                pkgDto.setConversionFactor(p.getConversionFactor());
                                return pkgDto;
                            }).collect(java.util.stream.Collectors.toList());
            // Products with no packagings get an empty options list from the getOrDefault
            // fallback.
            d.setPackagingOptions(pkgDtos);

            return d;
        }).collect(Collectors.toList());

        // Reuses the summary mapping for the header fields, then replaces its empty items list
        // with the full one.
        StocktakeSessionDto dto = toDtoSummary(session);
        dto.setItems(itemDtos);
        return dto;
    }
}
