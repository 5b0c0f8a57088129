/*
 * Integration tests for product and packaging pictures. A picture is uploaded with PUT as a JSON
 * data URL, shows up in an index with a version, comes back from the /raw endpoint as the decoded
 * bytes with the data URL's media type, and is removed with DELETE. Product pictures and packaging
 * pictures live under separate paths and do not affect each other. The last test checks refusals
 * for a missing, empty, unsupported, oversized or under-privileged upload, and confirms that none
 * of them stores a picture.
 */
package com.landabex.backend.controller;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.repository.CategoryRepository;
import com.landabex.backend.service.ProductService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.ResultActions;

/** Product and packaging card pictures: stored as data URLs, indexed by version, served as bytes. */
class ProductImageControllerTest extends IntegrationTestBase {

    private static final byte[] PICTURE = "\u0089PNG picture".getBytes(StandardCharsets.ISO_8859_1);
    /**
     * The upload form of PICTURE: a png media type followed by its Base64 text.
     */
    private static final String DATA_URL = "data:image/png;base64," + Base64.getEncoder().encodeToString(PICTURE);

    @Autowired ProductService productService;
    @Autowired CategoryRepository categories;
    @Autowired JdbcTemplate jdbc;

    /** The index lists pictures of live products only, so the pictures go on a real product. */
    private long productId() {
        // Each call creates a new product, so every test works on its own id.
        return new StockTestProducts(productService, categories).product("Pictured", "1", "0");
    }

    /**
     * queryForObject throws unless exactly one row matches, so this relies on product creation
     * having made a single packaging for the product.
     */
    private long packagingId(long productId) {
        return jdbc.queryForObject("SELECT id FROM product_packagings WHERE product_id = ?", Long.class, productId);
    }

    /**
     * A null image sends "{}" to test a missing field; otherwise the value is inserted into the
     * JSON unescaped, which works for data URLs because Base64 text needs no escaping.
     */
    private ResultActions putImage(String url, String image) throws Exception {
        return mvc.perform(put(url).with(httpBasic("master", "master")).contentType(MediaType.APPLICATION_JSON)
                .content(image == null ? "{}" : "{\"image\":\"" + image + "\"}"));
    }

    @Test
    void productPictureIsIndexedServedAsBytesAndDeleted() throws Exception {
        long id = productId();
        putImage("/api/product-images/" + id, DATA_URL)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.productId").value(id))
                .andExpect(jsonPath("$.version").isNumber());

        mvc.perform(get("/api/product-images/index").with(httpBasic("user", "user")))
                .andExpect(jsonPath("$[?(@.productId == " + id + ")]").exists());
        // The Cache-Control must contain "immutable", and the body must be the decoded Base64
        // bytes rather than the data URL text.
        mvc.perform(get("/api/product-images/" + id + "/raw").with(httpBasic("master", "master")))
                .andExpect(status().isOk())
                .andExpect(content().contentType("image/png"))
                .andExpect(header().string("Cache-Control", org.hamcrest.Matchers.containsString("immutable")))
                .andExpect(content().bytes(PICTURE));

        mvc.perform(delete("/api/product-images/" + id).with(httpBasic("master", "master")))
                .andExpect(status().isOk());
        // After deletion the raw endpoint answers 404 instead of returning stale bytes.
        mvc.perform(get("/api/product-images/" + id + "/raw").with(httpBasic("master", "master")))
                .andExpect(status().isNotFound());
    }

    @Test
    void packagingPictureIsKeptApartFromTheProductPicture() throws Exception {
        long productId = productId();
        long id = packagingId(productId);
        // "RIFFWEBP" is plain ASCII, so the default-charset getBytes gives the same bytes on both
        // sides of the comparison.
        String webp = "data:image/webp;base64," + Base64.getEncoder().encodeToString("RIFFWEBP".getBytes());
        putImage("/api/product-images/packaging/" + id, webp)
                .andExpect(status().isOk()).andExpect(jsonPath("$.packagingId").value(id));

        mvc.perform(get("/api/product-images/packaging-index").with(httpBasic("master", "master")))
                .andExpect(jsonPath("$[?(@.packagingId == " + id + ")]").exists());
        mvc.perform(get("/api/product-images/packaging/" + id + "/raw").with(httpBasic("master", "master")))
                .andExpect(content().contentType("image/webp"))
                .andExpect(content().bytes("RIFFWEBP".getBytes()));
        // Uploading a packaging picture must not give the product itself a picture.
        mvc.perform(get("/api/product-images/" + productId + "/raw").with(httpBasic("master", "master")))
                .andExpect(status().isNotFound());

        mvc.perform(delete("/api/product-images/packaging/" + id).with(httpBasic("master", "master")))
                .andExpect(status().isOk());
        mvc.perform(get("/api/product-images/packaging/" + id + "/raw").with(httpBasic("master", "master")))
                .andExpect(status().isNotFound());
    }

    @Test
    void emptyWrongTypeOversizedOrUnauthorisedUploadsAreRefused() throws Exception {
        long id = productId();
        // A missing field, an empty string and a gif data URL are each refused with 400.
        putImage("/api/product-images/" + id, null).andExpect(status().isBadRequest());
        putImage("/api/product-images/" + id, "").andExpect(status().isBadRequest());
        putImage("/api/product-images/" + id, "data:image/gif;base64,R0lGOD").andExpect(status().isBadRequest());
        // 400,000 Base64 characters decode to 300,000 bytes. The product id is used in the
        // packaging path here, and the test still expects 413 rather than an error about the id.
        putImage("/api/product-images/packaging/" + id, "data:image/png;base64,"
                + "A".repeat(400_000)).andExpect(status().isPayloadTooLarge());
        mvc.perform(put("/api/product-images/" + id).with(httpBasic("user", "user"))
                        .contentType(MediaType.APPLICATION_JSON).content("{\"image\":\"" + DATA_URL + "\"}"))
                .andExpect(status().isForbidden());
        // After all the refused uploads the product still has no picture.
        mvc.perform(get("/api/product-images/" + id + "/raw").with(httpBasic("master", "master")))
                .andExpect(status().isNotFound());
    }
}
