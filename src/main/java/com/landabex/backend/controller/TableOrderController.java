/*
 * Runs dine-in table orders and the floor layout under /api/table-orders, splitting work between
 * TableOrderService for orders and TableLayoutService for tables, counts and reservations. Every
 * handler first calls requireEnabled, which throws 403 when the table orders feature is off, so no
 * service is reached in that case. Layout writes turn an IllegalArgumentException from the layout
 * service into a 400 carrying its message. Order handlers let service exceptions through. Opening
 * an order also clears any reservation on its table, and checkout hands back a SaleDto.
 */
package com.landabex.backend.controller;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.SaleDto;
import com.landabex.backend.dto.TableOrderCheckoutDto;
import com.landabex.backend.service.TableLayoutService;
import com.landabex.backend.service.TableOrderService;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Table-order (dine-in) API, gated on the table orders feature flag.
 * Checkout turns an open table order into a sale.
 */
@RestController
@RequestMapping("/api/table-orders")
@RequiredArgsConstructor
public class TableOrderController {
    private final TableOrderService tableOrderService;
    private final PackagedClientFeatures clientFeatures;
    /**
     * Owns tables, table count and reservations, separate from the order service.
     */
    private final TableLayoutService tableLayoutService;

    // --- Floor layout ------------------------------
    @GetMapping("/layout")
    public TableLayoutService.Layout layout() {
        // Handlers return plain bodies, so success is a 200 without a ResponseEntity.
        requireEnabled();
        return tableLayoutService.getLayout();
    }

    @PutMapping("/layout/tables")
    public TableLayoutService.Layout saveTables(@RequestBody java.util.Map<String, java.util.List<TableLayoutService.TableEdit>> body) {
        requireEnabled();
        // Expects a JSON object with a tables key; a null body or a missing key passes null on,
        // and if the service rejects it with IllegalArgumentException the client gets 400.
        return badRequestOnInvalid(() -> tableLayoutService.saveTables(body == null ? null : body.get("tables")));
    }

    @PostMapping("/layout/tables/{label}/reservation")
    public TableLayoutService.TableInfo reserve(@PathVariable String label,
                                                @RequestBody TableLayoutService.ReserveRequest req) {
        requireEnabled();
        // The label in the path picks the table, and an invalid reservation surfaces as 400
        // through badRequestOnInvalid.
        return badRequestOnInvalid(() -> tableLayoutService.reserve(label, req));
    }

    @DeleteMapping("/layout/tables/{label}/reservation")
    public void cancelReservation(@PathVariable String label) {
        requireEnabled();
        // Unlike reserve, this call has no IllegalArgumentException mapping around it.
        tableLayoutService.clearReservation(label);
    }

    @PutMapping("/layout")
    public java.util.Map<String, Integer> saveLayout(@RequestBody java.util.Map<String, Integer> body) {
        requireEnabled();
        try {
            // Reads tableCount from the body, null when absent, and answers with the count the
            // service reports under the same key; a body of {"tableCount": 12} yields
            // {"tableCount": n}, where n is whatever setCount returns.
            return java.util.Map.of("tableCount", tableLayoutService.setCount(body == null ? null : body.get("tableCount")));
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
        }
    }

    @GetMapping
    public java.util.List<com.landabex.backend.dto.TableOrderDto> list(
            @RequestParam(required = false) com.landabex.backend.entity.TableOrder.TableOrderStatus status) {
        requireEnabled();
        // Without a status filter only OPEN orders are listed; the parameter binds by enum
        // constant name.
        return tableOrderService.list(status != null
                ? status : com.landabex.backend.entity.TableOrder.TableOrderStatus.OPEN);
    }

    @GetMapping("/{id}")
    public com.landabex.backend.dto.TableOrderDto get(@PathVariable Long id) {
        requireEnabled();
        // Fetches one order by id with no status filter applied.
        return tableOrderService.get(id);
    }

    @PostMapping
    public com.landabex.backend.dto.TableOrderDto open(
            @RequestBody com.landabex.backend.dto.CreateTableOrderDto req) {
        requireEnabled();
        com.landabex.backend.dto.TableOrderDto order = tableOrderService.openTable(req);
        // If this table was reserved, seating the guests fulfils the reservation.
        tableLayoutService.clearReservation(req.getTableNumber());
        return order;
    }

    @PostMapping("/{id}/items")
    public com.landabex.backend.dto.TableOrderDto addItem(@PathVariable Long id,
                                                       @RequestBody com.landabex.backend.dto.AddTableOrderItemDto req) {
        requireEnabled();
        // Each item change returns the whole updated order, not just the item.
        return tableOrderService.addItem(id, req);
    }

    @DeleteMapping("/{id}/items/{itemId}")
    public com.landabex.backend.dto.TableOrderDto removeItem(@PathVariable Long id, @PathVariable Long itemId) {
        requireEnabled();
        return tableOrderService.removeItem(id, itemId);
    }

    @PutMapping("/{id}/items/{itemId}")
    public com.landabex.backend.dto.TableOrderDto updateItem(@PathVariable Long id, @PathVariable Long itemId,
                                                          @RequestBody com.landabex.backend.dto.UpdateTableOrderItemDto req) {
        requireEnabled();
        return tableOrderService.updateItem(id, itemId, req);
    }

    @PostMapping("/{id}/checkout")
    public SaleDto checkout(@PathVariable Long id, @RequestBody TableOrderCheckoutDto req) {
        requireEnabled();
        // Checkout is the step that turns the order into a sale, so its result is a SaleDto rather
        // than a table order.
        return tableOrderService.checkout(id, req);
    }

    @PostMapping("/{id}/cancel")
    public com.landabex.backend.dto.TableOrderDto cancel(@PathVariable Long id) {
        requireEnabled();
        // Cancels the order itself; the table's reservation is not touched here.
        return tableOrderService.cancel(id);
    }

    @PostMapping("/{id}/send-to-kitchen")
    public com.landabex.backend.dto.TableOrderDto sendToKitchen(@PathVariable Long id) {
        requireEnabled();
        // Returns the order as the service leaves it after sending it to the kitchen.
        return tableOrderService.sendToKitchen(id);
    }

    /**
     * Shared by layout writes that return values: an IllegalArgumentException becomes a 400
     * carrying its message, and every other exception passes through unchanged.
     */
    private static <T> T badRequestOnInvalid(java.util.function.Supplier<T> action) {
        try {
            return action.get();
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * Called first in every handler; it throws rather than returning a flag, so the
     * ResponseStatusException ends the request with 403 and this message.
     */
    private void requireEnabled() {
        if (!clientFeatures.isTableOrdersEnabled()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN,
                    "Table orders feature is not enabled");
        }
    }
}
