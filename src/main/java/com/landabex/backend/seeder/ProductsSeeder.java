/*
 * Loads demo products and past sales from the bundled data/viora.json into an empty database.
 * seed() runs in one transaction and reads the file once. It seeds products first, each with a
 * category found or created by name, one default base packaging and, when a default price list
 * exists, a selling price. It then turns each historical sale item into its own sale, looking up
 * the product by name in the map returned by product seeding. assignSalesToUser is a separate
 * later step that attaches sales with no user to a given user.
 */
package com.landabex.backend.seeder;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.entity.Category;
import com.landabex.backend.entity.PackagingPrice;
import com.landabex.backend.entity.Product;
import com.landabex.backend.entity.ProductPackaging;
import com.landabex.backend.entity.Sale;
import com.landabex.backend.entity.SaleItem;
import com.landabex.backend.entity.User;
import com.landabex.backend.repository.CategoryRepository;
import com.landabex.backend.repository.PackagingPriceRepository;
import com.landabex.backend.repository.PriceListRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.repository.SaleRepository;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

@Component
@RequiredArgsConstructor
@Slf4j
public class ProductsSeeder {

    private final ProductRepository productRepository;
    private final CategoryRepository categoryRepository;
    private final SaleRepository saleRepository;
    private final PriceListRepository priceListRepository;
    private final PackagingPriceRepository packagingPriceRepository;
    /**
     * Parses the JSON resource into a tree that the private seeding methods walk node by node.
     */
    private final ObjectMapper objectMapper;
    /**
     * Supplies the base currency stamped on every seeded packaging price.
     */
    private final PackagedClientFeatures clientFeatures;

    @Transactional
    public void seed() {
        // A single existing product skips everything, sales included, so a partly seeded database
        // is never topped up.
        if (productRepository.count() > 0) {
            log.info("Products already seeded. Skipping.");
            return;
        }

        try {
            log.info("Starting product seeding from viora.json");
            ClassPathResource resource = new ClassPathResource("data/viora.json");
            // A missing top-level key gives null from get, and both seeding methods treat null or
            // a non-array node as nothing to seed.
            JsonNode rootNode = objectMapper.readTree(resource.getInputStream());

            // The map is keyed by product name; if two JSON products share a name, both are saved
            // but the later one wins in the map and receives that name's sales.
            Map<String, Product> productMap = seedProducts(rootNode.get("products"));
            log.info("Seeded {} products", productMap.size());

            seedHistoricalSales(rootNode.get("historicalSales"), productMap);

            log.info("Product seeding completed successfully");
        } catch (IOException e) {
            log.error("Error seeding products from JSON", e);
            // The IOException is wrapped in an unchecked exception, which makes Spring's
            // transaction roll back instead of committing a partial seed.
            throw new RuntimeException("Failed to seed products from viora.json", e);
        }
    }

    private Map<String, Product> seedProducts(JsonNode productsNode) {
        Map<String, Product> productMap = new HashMap<>();

        // Each category name is looked up or created at most once per run, so many products in one
        // category share a single row and a single query.
        Map<String, Category> categoryCache = new HashMap<>();

        if (productsNode != null && productsNode.isArray()) {
            for (JsonNode productNode : productsNode) {
                // Each product entry is expected to carry category, name, description, costPrice,
                // quantityInStock and sellingPrice.
                String categoryName = productNode.get("category").asText();
                Category category = categoryCache.computeIfAbsent(categoryName, catName ->
                        categoryRepository.findByName(catName)
                                .orElseGet(() -> {
                                    Category newCategory = new Category();
                                    newCategory.setName(catName);
                                    return categoryRepository.save(newCategory);
                                })
                );

                Product product = new Product();
                String name = productNode.get("name").asText();
                product.setName(name);
                product.setCategory(category);
                product.setDescription(productNode.get("description").asText());
                // Prices are parsed from their text form so decimals keep their exact scale, e.g.
                // "12.50" stays 12.50, while stock is read as a whole number.
                product.setCostPrice(new BigDecimal(productNode.get("costPrice").asText()));
                product.setQuantityInStock(BigDecimal.valueOf(productNode.get("quantityInStock").asInt()));

                // Base packaging: always a single default "قطعة"
                ProductPackaging pkg = new ProductPackaging();
                pkg.setProduct(product);
                pkg.setName("قطعة");
                pkg.setConversionFactor(BigDecimal.ONE);
                pkg.setDefault(true);
                product.getPackagings().add(pkg);

                // The returned entity is kept because its packagings are searched below for the
                // default one to attach the price to.
                final Product savedProduct = productRepository.save(product);

                // Seed selling price into the default price list for the base packaging
                BigDecimal sellPrice = new BigDecimal(productNode.get("sellingPrice").asText());
                // With no default price list the selling price is not stored at all, yet the
                // product is still saved and returned.
                priceListRepository.findByIsDefaultTrue().ifPresent(retailList ->
                        savedProduct.getPackagings().stream()
                                .filter(ProductPackaging::isDefault)
                                .findFirst()
                                .ifPresent(basePkg -> {
                                    PackagingPrice pp = new PackagingPrice();
                                    pp.setPriceList(retailList);
                                    pp.setPackaging(basePkg);
                                    pp.setPrice(sellPrice);
                                    pp.setCurrency(clientFeatures.getBaseCurrency());
                                    packagingPriceRepository.save(pp);
                                })
                );

                productMap.put(name, savedProduct);
                log.debug("Seeded product: {} with stock: {}", name, savedProduct.getQuantityInStock());
            }
        }

        return productMap;
    }

