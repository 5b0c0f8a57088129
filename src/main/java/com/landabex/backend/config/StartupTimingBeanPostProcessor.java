package com.landabex.backend.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessor;
import org.springframework.core.Ordered;

/**
 * Startup diagnostics: it changes no startup behaviour.
 *
 * <p>Logs any bean slower than {@code daman.startup.slowBeanMs} (default 250). Times
 * {@code postProcessBeforeInstantiation} → {@code postProcessAfterInitialization}, which
 * includes the bean's DEPENDENCY construction.</p>
 */
@Slf4j
public class StartupTimingBeanPostProcessor implements InstantiationAwareBeanPostProcessor, Ordered {

    /** Beans creating slower than this are reported (inclusive of their dependencies). Default 250 ms. */
    private final long thresholdMs = Long.getLong("daman.startup.slowBeanMs", 250L);
    private final Map<String, Long> startedAt = new ConcurrentHashMap<>();

    @Override
    public Object postProcessBeforeInstantiation(Class<?> beanClass, String beanName) throws BeansException {
        startedAt.putIfAbsent(beanName, System.nanoTime());
        return null; // never replaces the bean
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        Long start = startedAt.remove(beanName);
        if (start != null) {
            long ms = (System.nanoTime() - start) / 1_000_000L;
            if (ms >= thresholdMs) {
                report(beanName, ms);
            }
        }
        return bean;
    }

    void report(String beanName, long ms) {
        log.info("Slow bean: '{}' took {} ms to create (includes its dependencies)", beanName, ms);
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
