package com.landabex.backend.seeder;

import com.landabex.backend.entity.PriceList;
import com.landabex.backend.repository.PriceListRepository;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Seeds and protects the default system price list.
 *
 * <p>If an existing price list matches the retail name or carries the default flag,
 * it is promoted to the system list instead of creating a new one. With no such
 * list, one named "مفرق / Retail" is created.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class DefaultPriceListSeeder {

    private static final String RETAIL_NAME_EN = "Retail";
    private static final String WHOLESALE_NAME_EN = "Wholesale";

    private final PriceListRepository priceListRepository;

    @Transactional
    public void seed() {
        if (priceListRepository.existsBySystemTrue()) {
            log.info("DefaultPriceListSeeder: system price list already exists — skipping");
            return;
        }

        // Adopt an existing legacy default (matched by the seeded name, or the
        // default flag) so the priced list is preserved.
        Optional<PriceList> legacy = priceListRepository.findByNameEn(RETAIL_NAME_EN)
                .or(priceListRepository::findByIsDefaultTrue);
        if (legacy.isPresent()) {
            PriceList retail = legacy.get();
            retail.setSystem(true);
            priceListRepository.save(retail);
            log.info("DefaultPriceListSeeder: adopted existing price list '{}' (id={}) as the protected system list",
                    retail.getNameEn(), retail.getId());
            return;
        }

        // No list to adopt — create the protected default ("مفرق").
        PriceList retail = new PriceList();
        retail.setNameEn(RETAIL_NAME_EN);
        retail.setNameAr("مفرق");
        retail.setDescription("سعر المفرق الأساسي — Standard retail pricing");
        retail.setDefault(true);
        retail.setSystem(true);
        retail = priceListRepository.save(retail);
        log.info("DefaultPriceListSeeder: created default price list 'Retail / مفرق' (id={})", retail.getId());
    }

    /**
     * Creates the sample "Wholesale / جملة" price list if it doesn't already exist.
     * Idempotent — keyed by the exact English name. Unlike {@link #seed()} this list
     * is not marked as a system list.
     */
    @Transactional
    public void seedWholesale() {
        if (priceListRepository.findByNameEn(WHOLESALE_NAME_EN).isPresent()) {
            return;
        }
        PriceList wholesale = new PriceList();
        wholesale.setNameEn(WHOLESALE_NAME_EN);
        wholesale.setNameAr("جملة");
        wholesale.setDescription("سعر الجملة — Bulk / wholesale pricing");
        wholesale.setDefault(false);
        wholesale.setSystem(false);
        wholesale = priceListRepository.save(wholesale);
        log.info("DefaultPriceListSeeder: created 'Wholesale / جملة' price list (id={})", wholesale.getId());
    }
}
