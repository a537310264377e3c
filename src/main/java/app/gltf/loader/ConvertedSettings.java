package app.gltf.loader;

/**
 * The colour settings a print is converted with: advanced shading (directional light with an
 * ambient share and a light direction), brightness, black and white, and an optional custom
 * colour (0-255 per channel) that replaces the model's colours.
 */
public class ConvertedSettings {
    private boolean advancedShading;
    private float brightness;
    private boolean blackAndWhite;
    /**
     * ambient and lightDirection are kept whatever advancedShading says, and no range is checked
     * here.
     */
    private float ambient;
    /**
     * The arrays are stored and returned by reference, not copied.
     */
    private float[] lightDirection;
    /**
     * customColorValues is kept even when customColor is false; only the flag says whether it
     * applies.
     */
    private boolean customColor;
    private float[] customColorValues;

    public ConvertedSettings(boolean advancedShading, float brightness, boolean blackAndWhite, float ambient, float[] lightDirection, boolean customColor, float[] customColorValues) {
        this.advancedShading = advancedShading;
        this.brightness = brightness;
        this.blackAndWhite = blackAndWhite;
        this.ambient = ambient;
        this.lightDirection = lightDirection;
        this.customColor = customColor;
        this.customColorValues = customColorValues;
    }

    public boolean isAdvancedShading() {
        return advancedShading;
    }

    public float getBrightness() {
        return brightness;
    }

    public boolean isBlackAndWhite() {
        return blackAndWhite;
    }

    public float getAmbient() {
        return ambient;
    }

    public float[] getLightDirection() {
        return lightDirection;
    }

    public boolean isCustomColor() {
        return customColor;
    }

    public float[] getCustomColor() {
        return customColorValues;
    }
}
