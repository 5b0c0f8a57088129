package com.landabex.backend.controller;

import com.landabex.backend.config.AppReadyState;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Minimal health endpoint for launcher preflight checks.
 *
 * <p>This endpoint is intentionally lightweight and declares no role requirement.
 */
@RestController
@RequiredArgsConstructor
public class HealthController {

    private final AppReadyState appReadyState;

    /**
     * Returns backend readiness state.
     *
     * @return 200 once the backend is ready to serve app traffic;
     *         503 while it is still starting
     */
    @GetMapping("/api/health")
    public ResponseEntity<Map<String, Object>> health() {
        if (appReadyState.isReady()) {
            return ResponseEntity.ok(Map.of("status", "UP", "schemaReady", true));
        }
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .body(Map.of("status", "STARTING", "schemaReady", appReadyState.isSchemaMigrated()));
    }
}
