/*
 * Runs after all bean definitions are registered and before any singleton is created. It walks
 * every definition, marks each repository factory-bean definition that is not already lazy as
 * lazy, and then logs how many it changed. It logs a warning instead when it changed none.
 */
package com.landabex.backend.config;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;

/**
 * Makes every Spring Data repository bean <strong>lazy-initialised</strong>,
 * so each repository is built on first use instead of at context startup.
 *
 * <p>Repository beans are recognised by their factory-bean class name ending in
 * {@code "RepositoryFactoryBean"}. If nothing matches, repositories stay eager
 * and a warning is logged.
 */
@Slf4j
@Component
public class LazyRepositoryBeanDefinitions implements BeanFactoryPostProcessor, Ordered {

    /** Class-name suffix of Spring Data's repository factory beans. */
    private static final String FACTORY_BEAN_SUFFIX = "RepositoryFactoryBean";

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        List<String> madeLazy = new ArrayList<>();
        // Only definitions that this pass switches are collected, so the count reflects changes
        // made here.
        for (String beanName : beanFactory.getBeanDefinitionNames()) {
            BeanDefinition definition = beanFactory.getBeanDefinition(beanName);
            if (isRepositoryFactoryBean(definition) && !definition.isLazyInit()) {
                definition.setLazyInit(true);
                madeLazy.add(beanName);
            }
        }
        // The list is also empty when every matching definition was already lazy, so the warning
        // fires in that case too.
        if (madeLazy.isEmpty()) {
            log.warn("LazyRepositoryBeanDefinitions matched no repository definitions — "
                    + "startup will build every repository eagerly, as it did before this class "
                    + "existed. Has Spring Data's factory-bean naming changed?");
        } else {
            log.info("LazyRepositoryBeanDefinitions: deferred {} repository bean(s) to first use",
                    madeLazy.size());
        }
    }

    /** True for a bean definition whose class is a Spring Data repository factory bean. */
    static boolean isRepositoryFactoryBean(BeanDefinition definition) {
        String className = definition.getBeanClassName();
        // A definition with no class name is never matched. Example: a class name ending in
        // "JpaRepositoryFactoryBean" ends with the suffix and is made lazy.
        return className != null && className.endsWith(FACTORY_BEAN_SUFFIX);
    }

    @Override
    public int getOrder() {
        // Among the Ordered post-processors this one runs last, so definition changes made by the
        // earlier ones are already in place when it loops.
        return Ordered.LOWEST_PRECEDENCE;
    }
}
