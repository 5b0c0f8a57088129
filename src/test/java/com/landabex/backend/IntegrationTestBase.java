package com.landabex.backend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The whole program on a fresh SQLite file, shared by every test class (one cached context); it also
 * listens on a random port for calls that go through the servlet container (error pages).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public abstract class IntegrationTestBase {

    private static final Path DB_DIR;

    static {
        try {
            DB_DIR = Files.createTempDirectory("daman-test-db");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void database(DynamicPropertyRegistry registry) {
        registry.add("spring.datasource.url", () -> "jdbc:sqlite:" + DB_DIR.resolve("daman.db"));
        // the vendor admin server is out of reach in tests, even when its stand-in runs here
        registry.add("daman.trial.admin-url", () -> "http://127.0.0.1:1");
    }

    @Autowired
    protected MockMvc mvc;
}
