/*
 * Declares the manufacturing operations: listing manufacturable products as product DTOs, creating
 * an order from a request DTO, and listing recent orders.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.CreateManufacturingOrderDto;
import com.landabex.backend.dto.ManufacturingOrderDto;
import com.landabex.backend.dto.ProductDto;

import java.util.List;

public interface ManufacturingService {

    List<ProductDto> getManufacturableProducts();

    ManufacturingOrderDto createOrder(CreateManufacturingOrderDto dto);

    List<ManufacturingOrderDto> getRecentOrders();
}
