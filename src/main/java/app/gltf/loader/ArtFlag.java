package app.gltf.loader;

/**
 * A block that may be printed, by its registry id, with the colour palettes of its main, top and
 * bottom textures. Top and bottom are the main palette when the block has no texture of its own
 * there.
 */
public class ArtFlag {
    /**
     * The block's registry id.
     */
    private final String name;
    private final ColorPalette main;
    private final ColorPalette top;
    private final ColorPalette bottom;
    private final boolean hasTopTexture;
    private final boolean hasBottomTexture;

    /**
     * Palettes and flags are stored as given; nothing checks that top or bottom equal main when
     * their flag is false.
     */
    public ArtFlag(String name, ColorPalette main, ColorPalette top, ColorPalette bottom, boolean hasTopTexture, boolean hasBottomTexture) {
        this.name = name;
        this.main = main;
        this.top = top;
        this.bottom = bottom;
        this.hasTopTexture = hasTopTexture;
        this.hasBottomTexture = hasBottomTexture;
    }

    /**
     * The block id, for example "minecraft:red_wool".
     */
    public String getName() {
        return name;
    }

    /**
     * The dominant colour of the main texture, components in 0..1.
     */
    public float[] getRgb() {
        // Only the main palette counts here; top and bottom never change the returned colour.
        return main.getRgb();
    }
}
