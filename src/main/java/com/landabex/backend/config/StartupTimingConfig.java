package com.landabex.backend.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers {@link StartupTimingBeanPostProcessor}.
 * Its bean method is {@code static} so the post-processor is instantiated early, before the
 * beans it needs to time.
 */
@Configuration
public class StartupTimingConfig {

    @Bean
    public static StartupTimingBeanPostProcessor startupTimingBeanPostProcessor() {
        return new StartupTimingBeanPostProcessor();
    }
}
