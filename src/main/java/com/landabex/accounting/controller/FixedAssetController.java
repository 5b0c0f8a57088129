/*
 * REST endpoints under /api/fixed-assets, open only to role ADMIN, for listing, creating, viewing
 * and disposing of fixed assets, running depreciation up to a date, and exchanging the asset
 * register as an Excel workbook. Asset data and depreciation calls go to fixedAssetService;
 * spreadsheet export and import go to fixedAssetExcelService. Every handler wraps the service
 * result in a ResponseEntity, answering 201 for creation and 200 otherwise.
 */
package com.landabex.accounting.controller;

import com.landabex.accounting.dto.DisposeFixedAssetRequest;
import com.landabex.accounting.dto.FixedAssetDetailDto;
import com.landabex.accounting.dto.FixedAssetDto;
import com.landabex.accounting.dto.FixedAssetRequest;
import com.landabex.accounting.dto.RunDepreciationSummaryDto;
import com.landabex.accounting.service.FixedAssetExcelService;
import com.landabex.accounting.service.FixedAssetService;
import com.landabex.backend.dto.ImportResultDto;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/fixed-assets")
@RequiredArgsConstructor
@PreAuthorize("hasRole('ADMIN')")
public class FixedAssetController {

    private final FixedAssetService fixedAssetService;
    private final FixedAssetExcelService fixedAssetExcelService;

    @GetMapping
    public ResponseEntity<List<FixedAssetDto>> getAll() {
        return ResponseEntity.ok(fixedAssetService.getAll());
    }

    /**
     * The whole workbook is built in memory as one byte array before sending. The
     * Content-Disposition attachment header makes browsers save it as fixed-assets.xlsx, and the
     * media type marks it as an Office Open XML spreadsheet. An IOException from the export
     * escapes to Spring's error handling.
     */
    @GetMapping("/export-excel")
    public ResponseEntity<byte[]> exportExcel() throws IOException {
        byte[] bytes = fixedAssetExcelService.export();
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"fixed-assets.xlsx\"")
                .contentType(MediaType.parseMediaType(
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
                .body(bytes);
    }

    /**
     * The multipart part must be named "file", or binding fails. The service's ImportResultDto is
     * returned as-is with 200, and an IOException propagates uncaught.
     */
    @PostMapping("/import-excel")
    public ResponseEntity<ImportResultDto> importExcel(@RequestParam("file") MultipartFile file)
            throws IOException {
        return ResponseEntity.ok(fixedAssetExcelService.importFromExcel(file));
    }

    @PostMapping
    public ResponseEntity<FixedAssetDto> create(@RequestBody FixedAssetRequest request) {
        // Answers 201 Created with the new asset in the body; no Location header is set.
        return new ResponseEntity<>(fixedAssetService.create(request), HttpStatus.CREATED);
    }

    @GetMapping("/{id}")
    public ResponseEntity<FixedAssetDetailDto> getById(@PathVariable Long id) {
        // A non-numeric id fails conversion before the service is called.
        return ResponseEntity.ok(fixedAssetService.getById(id));
    }

    @PostMapping("/run-depreciation")
    public ResponseEntity<RunDepreciationSummaryDto> runDepreciation(
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate asOf) {
        // asOf is required here, unlike most report dates in the accounting controller, so a
        // request without it gets a 400 rather than a default.
        return ResponseEntity.ok(fixedAssetService.runDepreciation(asOf));
    }

    @PostMapping("/{id}/dispose")
    public ResponseEntity<FixedAssetDto> dispose(
            @PathVariable Long id,
            @RequestBody DisposeFixedAssetRequest request) {
        // The asset is chosen by the path id and the disposal details come from the body. The
        // reply is the summary FixedAssetDto, not the detail form returned by getById.
        return ResponseEntity.ok(fixedAssetService.dispose(id, request));
    }
}
