package app.gltf.loader;

import shop.dream.blockprintr.PrintrMod;

/**
 * Defines size and scaling limits.
 */
public class Limits {
    /** Maximum number of blocks for basic version */
    public static final int BASIC_BLOCKS = 100;

    /** Maximum number of blocks for advanced version */
    public static final int ADVANCED_BLOCKS = 500;

    /** Maximum volume (blocks^3) for basic version */
    public static final int BASIC_VOLUME = 1000;

    /** Maximum volume (blocks^3) for advanced version */
    public static final int ADVANCED_VOLUME = 5000;

    /** Default scale multiplier */
    public static final float DEFAULT_SCALE = 1.0f;

    /** Maximum allowed scale multiplier */
    public static final float MAX_SCALE = 2.0f;

    /**
     * Spacing, step and reference width are plain pixel or unit constants with no conversion
     * applied here.
     */
    public static final int SPACING = 200;

    public static final int STEP = 100;

    public static final boolean SHOW_GRID = true;

    public static final boolean SNAP_ENABLED = true;

    public static final boolean SMOOTH_MOVEMENT = true;

    public static final int REFERENCE_WIDTH = 850;

    /**
     * Gets the maximum number of blocks allowed based on user configuration.
     *
     * @return the maximum number of blocks for the current config level
     */
    public static int maxBlocks() {
        // The options handler is read on every call, so switching to advanced takes effect without
        // a restart.
        return PrintrMod.getOptionsHandler().isShowAdvancedDetails()
                ? ADVANCED_BLOCKS
                : BASIC_BLOCKS;
    }

    /**
     * Gets the maximum volume allowed based on user configuration.
     *
     * @return the maximum volume (in cubic blocks) for the current config level
     */
    public static int maxVolume() {
        // The basic volume of 1000 equals a 10x10x10 region; advanced allows 5000.
        return PrintrMod.getOptionsHandler().isShowAdvancedDetails()
                ? ADVANCED_VOLUME
                : BASIC_VOLUME;
    }
}
