/*
 * Static converters between the Client entity and its API shapes. toDto copies the stored fields
 * and flattens the preferred price list into id and names; the balance figures are computed live
 * by the service and filled in afterwards. updateEntityFromRequest writes the editable fields of a
 * ClientRequest onto a new or existing entity; the opening balance is not stored on the client
 * (the service posts it as an adjustment).
 */
package com.landabex.backend.mapper;

import com.landabex.backend.dto.ClientDto;
import com.landabex.backend.dto.ClientRequest;
import com.landabex.backend.entity.Client;
import com.landabex.backend.entity.PriceList;

public class ClientMapper {

    public static ClientDto toDto(Client client) {
        if (client == null) return null;
        ClientDto dto = new ClientDto();
        dto.setId(client.getId());
        dto.setName(client.getName());
        dto.setPhoneNumber(client.getPhoneNumber());
        dto.setAddress(client.getAddress());
        dto.setPreferredCurrency(client.getPreferredCurrency());
        PriceList priceList = client.getPreferredPriceList();
        if (priceList != null) {
            dto.setPreferredPriceListId(priceList.getId());
            dto.setPreferredPriceListNameEn(priceList.getNameEn());
            dto.setPreferredPriceListNameAr(priceList.getNameAr());
        }
        dto.setCreatedAt(client.getCreatedAt());
        dto.setUpdatedAt(client.getUpdatedAt());
        return dto;
    }

    /**
     * Copies the request onto the entity. A null price list clears the client's default.
     * Blank phone numbers are stored as null so they never clash in the uniqueness check.
     */
    public static void updateEntityFromRequest(Client client, ClientRequest request, PriceList priceList) {
        client.setName(request.getName() != null ? request.getName().trim() : null);
        client.setPhoneNumber(blankToNull(request.getPhoneNumber()));
        client.setAddress(request.getAddress());
        client.setPreferredPriceList(priceList);
        if (request.getPreferredCurrency() != null && !request.getPreferredCurrency().isBlank()) {
            client.setPreferredCurrency(request.getPreferredCurrency());
        }
    }

    private static String blankToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
