/*
 * A product category as returned to the client and embedded in ProductDto.
 */
package com.landabex.backend.dto;

import lombok.Data;

@Data
public class CategoryDto {
    private Long id;
    private String name;
    private String description;
}
