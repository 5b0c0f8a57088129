package com.landabex.backend.controller;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.service.BarcodeImageService;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Endpoints for generating barcode images.
 *
 * <p><strong>GET /api/barcode/code128</strong> — renders a Code 128 PNG for any string.
 * <ul>
 *   <li>{@code content} — the string to encode (required)</li>
 *   <li>{@code width}   — image width in pixels (default 300)</li>
 *   <li>{@code height}  — image height in pixels (default 80)</li>
 * </ul>
 *
 * <p>The {@code barcode} package feature flag must be enabled, otherwise the endpoint
 * responds with 403.
 */
@RestController
@RequestMapping("/api/barcode")
public class BarcodeController {

  private static final int MAX_DIMENSION = 4096;

  private final BarcodeImageService barcodeImageService;
  private final PackagedClientFeatures features;

  public BarcodeController(BarcodeImageService barcodeImageService, PackagedClientFeatures features) {
    this.barcodeImageService = barcodeImageService;
    this.features = features;
  }

  @GetMapping(value = "/code128", produces = MediaType.IMAGE_PNG_VALUE)
  @PreAuthorize("isAuthenticated()")
  public ResponseEntity<byte[]> generateCode128(
      @RequestParam String content,
      @RequestParam(defaultValue = "300") int width,
      @RequestParam(defaultValue = "80") int height) {

    if (!features.isEnabled("barcode")) {
      throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Barcode feature is not enabled for this client");
    }

    if (width <= 0 || width > MAX_DIMENSION || height <= 0 || height > MAX_DIMENSION) {
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
          "width and height must be between 1 and " + MAX_DIMENSION + " pixels");
    }

    try {
      byte[] png = barcodeImageService.generateCode128Png(content, width, height);
      return ResponseEntity.ok().contentType(MediaType.IMAGE_PNG).body(png);
    } catch (Exception ex) {
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
          "Cannot generate barcode for the given content: " + ex.getMessage());
    }
  }
}
