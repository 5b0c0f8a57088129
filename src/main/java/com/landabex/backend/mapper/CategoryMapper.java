/*
 * Static converter that turns a Category entity into the CategoryDto embedded in ProductDto.
 * A null category (an uncategorised product) maps to null.
 */
package com.landabex.backend.mapper;

import com.landabex.backend.dto.CategoryDto;
import com.landabex.backend.entity.Category;

public class CategoryMapper {

    public static CategoryDto toDto(Category category) {
        if (category == null) return null;
        CategoryDto dto = new CategoryDto();
        dto.setId(category.getId());
        dto.setName(category.getName());
        dto.setDescription(category.getDescription());
        return dto;
    }
}
