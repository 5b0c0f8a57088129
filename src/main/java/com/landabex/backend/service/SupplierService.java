/*
 * Contract for supplier records: create and update from one SupplierRequest type, lookup, full
 * list, text search, deletion, and payables split by currency. createSupplier is also the call
 * SupplierExcelService makes for each imported row.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.BalanceSplitDto;
import com.landabex.backend.dto.SupplierDto;
import com.landabex.backend.dto.SupplierRequest;

import java.util.List;

/**
 * Service interface for Supplier operations.
 */
public interface SupplierService {

    SupplierDto createSupplier(SupplierRequest request);

    SupplierDto getSupplierById(Long id);

    List<SupplierDto> getAllSuppliers();

    List<SupplierDto> searchSuppliers(String search);

    SupplierDto updateSupplier(Long id, SupplierRequest request);

    void deleteSupplier(Long id);

    BalanceSplitDto getPayablesByCurrency();
}
