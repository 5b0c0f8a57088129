/*
 * Request body for creating or renaming a product category.
 */
package com.landabex.backend.dto;

import lombok.Data;

@Data
public class CategoryRequest {
    private String name;
    private String description;
}
