/*
 * Request body for opening a table order: the table's label and an optional note.
 */
package com.landabex.backend.dto;

import lombok.Data;

@Data
public class CreateTableOrderDto {
    private String tableNumber;
    private String notes;
}
