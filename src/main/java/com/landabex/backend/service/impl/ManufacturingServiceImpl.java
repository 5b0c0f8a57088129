/*
 * Turns raw materials into a make-to-stock product. A manufacturing order scales each direct
 * recipe row by quantityProduced / recipeYield, checks that every stock-tracked ingredient has
 * enough on hand, then consumes the ingredients (batches first, earliest expiry first, and a
 * MANUFACTURING_CONSUMPTION stock row each) and adds the finished quantity with a
 * MANUFACTURING_PRODUCTION row. The order keeps the unit cost in the base currency: the summed
 * ingredient cost divided by the quantity produced. That cost is blended into the finished good's
 * weighted average cost, and ManufacturingOrderPostedEvent is published inside the same transaction
 * so the accounting listener journals the conversion before commit.
 */
package com.landabex.backend.service.impl;

import com.landabex.accounting.event.ManufacturingOrderPostedEvent;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.CreateManufacturingOrderDto;
import com.landabex.backend.dto.ManufacturingOrderDto;
import com.landabex.backend.dto.ProductDto;
import com.landabex.backend.entity.AdjustmentReason;
import com.landabex.backend.entity.ManufacturingOrder;
import com.landabex.backend.entity.Product;
import com.landabex.backend.entity.ProductBatch;
import com.landabex.backend.entity.ProductIngredient;
import com.landabex.backend.exception.InsufficientStockException;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.mapper.ProductMapper;
import com.landabex.backend.repository.ManufacturingOrderRepository;
import com.landabex.backend.repository.ProductBatchRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.service.EffectiveRateService;
import com.landabex.backend.service.ManufacturingService;
import com.landabex.backend.service.MoneyConversionService;
import com.landabex.backend.service.StockAdjustmentService;
import com.landabex.backend.util.CurrencyConverter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

@Slf4j
@Service
@RequiredArgsConstructor
public class ManufacturingServiceImpl implements ManufacturingService {

    private final ManufacturingOrderRepository manufacturingOrderRepository;
    private final ProductRepository productRepository;
    private final ProductBatchRepository productBatchRepository;
    private final StockAdjustmentService stockAdjustmentService;
    private final MoneyConversionService moneyConversionService;
    private final EffectiveRateService effectiveRateService;
    private final PackagedClientFeatures clientFeatures;
    private final ApplicationEventPublisher eventPublisher;

    @Override
    @Transactional(readOnly = true)
    public List<ProductDto> getManufacturableProducts() {
        // Make-to-stock products with at least one recipe row; a product without a recipe has
        // nothing to be made from.
        return productRepository.findManufacturableWithRecipe().stream()
                .filter(p -> p.getIngredients() != null && !p.getIngredients().isEmpty())
                .map(ProductMapper::toDto)
                .toList();
    }

