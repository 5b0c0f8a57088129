package com.landabex.backend;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Single Spring Boot entry point for the Daman application.
 *
 * Scans two base packages:
 *   - com.landabex.backend
 *   - com.landabex.accounting
 */
@SpringBootApplication(scanBasePackages = {"com.landabex.backend", "com.landabex.accounting"})
@EnableAsync
public class DamanBackendApplication {

    /**
     * Starts the application. When {@code -Ddaman.cdsTrainAndExit=true} is passed, the
     * context is started as usual and then closed, and the JVM exits with code 0.
     */
    public static void main(String[] args) {
        ConfigurableApplicationContext ctx =
                SpringApplication.run(DamanBackendApplication.class, args);
        if (Boolean.getBoolean("daman.cdsTrainAndExit")) {
            System.exit(SpringApplication.exit(ctx, () -> 0));
        }
    }
}
