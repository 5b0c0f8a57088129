/*
 * Renders text as a Code 128 barcode PNG with java.awt and ImageIO. The text is encoded in code
 * set B (printable ASCII plus DEL): Start B, one symbol per character, the modulo-103 check
 * symbol, Stop, and a quiet zone of at least ten modules on each side. Bars are drawn on whole
 * pixels so scanners see sharp edges; spare width goes to the quiet zones.
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.service.BarcodeImageService;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.springframework.stereotype.Service;

@Service
public class BarcodeImageServiceImpl implements BarcodeImageService {

    /**
     * Bar/space widths (in modules) of the 107 Code 128 symbols, by symbol value. Each of the
     * values 0..105 is bar, space, bar, space, bar, space and spans 11 modules; 106 (Stop) adds a
     * final 2-module bar and spans 13.
     */
    private static final String[] PATTERNS = {
        "212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312", "132212", "221213",
        "221312", "231212", "112232", "122132", "122231", "113222", "123122", "123221", "223211", "221132",
        "221231", "213212", "223112", "312131", "311222", "321122", "321221", "312212", "322112", "322211",
        "212123", "212321", "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
        "231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121", "313121", "211331",
        "231131", "213113", "213311", "213131", "311123", "311321", "331121", "312113", "312311", "332111",
        "314111", "221411", "431111", "111224", "111422", "121124", "121421", "141122", "141221", "112214",
        "112412", "122114", "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
        "111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112", "421211", "212141",
        "214121", "412121", "111143", "111341", "131141", "114113", "114311", "411113", "411311", "113141",
        "114131", "311141", "411131", "211412", "211214", "211232", "2331112"
    };

    private static final int START_B = 104;
    private static final int STOP = 106;
    private static final int CHECK_MODULUS = 103;
    /** Minimum quiet zone on each side, in modules. */
    private static final int QUIET_ZONE_MODULES = 10;

    @Override
    public byte[] generateCode128Png(String content, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width and height must be positive");
        }
        int[] symbols = encodeCodeSetB(content);

        int symbolModules = 0;
        for (int s : symbols) {
            symbolModules += moduleCount(s);
        }
        int totalModules = symbolModules + 2 * QUIET_ZONE_MODULES;
        int moduleWidth = width / totalModules;
        if (moduleWidth < 1) {
            throw new IllegalArgumentException("width " + width + " is too small for this content: at least "
                    + totalModules + " pixels are needed");
        }

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setColor(Color.BLACK);

            // Centre the symbol; the spare pixels widen both quiet zones.
            int x = (width - symbolModules * moduleWidth) / 2;
            for (int s : symbols) {
                String pattern = PATTERNS[s];
                for (int i = 0; i < pattern.length(); i++) {
                    int w = (pattern.charAt(i) - '0') * moduleWidth;
                    if (i % 2 == 0) {
                        g.fillRect(x, 0, w, height);
                    }
                    x += w;
                }
            }
        } finally {
            g.dispose();
        }

        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (!ImageIO.write(image, "png", out)) {
                throw new IllegalStateException("No PNG writer available");
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Symbol values for Start B, the content, the check symbol and Stop. Code set B holds the
     * characters 32..127 as values 0..95; anything else cannot be encoded.
     */
    static int[] encodeCodeSetB(String content) {
        if (content == null || content.isEmpty()) {
            throw new IllegalArgumentException("content must not be empty");
        }
        int n = content.length();
        int[] symbols = new int[n + 3];
        symbols[0] = START_B;
        long checksum = START_B;
        for (int i = 0; i < n; i++) {
            char c = content.charAt(i);
            if (c < 32 || c > 127) {
                throw new IllegalArgumentException("character '" + printable(c) + "' at position " + (i + 1)
                        + " cannot be encoded in Code 128 set B");
            }
            int value = c - 32;
            symbols[i + 1] = value;
            checksum += (long) value * (i + 1);
        }
        symbols[n + 1] = (int) (checksum % CHECK_MODULUS);
        symbols[n + 2] = STOP;
        return symbols;
    }

    private static int moduleCount(int symbol) {
        String pattern = PATTERNS[symbol];
        int modules = 0;
        for (int i = 0; i < pattern.length(); i++) {
            modules += pattern.charAt(i) - '0';
        }
        return modules;
    }

    private static String printable(char c) {
        return (c < 32 || c == 127) ? String.format("\\u%04x", (int) c) : String.valueOf(c);
    }
}
