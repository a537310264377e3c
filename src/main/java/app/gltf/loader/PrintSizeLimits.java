/*
 * Fixed print settings, plus two getters that pick the small and large print limits from one
 * option: 500 and 5000 when unsafe size limits are allowed, 100 and 1000 when they are not.
 */
package app.gltf.loader;

import shop.dream.blockprintr.PrintrMod;

public class PrintSizeLimits {
    public static final int SMALL_LIMIT_LOW = 100;
    public static final int SMALL_LIMIT_HIGH = 500;
    public static final int LARGE_LIMIT_LOW = 1000;
    public static final int LARGE_LIMIT_HIGH = 5000;

    /**
     * Get the small print limit based on settings.
     */
    public static int getSmallLimit() {
        // The option is read on every call, so the returned limit follows the current setting
        // rather than one fixed at class load.
        return PrintrMod.getOptionsHandler().isAllowUnsafeSizeLimits() ? SMALL_LIMIT_HIGH : SMALL_LIMIT_LOW;
    }

    /**
     * Get the large print limit based on settings.
     */
    public static int getLargeLimit() {
        return PrintrMod.getOptionsHandler().isAllowUnsafeSizeLimits() ? LARGE_LIMIT_HIGH : LARGE_LIMIT_LOW;
    }

    public static final float DEFAULT_SCALE = 1.0f;
    public static final float MAX_SCALE = 2.0f;

    public static final int DEFAULT_BATCH = 200;
    public static final int MIN_BATCH = 100;

    public static final boolean OPTION_ENABLED_A = true;
    public static final boolean OPTION_ENABLED_B = true;
    public static final boolean OPTION_ENABLED_C = true;

    public static final int MAX_PRINT_COUNT = 850;
}
