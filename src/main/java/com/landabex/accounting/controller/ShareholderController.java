/*
 * Admin-only REST endpoints under /api/accounting/shareholders for keeping the shareholder roster
 * and recording money moving between the company and its shareholders: contributions, single or
 * split withdrawals, and retained-earnings allocations. Recorded transactions can be cancelled or
 * edited. Read endpoints return the available-to-withdraw amount and its breakdown, ownership
 * history, per-shareholder statements and cash-moving transactions in a date range. Handlers that
 * record or edit a transaction pass the authenticated username to shareholderService along with
 * the request, while cancel passes only the reason. Statements come from accountStatementService;
 * everything else goes to shareholderService.
 */
package com.landabex.accounting.controller;

import com.landabex.accounting.dto.AvailableToWithdrawBreakdown;
import com.landabex.accounting.dto.ShareholderDto;
import com.landabex.accounting.dto.ShareholderOwnershipPeriodDto;
import com.landabex.accounting.dto.ShareholderRosterItemDto;
import com.landabex.accounting.dto.ShareholderTransactionDto;
import com.landabex.accounting.dto.ShareholderTransactionRequest;
import com.landabex.accounting.dto.UpdateShareholderTransactionRequest;
import com.landabex.accounting.service.ShareholderService;
import com.landabex.backend.dto.AccountStatementDto;
import com.landabex.backend.dto.CancelPaymentRequest;
import com.landabex.backend.service.AccountStatementService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/accounting/shareholders")
@RequiredArgsConstructor
@PreAuthorize("hasRole('ADMIN')")
public class ShareholderController {

    /**
     * Both services are injected through the Lombok-generated constructor; the controller holds no
     * other state.
     */
    private final ShareholderService     shareholderService;
    private final AccountStatementService accountStatementService;

    @GetMapping
    public ResponseEntity<List<ShareholderDto>> getAll() {
        return ResponseEntity.ok(shareholderService.getAll());
    }

    /**
     * Takes the full roster as a JSON array in a single PUT and replies with whatever list
     * updateRoster returns.
     */
    @PutMapping
    public ResponseEntity<List<ShareholderDto>> updateRoster(@RequestBody List<ShareholderRosterItemDto> roster) {
        return ResponseEntity.ok(shareholderService.updateRoster(roster));
    }

    @PostMapping("/default-owner")
    public ResponseEntity<ShareholderDto> getOrCreateDefaultOwner() {
        // Takes no body or parameters and replies 200 OK, not 201, with the shareholder the
        // service returns.
        return ResponseEntity.ok(shareholderService.getOrCreateDefaultOwner());
    }

    /** Returns the breakdown of the amount available to withdraw. */
    @GetMapping("/available-to-withdraw/breakdown")
    public ResponseEntity<AvailableToWithdrawBreakdown> getAvailableToWithdrawBreakdown() {
        // Returns the parts that make up the figure served by the endpoint below, so a client can
        // show how the total is composed.
        return ResponseEntity.ok(shareholderService.getAvailableToWithdrawBreakdown());
    }

    @GetMapping("/available-to-withdraw")
    public ResponseEntity<BigDecimal> getAvailableToWithdraw() {
        // The amount is returned as a bare BigDecimal, so the body is a single JSON number rather
        // than an object.
        return ResponseEntity.ok(shareholderService.getAvailableToWithdraw());
    }

    @PostMapping("/{id}/contributions")
    public ResponseEntity<ShareholderTransactionDto> contribute(
            @PathVariable Long id,
            @RequestBody ShareholderTransactionRequest request,
            @AuthenticationPrincipal UserDetails principal) {
        // The username comes from the authenticated principal, not from the request body, and is
        // handed to the service with the shareholder id. Success answers 201 Created.
        return new ResponseEntity<>(
                shareholderService.recordContribution(id, request, principal.getUsername()),
                HttpStatus.CREATED);
    }

