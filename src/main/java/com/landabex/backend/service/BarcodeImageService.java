package com.landabex.backend.service;

public interface BarcodeImageService {

    /**
     * Renders the given content as a PNG image of the given dimensions
     * encoded in Code 128.
     *
     * @param content text to encode
     * @param width   target image width in pixels
     * @param height  target image height in pixels
     * @return raw PNG bytes
     */
    byte[] generateCode128Png(String content, int width, int height);
}
