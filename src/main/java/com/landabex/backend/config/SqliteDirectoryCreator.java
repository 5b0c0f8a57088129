package com.landabex.backend.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Creates the directory that will contain the SQLite database file before
 * the DataSource attempts to open the connection.
 *
 * <p>A {@code BeanFactoryPostProcessor} runs before Spring instantiates the
 * regular singleton beans, including the {@code dataSource} bean, so the
 * directory exists by the time the database file is opened.
 *
 * <p><b>This class is no-op for other databases:</b> when the URL doesn't start with
 * {@code jdbc:sqlite:}, nothing is done.
 *
 * <p>Ordered {@link Ordered#LOWEST_PRECEDENCE}, so it runs after the other
 * ordered post-processors.
 */
@Component
@Slf4j
public class SqliteDirectoryCreator
        implements BeanFactoryPostProcessor, EnvironmentAware, Ordered {

    private Environment environment;

    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE;
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory)
            throws BeansException {
        String url = environment.getProperty("spring.datasource.url", "");

        // No-op for anything other than SQLite.
        if (!url.startsWith("jdbc:sqlite:")) {
            return;
        }

        Path dbFile = Path.of(url.substring("jdbc:sqlite:".length()));
        Path dir = dbFile.getParent();
        if (dir == null) {
            return;
        }

        if (Files.exists(dir)) {
            return;
        }

        try {
            Files.createDirectories(dir);
            log.info("SqliteDirectoryCreator: created database directory {}", dir);
        } catch (IOException e) {
            // Don't throw — the failure surfaces again when the database file is opened.
            log.error("SqliteDirectoryCreator: could not create database directory {} — {}",
                    dir, e.getMessage());
        }
    }
}