    private void seedHistoricalSales(JsonNode historicalSalesNode, Map<String, Product> productMap) {
        if (historicalSalesNode != null && historicalSalesNode.isArray()) {
            // Sale timestamps are spread at random across the month up to and including today.
            LocalDate today = LocalDate.now();
            LocalDate startDate = today.minusMonths(1);

            // Each item becomes a separate Sale, so a JSON sale with three items yields three
            // one-item sales.
            for (JsonNode saleNode : historicalSalesNode) {
                JsonNode itemsNode = saleNode.get("items");
                if (itemsNode != null && itemsNode.isArray()) {
                    for (JsonNode itemNode : itemsNode) {
                        String productName = itemNode.get("productName").asText();
                        Product product = productMap.get(productName);

                        // An item naming an unknown product is skipped with a warning rather than
                        // failing the seed.
                        if (product == null) {
                            log.warn("Product not found for sale item: {}", productName);
                            continue;
                        }

                        Sale sale = new Sale();
                        sale.setSaleDate(randomDateTimeBetween(startDate, today));

                        SaleItem saleItem = new SaleItem();
                        saleItem.setProduct(product);
                        saleItem.setQuantity(BigDecimal.valueOf(itemNode.get("quantity").asInt()));
                        saleItem.setPricePerItem(new BigDecimal(itemNode.get("pricePerItem").asText()));
                        // Cost per item comes from the sale entry itself, not from the product's
                        // costPrice.
                        saleItem.setCostPerItem(new BigDecimal(itemNode.get("costPerItem").asText()));
                        saleItem.setSale(sale);

                        // The amount is price times quantity, e.g. 2500 × 3 = 7500, and base and
                        // total amounts get the same value.
                        BigDecimal totalAmount = saleItem.getPricePerItem().multiply(saleItem.getQuantity());
                        sale.setBaseAmount(totalAmount);
                        sale.setTotalAmount(totalAmount);
                        sale.getSaleItems().add(saleItem);

                        saleRepository.save(sale);
                        log.debug("Seeded separate sale for product: {} x{} on date {}, total amount: {}",
                                productName, saleItem.getQuantity(), sale.getSaleDate(), sale.getTotalAmount());
                    }
                }
            }

            log.info("Seeded historical sales - each item as a separate sale");
        }
    }

    public void assignSalesToUser(User user) {
        // Every sale is loaded and filtered in memory, then each unassigned one is saved
        // individually; with none unassigned nothing is saved or logged.
        List<Sale> unassigned = saleRepository.findAll().stream()
                .filter(s -> s.getUser() == null)
                .toList();
        for (Sale sale : unassigned) {
            sale.setUser(user);
            saleRepository.save(sale);
        }
        if (!unassigned.isEmpty()) {
            log.info("Assigned {} sales to user {}", unassigned.size(), user.getUsername());
        }
    }

    /**
     * Both dates are inclusive and the end may not precede the start. For a 30-day span the day
     * offset is 0..30 and the seconds offset is 0..86399, so the result can be any second from the
     * start day's midnight to 23:59:59 on the end day, which may be later than the current time.
     */
    private static LocalDateTime randomDateTimeBetween(LocalDate startInclusive, LocalDate endInclusive) {
        long days = ChronoUnit.DAYS.between(startInclusive, endInclusive);
        if (days < 0) {
            throw new IllegalArgumentException("startInclusive must be <= endInclusive");
        }

        // Choose a random day
        long dayOffset = (days == 0) ? 0 : ThreadLocalRandom.current().nextLong(days + 1);

        // Random time within that day (0..86399 seconds)
        long secondsOffset = ThreadLocalRandom.current().nextLong(24 * 60 * 60);

        // The random seconds are added to the chosen day's midnight, so the time of day is uniform
        // across the full 24 hours.
        LocalDate randomDate = startInclusive.plusDays(dayOffset);
        return randomDate.atStartOfDay().plusSeconds(secondsOffset);
    }
}
