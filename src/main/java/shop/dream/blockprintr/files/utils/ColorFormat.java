package shop.dream.blockprintr.files.utils;

import app.gltf.loader.ClientOnly;

/**
 * Color format of the source file.
 */
@ClientOnly
public enum ColorFormat {
    /**
     * Fallback when the source file's channel layout cannot be determined.
     */
    UNKNOWN,
    RGB,       // 3-channel color format
    RGBA,      // 4-channel color format (RGB + alpha)
    GRAYSCALE  // Single-channel intensity/brightness
}