    @PostMapping("/{id}/withdrawals")
    public ResponseEntity<ShareholderTransactionDto> withdraw(
            @PathVariable Long id,
            @RequestBody ShareholderTransactionRequest request,
            @AuthenticationPrincipal UserDetails principal) {
        // Same binding and 201 reply as contributions; only the service method differs.
        return new ResponseEntity<>(
                shareholderService.recordWithdrawal(id, request, principal.getUsername()),
                HttpStatus.CREATED);
    }

    /** Split withdrawal across shareholders. */
    @PostMapping("/withdrawals/split")
    public ResponseEntity<List<ShareholderTransactionDto>> withdrawSplit(
            @RequestBody ShareholderTransactionRequest request,
            @AuthenticationPrincipal UserDetails principal) {
        // There is no shareholder id in the path: one request body goes to the service, which
        // returns a list of transactions rather than a single one.
        return new ResponseEntity<>(
                shareholderService.recordSplitWithdrawal(request, principal.getUsername()),
                HttpStatus.CREATED);
    }

    /** Allocates retained earnings to one shareholder. */
    @PostMapping("/{id}/retained-earnings-allocation")
    public ResponseEntity<ShareholderTransactionDto> allocateRetainedEarnings(
            @PathVariable Long id,
            @RequestBody ShareholderTransactionRequest request,
            @AuthenticationPrincipal UserDetails principal) {
        // Takes the same request shape as contributions and withdrawals, with the target
        // shareholder taken from the path.
        return new ResponseEntity<>(
                shareholderService.recordRetainedEarningsAllocation(id, request, principal.getUsername()),
                HttpStatus.CREATED);
    }

    @PostMapping("/{id}/transactions/{txId}/cancel")
    public ResponseEntity<ShareholderTransactionDto> cancelTransaction(
            @PathVariable Long id,
            @PathVariable Long txId,
            @RequestBody CancelPaymentRequest request) {
        // Reuses CancelPaymentRequest but reads only its reason. No username is passed, and the
        // reply is 200 with the transaction the service returns.
        return ResponseEntity.ok(shareholderService.cancelTransaction(id, txId, request.getReason()));
    }

    @PutMapping("/{id}/transactions/{txId}")
    public ResponseEntity<ShareholderTransactionDto> editTransaction(
            @PathVariable Long id,
            @PathVariable Long txId,
            @RequestBody UpdateShareholderTransactionRequest request,
            @AuthenticationPrincipal UserDetails principal) {
        // Both the shareholder id and the transaction id reach the service, together with the edit
        // body and the acting username.
        return ResponseEntity.ok(shareholderService.editTransaction(id, txId, request, principal.getUsername()));
    }

    @GetMapping("/{id}/statement")
    public ResponseEntity<AccountStatementDto> getStatement(
            @PathVariable Long id,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        // Unlike the accounting reports, both from and to are required here, so leaving out either
        // gives a 400 before the statement service is called.
        return ResponseEntity.ok(accountStatementService.getShareholderStatement(id, from, to));
    }

    /** All ownership periods for a shareholder. */
    @GetMapping("/{id}/ownership-history")
    public ResponseEntity<List<ShareholderOwnershipPeriodDto>> getOwnershipHistory(@PathVariable Long id) {
        // A non-numeric id fails conversion; otherwise the service's list is returned with 200.
        return ResponseEntity.ok(shareholderService.getOwnershipHistory(id));
    }

    /**
     * All cash-moving shareholder transactions in the given date range.
     *
     * @param includeCancelled pass true to also return cancelled transactions
     */
    @GetMapping("/transactions")
    public ResponseEntity<List<ShareholderTransactionDto>> getCashMovingTransactions(
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(defaultValue = "false") boolean includeCancelled) {
        // The date bounds are required. Cancelled transactions are left out unless
        // includeCancelled=true is given, since the flag defaults to false.
        return ResponseEntity.ok(shareholderService.findCashMovingTransactionsInRange(from, to, includeCancelled));
    }
}
