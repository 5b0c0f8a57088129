/*
 * Returns the feature catalog text from FeatureCatalogClient at a fixed path, with no role check
 * on the method.
 */
package com.landabex.backend.controller;

import com.landabex.backend.service.FeatureCatalogClient;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
public class FeatureCatalogController {

  private final FeatureCatalogClient client;

  @GetMapping(value = "/api/feature-catalog", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<String> catalog() {
    // The string is sent as the body unchanged under a JSON content type; it is not parsed or
    // checked here.
    return ResponseEntity.ok(client.current());
  }
}
