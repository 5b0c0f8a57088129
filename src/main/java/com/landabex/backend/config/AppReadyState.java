package com.landabex.backend.config;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class AppReadyState {

  // Both flags start FALSE and are set once Spring Boot fires ApplicationReadyEvent
  // (the schema flag can also be set earlier via markSchemaMigrated()).
  private final AtomicBoolean ready         = new AtomicBoolean(false);
  private final AtomicBoolean schemaMigrated = new AtomicBoolean(false);

  @EventListener(ApplicationReadyEvent.class)
  public void onReady() {
    schemaMigrated.set(true);
    ready.set(true);
  }

  public boolean isReady()          { return ready.get(); }
  public void    markSchemaMigrated() { schemaMigrated.set(true); }
  public boolean isSchemaMigrated() { return schemaMigrated.get(); }
}
