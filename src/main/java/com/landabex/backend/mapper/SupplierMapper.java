/*
 * Static converters between the Supplier entity and its API shapes. toDto copies the stored
 * fields; the balance figures are computed live by the service and filled in afterwards.
 * toEntity and updateEntityFromRequest write the editable fields of a SupplierRequest; the
 * opening balance is not stored on the supplier (the service posts it as an adjustment).
 */
package com.landabex.backend.mapper;

import com.landabex.backend.dto.SupplierDto;
import com.landabex.backend.dto.SupplierRequest;
import com.landabex.backend.entity.Supplier;

public class SupplierMapper {

    public static SupplierDto toDto(Supplier supplier) {
        if (supplier == null) return null;
        SupplierDto dto = new SupplierDto();
        dto.setId(supplier.getId());
        dto.setName(supplier.getName());
        dto.setPhoneNumber(supplier.getPhoneNumber());
        dto.setAddress(supplier.getAddress());
        dto.setNotes(supplier.getNotes());
        dto.setPreferredCurrency(supplier.getPreferredCurrency());
        return dto;
    }

    public static Supplier toEntity(SupplierRequest request) {
        Supplier supplier = new Supplier();
        supplier.setDeleted(false);
        updateEntityFromRequest(supplier, request);
        return supplier;
    }

    /**
     * Copies the request onto the entity. Blank phone numbers are stored as null so they never
     * clash in the uniqueness check; a blank preferred currency keeps the stored one.
     */
    public static void updateEntityFromRequest(Supplier supplier, SupplierRequest request) {
        supplier.setName(request.getName() != null ? request.getName().trim() : null);
        supplier.setPhoneNumber(blankToNull(request.getPhoneNumber()));
        supplier.setAddress(request.getAddress());
        supplier.setNotes(request.getNotes());
        if (request.getPreferredCurrency() != null && !request.getPreferredCurrency().isBlank()) {
            supplier.setPreferredCurrency(request.getPreferredCurrency());
        }
    }

    private static String blankToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
