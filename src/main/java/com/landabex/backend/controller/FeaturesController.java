/*
 * Publishes the packaged client's feature flags so that callers with ADMIN or USER can see which
 * features are on.
 */
package com.landabex.backend.controller;

import com.landabex.backend.config.PackagedClientFeatures;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for feature availability checks
 */
@RestController
@RequestMapping("/api/features")
public class FeaturesController {

  private final PackagedClientFeatures features;

  public FeaturesController(PackagedClientFeatures features) {
    this.features = features;
  }

  /**
   * Get all feature flags from {@link PackagedClientFeatures}.
   */
  @GetMapping
  @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
  public ResponseEntity<Map<String, Boolean>> getFeatures() {
    // The flag map is written as a JSON object of name to boolean, taken from the same
    // PackagedClientFeatures bean that gates the consignment and barcode endpoints.
    return ResponseEntity.ok(features.getFlags());
  }
}
