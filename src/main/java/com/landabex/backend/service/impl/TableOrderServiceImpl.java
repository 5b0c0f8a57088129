/*
 * Keeps the running orders of tables: opening them, adding, editing and removing lines, marking
 * lines as sent to the kitchen, cancelling, and turning an order into a sale at checkout. Every
 * change except cancel first loads the order through requireOpen, so a closed or cancelled order
 * rejects edits. Each change saves the whole order and answers with toDto, which rebuilds the line
 * list and total from the entity. Checkout copies the lines into a CreateSaleDto, calls
 * SaleService.createSale, and only then closes the order with the new sale id, all in one
 * transaction.
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.dto.AddTableOrderItemDto;
import com.landabex.backend.dto.CreateSaleDto;
import com.landabex.backend.dto.CreateSaleItemDto;
import com.landabex.backend.dto.CreateTableOrderDto;
import com.landabex.backend.dto.SaleDto;
import com.landabex.backend.dto.TableOrderCheckoutDto;
import com.landabex.backend.dto.TableOrderDto;
import com.landabex.backend.dto.TableOrderItemDto;
import com.landabex.backend.dto.UpdateTableOrderItemDto;
import com.landabex.backend.entity.Product;
import com.landabex.backend.entity.ProductPackaging;
import com.landabex.backend.entity.TableOrder;
import com.landabex.backend.entity.TableOrderItem;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.repository.ProductPackagingRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.repository.TableOrderItemRepository;
import com.landabex.backend.repository.TableOrderRepository;
import com.landabex.backend.service.SaleService;
import com.landabex.backend.service.TableOrderService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class TableOrderServiceImpl implements TableOrderService {

    /**
     * Injected through the Lombok constructor built over these final fields; SaleService does the
     * real sale creation at checkout.
     */
    private final TableOrderRepository tableOrderRepository;
    private final TableOrderItemRepository tableOrderItemRepository;
    private final ProductRepository productRepository;
    private final ProductPackagingRepository productPackagingRepository;
    private final SaleService saleService;

    @Override
    @Transactional
    public TableOrderDto openTable(CreateTableOrderDto req) {
        // Idempotent for labeled tables: re-opening a table that already has an
        // open order (same label, trimmed, case-insensitive) returns that order.
        String number = req.getTableNumber() == null ? "" : req.getTableNumber().trim();
        // A null or blank label skips the lookup, so unlabeled tables always get a new order. The
        // lookup scans every open order, and " t5 " matches an open order labeled "T5".
        if (!number.isEmpty()) {
            for (TableOrder open : tableOrderRepository.findByStatusOrderByOpenedAtAsc(TableOrder.TableOrderStatus.OPEN)) {
                if (number.equalsIgnoreCase(open.getTableNumber() == null ? "" : open.getTableNumber().trim())) {
                    return toDto(open);
                }
            }
        }
        // The raw label is stored untrimmed, so later lookups rely on the trim in the comparison
        // above.
        TableOrder order = new TableOrder();
        order.setTableNumber(req.getTableNumber());
        order.setNotes(req.getNotes());
        order.setStatus(TableOrder.TableOrderStatus.OPEN);
        return toDto(tableOrderRepository.save(order));
    }

    @Override
    @Transactional
    public TableOrderDto addItem(Long tableOrderId, AddTableOrderItemDto req) {
        TableOrder order = requireOpen(tableOrderId);
        // Checked before grouping, so a merge can never add a zero or negative amount.
        if (req.getQuantity() == null || req.getQuantity().compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Quantity must be positive");
        }

        // Service-line orders ("+ Item" with a custom name) are never
        // grouped — each is its own line even when the cashier sells the same
        // custom name twice.
        if (req.getCustomName() == null) {
            // Group into an existing line of the same product + packaging + memo.
            String reqNotes = normalizeNotes(req.getNotes());
            // A line matches only when product id, packaging id (both null counts as equal) and
            // normalized note all agree. For example, an existing line of 2 with note "no ice"
            // plus a request of 3 with " no ice " becomes one line of 5. The merged line keeps its
            // own price, and the request's unit price is ignored.
            TableOrderItem existing = order.getItems().stream()
                    .filter(i -> i.getCustomName() == null)
                    .filter(i -> i.getProduct().getId().equals(req.getProductId()))
                    .filter(i -> samePackaging(i, req.getPackagingId()))
                    .filter(i -> Objects.equals(normalizeNotes(i.getNotes()), reqNotes))
                    .findFirst()
                    .orElse(null);
            if (existing != null) {
                existing.setQuantity(existing.getQuantity().add(req.getQuantity()));
                return toDto(tableOrderRepository.save(order));
            }
        }

        // Reached for custom lines and for unmatched ones; an unknown product id throws here and
        // nothing is added.
        Product product = productRepository.findById(req.getProductId())
                .orElseThrow(() -> new ResourceNotFoundException("Product not found: " + req.getProductId()));

        TableOrderItem item = new TableOrderItem();
        item.setTableOrder(order);
        item.setProduct(product);
        // Packaging is optional; a given id must exist, and otherwise the line is left without
        // packaging.
        if (req.getPackagingId() != null) {
            ProductPackaging packaging = productPackagingRepository.findById(req.getPackagingId())
                    .orElseThrow(() -> new ResourceNotFoundException("Packaging not found: " + req.getPackagingId()));
            item.setPackaging(packaging);
        }
        item.setQuantity(req.getQuantity());
        // The price is taken from the request as-is, with no lookup from the product, so the
        // caller sets what the table pays.
        item.setPricePerItem(req.getUnitPrice());
        item.setCustomName(req.getCustomName());
        item.setNotes(normalizeNotes(req.getNotes()));
        // The line is linked both ways, through setTableOrder and the items list, before the order
        // is saved.
        order.getItems().add(item);
        return toDto(tableOrderRepository.save(order));
    }

    /** Trims the free-text note ; blank collapses to null so NULL-memo lines group. */
    private static String normalizeNotes(String notes) {
        if (notes == null) return null;
        String trimmed = notes.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Compares by id, with null standing for "no packaging", so a line without packaging matches
     * only a request without packagingId.
     */
    private boolean samePackaging(TableOrderItem item, Long packagingId) {
        Long existingPkgId = item.getPackaging() != null ? item.getPackaging().getId() : null;
        return Objects.equals(existingPkgId, packagingId);
    }

    @Override
    @Transactional
    public TableOrderDto removeItem(Long tableOrderId, Long itemId) {
        TableOrder order = requireOpen(tableOrderId);
        // Searches only this order's lines, so an item id from another table gives not-found
        // rather than editing that table.
        TableOrderItem toRemove = order.getItems().stream()
                .filter(i -> i.getId().equals(itemId))
                .findFirst()
                .orElseThrow(() -> new ResourceNotFoundException("Table order item not found: " + itemId));
        // The line is dropped from the collection and deleted explicitly before the order is saved
        // again.
        order.getItems().remove(toRemove);
        tableOrderItemRepository.delete(toRemove);
        return toDto(tableOrderRepository.save(order));
    }

    @Override
    @Transactional
    public TableOrderDto updateItem(Long tableOrderId, Long itemId, UpdateTableOrderItemDto req) {
        TableOrder order = requireOpen(tableOrderId);
        TableOrderItem item = order.getItems().stream()
                .filter(i -> i.getId().equals(itemId))
                .findFirst()
                .orElseThrow(() -> new ResourceNotFoundException("Table order item not found: " + itemId));
        // Each field is optional: null leaves it unchanged, so a request with only a price keeps
        // the quantity.
        if (req.getQuantity() != null) {
            if (req.getQuantity().compareTo(BigDecimal.ZERO) <= 0) {
                throw new IllegalArgumentException("Quantity must be positive (use DELETE to remove a line)");
            }
            item.setQuantity(req.getQuantity());
            // Keep the "sent" counter consistent : an edit can't leave more
            // sent than ordered. Only shrink it — never bump it above what
            // the cashier actually sent.
            if (item.getSentQuantity().compareTo(req.getQuantity()) > 0) {
                item.setSentQuantity(req.getQuantity());
            }
        }
        if (req.getUnitPrice() != null) item.setPricePerItem(req.getUnitPrice());
        // A blank note normalizes to null and clears the memo, since only a null note means "leave
        // unchanged".
        if (req.getNotes() != null) item.setNotes(normalizeNotes(req.getNotes()));
        return toDto(tableOrderRepository.save(order));
    }

    @Override
    @Transactional
    public TableOrderDto cancel(Long tableOrderId) {
        // Does not use requireOpen, so an open or already cancelled order is set to CANCELLED,
        // while a CLOSED order is rejected. Lines are left as they are.
        TableOrder order = tableOrderRepository.findById(tableOrderId)
                .orElseThrow(() -> new ResourceNotFoundException("Table order not found: " + tableOrderId));
        if (order.getStatus() == TableOrder.TableOrderStatus.CLOSED) {
            throw new RuntimeException("Table order " + tableOrderId + " is already closed");
        }
        order.setStatus(TableOrder.TableOrderStatus.CANCELLED);
        return toDto(tableOrderRepository.save(order));
    }

    @Override
    @Transactional
    public TableOrderDto sendToKitchen(Long tableOrderId) {
        TableOrder order = requireOpen(tableOrderId);
        // "Send to kitchen" : mark every line as fully sent. Idempotent — lines
        // already sent stay sent.
        order.getItems().stream()
                .filter(i -> i.getQuantity().compareTo(i.getSentQuantity()) > 0)
                .forEach(i -> i.setSentQuantity(i.getQuantity()));
        return toDto(tableOrderRepository.save(order));
    }

    @Override
    @Transactional(readOnly = true)
    public List<TableOrderDto> list(TableOrder.TableOrderStatus status) {
        // Returns the orders in the given status, oldest first by openedAt.
        return tableOrderRepository.findByStatusOrderByOpenedAtAsc(status).stream()
                .map(this::toDto)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public TableOrderDto get(Long tableOrderId) {
        return toDto(tableOrderRepository.findById(tableOrderId)
                .orElseThrow(() -> new ResourceNotFoundException("Table order not found: " + tableOrderId)));
    }

    @Override
    @Transactional
    public SaleDto checkout(Long tableOrderId, TableOrderCheckoutDto req) {
        // Only an open order can be checked out, so a second checkout of the same order fails
        // here.
        TableOrder order = requireOpen(tableOrderId);

        // Payment, currency, discount, shift and client come straight from the request; this
        // service applies none of them itself.
        CreateSaleDto saleDto = new CreateSaleDto();
        saleDto.setCurrencyMode(req.getCurrencyMode());
        saleDto.setCurrencyRate(req.getCurrencyRate());
        saleDto.setPaidAmount(req.getPaidAmount());
        saleDto.setAmountToCharge(req.getAmountToCharge());
        saleDto.setDiscountType(req.getDiscountType());
        saleDto.setDiscountValue(req.getDiscountValue());
        saleDto.setShiftId(req.getShiftId());
        saleDto.setClientId(req.getClientId());
        // Lines map one-to-one. Notes and sent quantities are not carried into the sale.
        saleDto.setItems(order.getItems().stream().map(item -> {
            CreateSaleItemDto line = new CreateSaleItemDto();
            line.setProductId(item.getProduct().getId());
            line.setQuantity(item.getQuantity());
            line.setPackagingId(item.getPackaging() != null ? item.getPackaging().getId() : null);
            line.setUnitPrice(item.getPricePerItem());
            line.setCustomName(item.getCustomName());
            return line;
        }).collect(Collectors.toList()));

        // If createSale throws, the exception leaves before the status change, so the order stays
        // OPEN.
        SaleDto created = saleService.createSale(saleDto);

        // Closing happens only after a sale exists, and convertedSaleId links the order to it.
        order.setStatus(TableOrder.TableOrderStatus.CLOSED);
        order.setClosedAt(LocalDateTime.now());
        order.setConvertedSaleId(created.getId());
        tableOrderRepository.save(order);

        // Returns the created sale, not the closed table order.
        return created;
    }

    /**
     * Throws ResourceNotFoundException for an unknown id and a plain RuntimeException for any
     * status other than OPEN.
     */
    private TableOrder requireOpen(Long tableOrderId) {
        TableOrder order = tableOrderRepository.findById(tableOrderId)
                .orElseThrow(() -> new ResourceNotFoundException("Table order not found: " + tableOrderId));
        if (order.getStatus() != TableOrder.TableOrderStatus.OPEN) {
            throw new RuntimeException("Table order " + tableOrderId + " is not open (status=" + order.getStatus() + ")");
        }
        return order;
    }

    private TableOrderDto toDto(TableOrder order) {
        TableOrderDto dto = new TableOrderDto();
        dto.setId(order.getId());
        dto.setTableNumber(order.getTableNumber());
        dto.setStatus(order.getStatus().name());
        dto.setOpenedAt(order.getOpenedAt());
        dto.setClosedAt(order.getClosedAt());
        dto.setNotes(order.getNotes());
        dto.setConvertedSaleId(order.getConvertedSaleId());
        dto.setItems(order.getItems().stream().map(this::itemToDto).collect(Collectors.toList()));
        // The total is the sum of price times quantity before any checkout discount, for example 2
        // × 1.50 + 1 × 3.00 = 6.00. An order with no lines gives ZERO.
        dto.setTotalAmount(order.getItems().stream()
                .map(i -> i.getPricePerItem().multiply(i.getQuantity()))
                .reduce(BigDecimal.ZERO, BigDecimal::add));
        return dto;
    }

    private TableOrderItemDto itemToDto(TableOrderItem item) {
        TableOrderItemDto dto = new TableOrderItemDto();
        dto.setId(item.getId());
        dto.setProductId(item.getProduct().getId());
        // The display name prefers the custom name, so service lines show what the cashier typed
        // instead of the product name.
        dto.setProductName(item.getCustomName() != null ? item.getCustomName() : item.getProduct().getName());
        dto.setPackagingId(item.getPackaging() != null ? item.getPackaging().getId() : null);
        dto.setQuantity(item.getQuantity());
        dto.setPricePerItem(item.getPricePerItem());
        dto.setCustomName(item.getCustomName());
        dto.setNotes(item.getNotes());
        dto.setAddedAt(item.getAddedAt());
        dto.setSentQuantity(item.getSentQuantity());
        return dto;
    }
}