    @Override
    @Transactional
    public ManufacturingOrderDto createOrder(CreateManufacturingOrderDto dto) {
        if (dto == null || dto.getProductId() == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "productId is required");
        }
        BigDecimal quantity = dto.getQuantityProduced();
        if (quantity == null || quantity.compareTo(BigDecimal.ZERO) <= 0) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "quantityProduced must be greater than zero");
        }

        Product product = productRepository.findByIdAndDeletedFalseWithRecipe(dto.getProductId())
                .orElseThrow(() -> new ResourceNotFoundException("Product not found: " + dto.getProductId()));
        if (!product.isMakeToStock()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "Product " + product.getName() + " is not made to stock");
        }
        if (product.getIngredients() == null || product.getIngredients().isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "Product " + product.getName() + " has no recipe");
        }

        BigDecimal rate = effectiveRateService.getEffectiveRate();
        BigDecimal yield = effectiveYield(product);

        // Per ingredient (merged when the recipe lists one twice): quantity consumed in base units.
        Map<Long, BigDecimal> consumedById = new LinkedHashMap<>();
        Map<Long, Product> ingredientById = new LinkedHashMap<>();
        for (ProductIngredient row : product.getIngredients()) {
            Product ingredient = row.getIngredient();
            if (ingredient == null || row.getQuantity() == null) continue;
            // Example: a row of 2 for a yield of 4 and 10 produced consumes 5.000000.
            BigDecimal consumed = row.getQuantity().multiply(quantity)
                    .divide(yield, 6, RoundingMode.HALF_UP);
            consumedById.merge(ingredient.getId(), consumed, BigDecimal::add);
            ingredientById.putIfAbsent(ingredient.getId(), ingredient);
        }

        // Pre-flight: nothing moves unless every tracked ingredient covers its need.
        for (Map.Entry<Long, BigDecimal> e : consumedById.entrySet()) {
            Product ingredient = ingredientById.get(e.getKey());
            BigDecimal onHand = ingredient.getQuantityInStock() != null ? ingredient.getQuantityInStock() : BigDecimal.ZERO;
            if (ingredient.isTrackStock() && onHand.compareTo(e.getValue()) < 0) {
                throw new InsufficientStockException(product.getId(), product.getName(),
                        onHand, ingredient.getBaseUnit(), ingredient.getName());
            }
        }

        // Consumed cost in the base currency, each ingredient at its current cost price.
        BigDecimal totalCostBase = BigDecimal.ZERO;
        for (Map.Entry<Long, BigDecimal> e : consumedById.entrySet()) {
            Product ingredient = ingredientById.get(e.getKey());
            BigDecimal costBase = moneyConversionService.toBaseAmount(
                    ingredient.getCostPrice() != null ? ingredient.getCostPrice() : BigDecimal.ZERO,
                    ingredient.getPricingCurrency(), rate);
            totalCostBase = totalCostBase.add(e.getValue().multiply(costBase));
        }
        BigDecimal unitCostBase = totalCostBase.divide(quantity, 6, RoundingMode.HALF_UP);

        ManufacturingOrder order = new ManufacturingOrder();
        order.setProduct(product);
        order.setQuantityProduced(quantity);
        order.setProductionDate(dto.getProductionDate() != null ? dto.getProductionDate() : LocalDate.now());
        order.setUnitCost(unitCostBase);
        order = manufacturingOrderRepository.save(order);
        Long orderId = order.getId();
        String reference = "Manufacturing #" + orderId + " — " + product.getName();

        // Consume the ingredients.
        for (Map.Entry<Long, BigDecimal> e : consumedById.entrySet()) {
            Product ingredient = ingredientById.get(e.getKey());
            if (!ingredient.isTrackStock()) continue;
            deductFromBatchesFefo(ingredient, e.getValue());
            stockAdjustmentService.recordSystemAdjustment(ingredient, e.getValue().negate(),
                    AdjustmentReason.MANUFACTURING_CONSUMPTION, reference, orderId, rate,
                    ingredient.getCostPrice());
        }

        // Blend the new units into the finished good's weighted average cost, kept in the
        // product's pricing currency, before its stock grows.
        BigDecimal unitCostInProductCurrency = CurrencyConverter.baseToDisplayExact(
                unitCostBase, clientFeatures.getBaseCurrency(), product.getPricingCurrency(), rate)
                .setScale(6, RoundingMode.HALF_UP);
        BigDecimal currentStock = product.getQuantityInStock() != null ? product.getQuantityInStock() : BigDecimal.ZERO;
        BigDecimal currentCost = product.getCostPrice();
        if (currentStock.compareTo(BigDecimal.ZERO) <= 0 || currentCost == null
                || currentCost.compareTo(BigDecimal.ZERO) <= 0) {
            product.setCostPrice(unitCostInProductCurrency);
        } else {
            BigDecimal totalValue = currentStock.multiply(currentCost)
                    .add(quantity.multiply(unitCostInProductCurrency));
            product.setCostPrice(totalValue.divide(currentStock.add(quantity), 6, RoundingMode.HALF_UP));
        }

        stockAdjustmentService.recordSystemAdjustment(product, quantity,
                AdjustmentReason.MANUFACTURING_PRODUCTION, reference, orderId, rate,
                unitCostInProductCurrency);

        // Journalled by the accounting listener before this transaction commits.
        eventPublisher.publishEvent(new ManufacturingOrderPostedEvent(this, orderId));

        log.info("Manufacturing order {} — {} x {} at unit cost {}", orderId, quantity,
                product.getName(), unitCostBase);
        return toDto(order);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ManufacturingOrderDto> getRecentOrders() {
        return manufacturingOrderRepository.findTop50ByOrderByIdDesc().stream()
                .map(this::toDto)
                .toList();
    }

    // ── helpers ──

    private ManufacturingOrderDto toDto(ManufacturingOrder order) {
        ManufacturingOrderDto dto = new ManufacturingOrderDto();
        dto.setId(order.getId());
        Product product = order.getProduct();
        if (product != null) {
            dto.setProductId(product.getId());
            dto.setProductName(product.getName());
        }
        dto.setQuantityProduced(order.getQuantityProduced());
        dto.setProductionDate(order.getProductionDate());
        dto.setUnitCost(order.getUnitCost());
        dto.setTotalCost(order.getUnitCost() != null && order.getQuantityProduced() != null
                ? order.getUnitCost().multiply(order.getQuantityProduced()).setScale(4, RoundingMode.HALF_UP)
                : null);
        return dto;
    }

    private static BigDecimal effectiveYield(Product product) {
        BigDecimal yield = product.getRecipeYield();
        // A missing, zero or negative yield counts as 1.
        return (yield != null && yield.compareTo(BigDecimal.ZERO) > 0) ? yield : BigDecimal.ONE;
    }

    /** Draws the quantity from the product's batches, earliest expiry first. */
    private void deductFromBatchesFefo(Product product, BigDecimal quantity) {
        if (quantity == null || quantity.compareTo(BigDecimal.ZERO) <= 0) return;
        List<ProductBatch> batches = productBatchRepository
                .findByProductIdAndQuantityGreaterThanOrderByExpiryDateAsc(product.getId(), BigDecimal.ZERO);
        BigDecimal remaining = quantity;
        List<ProductBatch> modified = new ArrayList<>();
        for (ProductBatch batch : batches) {
            if (remaining.compareTo(BigDecimal.ZERO) <= 0) break;
            BigDecimal available = batch.getQuantity();
            BigDecimal take = available.min(remaining);
            batch.setQuantity(available.subtract(take));
            remaining = remaining.subtract(take);
            modified.add(batch);
        }
        if (!modified.isEmpty()) {
            productBatchRepository.saveAll(modified);
        }
    }
}
