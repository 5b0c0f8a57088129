/*
 * Tests the Code 128 PNG endpoint by decoding the returned image itself. decodeRow scans one pixel
 * row, turns its black and white runs into module widths, and maps each group of six widths to a
 * symbol index in PATTERNS. The first test rebuilds the text and the check symbol from those
 * indices. The second covers 400 for bad sizes and unencodable text, and 401 without credentials.
 * The third goes over a real HTTP connection on the server port, so the container's error body can
 * be read.
 */
package com.landabex.backend.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;

/** GET /api/barcode/code128: a PNG that scans back to the content, and the input it refuses. */
class BarcodeControllerTest extends IntegrationTestBase {

    @LocalServerPort
    private int port;

    /** Code 128 bar/space widths of the symbols 0..105 (Stop is read separately). */
    private static final String PATTERNS = "212222 222122 222221 121223 121322 131222 122213 122312 132212 221213 "
            + "221312 231212 112232 122132 122231 113222 123122 123221 223211 221132 221231 213212 223112 312131 "
            + "311222 321122 321221 312212 322112 322211 212123 212321 232121 111323 131123 131321 112313 132113 "
            + "132311 211313 231113 231311 112133 112331 132131 113123 113321 133121 313121 211331 231131 213113 "
            + "213311 213131 311123 311321 331121 312113 312311 332111 314111 221411 431111 111224 111422 121124 "
            + "121421 141122 141221 112214 112412 122114 122411 142112 142211 241211 221114 413111 241112 134111 "
            + "111242 121142 121241 114212 124112 124211 411212 421112 421211 212141 214121 412121 111143 111341 "
            + "131141 114113 114311 411113 411311 113141 114131 311141 411131 211412 211214 211232";

    @Test
    void pngScansBackToTheContentWithItsCheckSymbol() throws Exception {
        // The image must come back at exactly the requested 400 by 90 pixels.
        byte[] png = mvc.perform(get("/api/barcode/code128").param("content", "ABC-12345").param("width", "400")
                        .param("height", "90").with(httpBasic("master", "master")))
                .andExpect(status().isOk())
                .andExpect(content().contentType(MediaType.IMAGE_PNG))
                .andReturn().getResponse().getContentAsByteArray();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertThat(image.getWidth()).isEqualTo(400);
        assertThat(image.getHeight()).isEqualTo(90);

        // Row 45 is the vertical middle of the 90-pixel image, where bars are expected to be
        // present.
        List<Integer> symbols = decodeRow(image, 45);
        // The first symbol must be 104, which also starts the check sum with weight 1.
        assertThat(symbols.get(0)).isEqualTo(104);
        StringBuilder text = new StringBuilder();
        long check = 104;
        // Skips the first and the last symbol. Each data value plus 32 gives its character and
        // adds value times its position to the sum; for example, A is read as 33 (33 + 32 = 65)
        // and at position 1 adds 33.
        for (int i = 1; i < symbols.size() - 1; i++) {
            text.append((char) (symbols.get(i) + 32));
            check += (long) symbols.get(i) * i;
        }
        assertThat(text.toString()).isEqualTo("ABC-12345");
        // The last symbol must equal the weighted sum modulo 103.
        assertThat(symbols.get(symbols.size() - 1)).isEqualTo((int) (check % 103));
    }

    @Test
    void refusesBadSizesUnencodableContentAndAnonymousCallers() throws Exception {
        // Width 0 lies outside the size range.
        mvc.perform(get("/api/barcode/code128").param("content", "A").param("width", "0")
                .with(httpBasic("master", "master"))).andExpect(status().isBadRequest());
        // Width 20 is inside the range named in the error text yet still refused, so the endpoint
        // applies a further check beyond that range.
        mvc.perform(get("/api/barcode/code128").param("content", "A").param("width", "20")
                .with(httpBasic("master", "master"))).andExpect(status().isBadRequest());
        // é is outside what the endpoint encodes, so the request is refused.
        mvc.perform(get("/api/barcode/code128").param("content", "caf\u00e9")
                .with(httpBasic("master", "master"))).andExpect(status().isBadRequest());
        mvc.perform(get("/api/barcode/code128").param("content", "A")).andExpect(status().isUnauthorized());
    }

    @Test
    void refusalReachesTheClientWithItsReason() throws Exception {
        // through the servlet container, whose error page carries the reason the controller gives
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + port + "/api/barcode/code128?content=A1&width=0"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("master:master".getBytes()))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertThat(response.statusCode()).isEqualTo(400);
        // The body must carry the controller's reason, not only the status.
        assertThat(response.body()).contains("width and height must be between 1 and 4096 pixels");
    }

    /** Symbols from Start up to the check symbol, read from one pixel row; Stop must close it. */
    private static List<Integer> decodeRow(BufferedImage image, int y) {
        // The outermost black pixels bound the symbols, which drops the white margins on both
        // sides.
        int first = -1;
        int last = -1;
        for (int x = 0; x < image.getWidth(); x++) {
            if (isBlack(image, x, y)) {
                if (first < 0) first = x;
                last = x;
            }
        }
        List<Integer> runs = new ArrayList<>();
        // Run-length encodes the row from the first black pixel, so runs alternate black, white,
        // black.
        for (int x = first; x <= last; ) {
            boolean colour = isBlack(image, x, y);
            int start = x;
            while (x <= last && isBlack(image, x, y) == colour) x++;
            runs.add(x - start);
        }
        // The narrowest run is taken as one module, and each run is divided by it with integer
        // division; at 2 pixels per module, a 6-pixel run gives width 3.
        int module = runs.stream().min(Integer::compare).orElseThrow();
        StringBuilder widths = new StringBuilder();
        for (int r : runs) widths.append(r / module);
        // The last seven widths must form the fixed closing pattern; it has seven widths instead
        // of six, which is why PATTERNS leaves it out.
        assertThat(widths.substring(widths.length() - 7)).isEqualTo("2331112");
        List<String> patterns = List.of(PATTERNS.split(" "));
        List<Integer> symbols = new ArrayList<>();
        // Stepping six widths at a time and stopping before the final seven reads each symbol;
        // indexOf returns -1 for an unknown group, which then fails the later asserts.
        for (int i = 0; i + 7 < widths.length(); i += 6) {
            symbols.add(patterns.indexOf(widths.substring(i, i + 6)));
        }
        return symbols;
    }

    private static boolean isBlack(BufferedImage image, int x, int y) {
        // Only pure black counts, with alpha masked off; any other colour is treated as a space.
        return (image.getRGB(x, y) & 0xFFFFFF) == 0;
    }
}
