/*
 * Holds invoice phones, address and tax number; hasAny tells whether any holds text.
 */
package com.landabex.backend.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Contact fields for invoices. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InvoiceContactSettings {

    private String phone1;
    private String phone2;
    private String address;
    private String taxNumber;

    /**
     * E.g. phone1 "  " and the rest null gives false, since whitespace counts as blank.
     */
    public boolean hasAny() {
        return notBlank(phone1) || notBlank(phone2) || notBlank(address) || notBlank(taxNumber);
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }
}
