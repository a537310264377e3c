/*
 * Holds one print's placement choices as a value: a full-argument constructor, getters, and
 * with-style methods. Each with-style method builds a new instance with one setting changed and
 * passes every other field through by reference. forPlaceAir builds the default set, and matches
 * compares two instances field by field, shading values included.
 */
package app.gltf.loader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import shop.dream.blockprintr.blocks.art.BlockArtFlag;

/**
 * The placement settings of one print, as chosen on the placement screen. Saved with its place
 * as JSON, so every field is plain data.
 */
public class PrintSettings {
    /**
     * Passed through unchanged by every copy method and not compared by matches.
     */
    private List<ArtFlagSetting> artFlagSettings;
    private int size;
    private boolean lightUpScan;
    private boolean swapYandZ;
    private boolean negateY;
    /**
     * Copies share this EnumSet with the original, so a change made through one instance is seen
     * by all of them.
     */
    private EnumSet<BlockArtFlag> flags;
    private ConvertedSettings shading;
    private boolean fillInHoles;
    private boolean placeAir;
    /**
     * Stored as given; no range is enforced here.
     */
    private int rotation;
    private boolean flipX;
    private boolean flipZ;

    public PrintSettings(List<ArtFlagSetting> artFlagSettings, int size, boolean lightUpScan, boolean swapYandZ, boolean negateY,
                         EnumSet<BlockArtFlag> flags, ConvertedSettings shading, boolean fillInHoles, boolean placeAir,
                         int rotation, boolean flipX, boolean flipZ) {
        this.artFlagSettings = artFlagSettings;
        this.size = size;
        this.lightUpScan = lightUpScan;
        this.swapYandZ = swapYandZ;
        this.negateY = negateY;
        this.flags = flags;
        this.shading = shading;
        this.fillInHoles = fillInHoles;
        this.placeAir = placeAir;
        this.rotation = rotation;
        this.flipX = flipX;
        this.flipZ = flipZ;
    }

    /**
     * The placement screen's defaults (default flags, no shading, brightness 1, ambient 0.5, light
     * from above), placing air or not.
     */
    public static PrintSettings forPlaceAir(boolean placeAir) {
        // A new ConvertedSettings and a new empty list are built on each call, so separate calls
        // never share them.
        ConvertedSettings shading = new ConvertedSettings(false, 1.0f, false, 0.5f, new float[]{0.0f, 1.0f, 0.0f}, false, new float[]{255.0f, 255.0f, 255.0f});
        // Starts at the low small-size limit with light-up scan and hole filling on, no rotation
        // and no flips.
        return new PrintSettings(new ArrayList<>(), PrintSizeLimits.SMALL_LIMIT_LOW, true, false, false, BlockArtFlag.getDefaultFlags(), shading, true, placeAir, 0, false, false);
    }

    /**
     * A copy printed at the given size (blocks along the longest side).
     */
    public PrintSettings withMaxBlocks(int maxBlocks) {
        // Only size changes; the list, flags and shading are the same objects as in this instance.
        return new PrintSettings(artFlagSettings, maxBlocks, lightUpScan, swapYandZ, negateY, flags, shading, fillInHoles, placeAir, rotation, flipX, flipZ);
    }

    public PrintSettings withRotation(int rotation) {
        return new PrintSettings(artFlagSettings, size, lightUpScan, swapYandZ, negateY, flags, shading, fillInHoles, placeAir, rotation, flipX, flipZ);
    }

    /**
     * A copy turned upside down, or back.
     */
    public PrintSettings flipped() {
        // Toggles negateY, so calling flipped twice gives back the original orientation.
        return new PrintSettings(artFlagSettings, size, lightUpScan, swapYandZ, !negateY, flags, shading, fillInHoles, placeAir, rotation, flipX, flipZ);
    }

    public int getSize() {
        return size;
    }

    /**
     * The size as a float, the scale a converted section is made at.
     */
    public float getScale() {
        // The int is widened to float, which is exact for sizes up to 2^24.
        return size;
    }

    public boolean isLightUpScan() {
        return lightUpScan;
    }

    public boolean isSwapYandZ() {
        return swapYandZ;
    }

    public boolean isNegateY() {
        return negateY;
    }

    public EnumSet<BlockArtFlag> getFlags() {
        return flags;
    }

    public ConvertedSettings getShading() {
        return shading;
    }

    public boolean isFillInHoles() {
        return fillInHoles;
    }

    public boolean isPlaceAir() {
        return placeAir;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isFlipX() {
        return flipX;
    }

    public boolean isFlipZ() {
        return flipZ;
    }

    /**
     * True when every setting, the colour settings included, is the same.
     */
    public boolean matches(PrintSettings other) {
        // Both sides need non-null flags and shading. artFlagSettings takes no part in the
        // comparison.
        return size == other.size && lightUpScan == other.lightUpScan && swapYandZ == other.swapYandZ
                && negateY == other.negateY && flags.equals(other.flags) && fillInHoles == other.fillInHoles
                && placeAir == other.placeAir && rotation == other.rotation && flipX == other.flipX && flipZ == other.flipZ
                && sameShading(shading, other.shading);
    }

    private static boolean sameShading(ConvertedSettings a, ConvertedSettings b) {
        // Floats compare with ==, so 0.5f and 0.50001f differ. Arrays compare element by element,
        // so two distinct arrays with equal contents match.
        return a.isAdvancedShading() == b.isAdvancedShading() && a.getBrightness() == b.getBrightness()
                && a.isBlackAndWhite() == b.isBlackAndWhite() && a.getAmbient() == b.getAmbient()
                && Arrays.equals(a.getLightDirection(), b.getLightDirection())
                && a.isCustomColor() == b.isCustomColor() && Arrays.equals(a.getCustomColor(), b.getCustomColor());
    }
}
