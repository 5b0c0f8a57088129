/*
 * Builds the next free SKU string of the form CATEGORY-BRAND-NNNN, or CATEGORY-NNNN when there is
 * no brand. Codes are taken from the category name and an optional brand hint. The sequence
 * continues from the highest matching barcode, either stored in the product repository or passed
 * in by the caller as already used. Each candidate is then checked against both sources and
 * skipped while it is taken.
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.entity.Category;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.repository.CategoryRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.service.SkuService;

import java.text.Normalizer;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SkuServiceImpl implements SkuService {

    private final ProductRepository productRepository;
    private final CategoryRepository categoryRepository;

    public SkuServiceImpl(ProductRepository productRepository, CategoryRepository categoryRepository) {
        this.productRepository = productRepository;
        this.categoryRepository = categoryRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public String generateSku(Long categoryId, String brandHint, List<String> alreadyUsed) {
        Category category = categoryRepository.findById(categoryId)
                .orElseThrow(() -> new ResourceNotFoundException("Category not found with id: " + categoryId));

        // The category code is the first three letters or digits of the name, in upper case. A
        // name with none of these falls back to the id padded to three digits, so id 7 gives
        // "007".
        String categoryCode = toCode(category.getName(), 3, String.format("%03d", category.getId()));

        String brandCode = null;
        if (brandHint != null && !brandHint.isBlank()) {
            // A blank or missing hint leaves the brand part out. A hint with no letters or digits
            // becomes "GEN".
            brandCode = toCode(brandHint, 4);
        }

        String prefix = brandCode != null
                ? categoryCode + "-" + brandCode + "-"
                : categoryCode + "-";

        String maxBarcode = productRepository.findMaxBarcodeByPrefix(prefix);

        // Also consider barcodes the caller has already used but that are not stored yet.
        if (alreadyUsed != null) {
            // Used codes are compared as strings, and this matches numeric order only while every
            // sequence has the same width. For example, "ELE-0009" is less than "ELE-0010".
            for (String used : alreadyUsed) {
                if (used != null && used.startsWith(prefix)) {
                    if (maxBarcode == null || used.compareTo(maxBarcode) > 0) {
                        maxBarcode = used;
                    }
                }
            }
        }

        int nextSeq = 1;
        if (maxBarcode != null) {
            // The sequence is the text after the last hyphen, so "ELE-SONY-0042" gives 42 and the
            // next value is 43. If that text is not a number, the count of barcodes with the
            // prefix plus one is used instead.
            String seqPart = maxBarcode.substring(maxBarcode.lastIndexOf('-') + 1);
            try {
                nextSeq = Integer.parseInt(seqPart) + 1;
            } catch (NumberFormatException ignored) {
                Long count = productRepository.countByBarcodePrefix(prefix);
                nextSeq = count.intValue() + 1;
            }
        }

        // The loop keeps stepping until the padded candidate is neither stored nor in the caller's
        // list. This covers gaps and codes that the max lookup did not catch.
        while (productRepository.countByBarcodePrefix(prefix + String.format("%04d", nextSeq)) > 0
                || (alreadyUsed != null && alreadyUsed.contains(prefix + String.format("%04d", nextSeq)))) {
            nextSeq++;
        }

        return prefix + String.format("%04d", nextSeq);
    }

    private String toCode(String input, int maxLen) {
        return toCode(input, maxLen, "GEN");
    }

    private String toCode(String input, int maxLen, String fallback) {
        // Strip accents then non-alphanumeric
        String normalized = Normalizer.normalize(input, Normalizer.Form.NFD)
                .replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        String cleaned = normalized.replaceAll("[^A-Za-z0-9]", "");
        if (cleaned.isEmpty()) cleaned = fallback;
        // The code is cut to maxLen characters and then made upper case, so "Sony" with a limit of
        // 4 gives "SONY" and "ab" gives "AB".
        return cleaned.substring(0, Math.min(cleaned.length(), maxLen)).toUpperCase();
    }
}
