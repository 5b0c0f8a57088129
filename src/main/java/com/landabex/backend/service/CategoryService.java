/*
 * Declares category operations: create and update from a CategoryRequest, fetch by id or by name,
 * list all, and delete by id.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.CategoryDto;
import com.landabex.backend.dto.CategoryRequest;

import java.util.List;

public interface CategoryService {

    CategoryDto createCategory(CategoryRequest request);

    CategoryDto getCategoryById(Long id);

    CategoryDto getCategoryByName(String name);

    List<CategoryDto> getAllCategories();

    CategoryDto updateCategory(Long id, CategoryRequest request);

    void deleteCategory(Long id);
}
