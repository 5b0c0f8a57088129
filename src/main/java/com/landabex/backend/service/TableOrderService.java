package com.landabex.backend.service;

import com.landabex.backend.dto.AddTableOrderItemDto;
import com.landabex.backend.dto.CreateTableOrderDto;
import com.landabex.backend.dto.SaleDto;
import com.landabex.backend.dto.TableOrderCheckoutDto;
import com.landabex.backend.dto.TableOrderDto;
import com.landabex.backend.dto.UpdateTableOrderItemDto;
import com.landabex.backend.entity.TableOrder;

import java.util.List;

/**
 * POS restaurant-table orders: an order is opened for a table, accumulates
 * items, and is converted into a sale at checkout.
 */
public interface TableOrderService {

    TableOrderDto openTable(CreateTableOrderDto request);

    TableOrderDto addItem(Long orderId, AddTableOrderItemDto request);

    TableOrderDto updateItem(Long orderId, Long itemId, UpdateTableOrderItemDto request);

    TableOrderDto removeItem(Long orderId, Long itemId);

    TableOrderDto cancel(Long orderId);

    /** Send the order's current items to the kitchen. */
    TableOrderDto sendToKitchen(Long orderId);

    /** List orders filtered by status. */
    List<TableOrderDto> list(TableOrder.TableOrderStatus status);

    TableOrderDto get(Long orderId);

    /** Convert the order into a sale. */
    SaleDto checkout(Long orderId, TableOrderCheckoutDto request);
}
