package app.gltf.loader;

import shop.dream.blockprintr.files.utils.ColorFormat;

/**
 * Mutable colour description for converted output; fields default to "UNKNOWN" or false until the
 * loaders set them.
 * Describes how point colors are encoded; every field starts as UNKNOWN or false until set.
 */
public class ColorInformation {
    public ColorFormat colorFormat = ColorFormat.UNKNOWN;
    public String rgbScale = "UNKNOWN";
    public boolean grayscale = false;
    /**
     * The loaders shown never set uniformColor, so it stays false even when uniformColorValue
     * holds a colour.
     */
    public boolean uniformColor = false;
    public String uniformColorValue = "UNKNOWN";
    public ColorInformation(ColorFormat colorFormat, String rgbScale, boolean grayscale, boolean uniformColor, String uniformColorValue) {
        this.colorFormat = colorFormat;
        this.rgbScale = rgbScale;
        this.grayscale = grayscale;
        this.uniformColor = uniformColor;
        this.uniformColorValue = uniformColorValue;
    }
    @Override
    public String toString() {
        // colorFormat.name() throws if colorFormat was set to null.
        return "ColorInformation{" +
                "colorFormat=" + colorFormat.name() +
                ", rgbScale='" + rgbScale + '\'' +
                ", isGrayscale=" + grayscale +
                ", isUniformColor=" + uniformColor +
                ", uniformColor='" + uniformColorValue + '\'' +
                '}';
    }
    /**
     * Human-readable form of the same fields that toString prints.
     */
    public String describe() {
        return "Color Format: " + colorFormat.name() +
                ", RGB Scale: " + rgbScale +
                ", Grayscale: " + grayscale +
                ", Has Uniform Color: " + uniformColor +
                ", Uniform Color: " + uniformColorValue;
    }
    public ColorInformation() {
    }
    public void setRgbScale(String rgbScale) {
        this.rgbScale = rgbScale;
    }
    public void setColorFormat(ColorFormat colorFormat) {
        this.colorFormat = colorFormat;
    }
    public void setGrayscale(boolean grayscale) {
        this.grayscale = grayscale;
    }
    public void setUniformColor(boolean uniformColor) {
        this.uniformColor = uniformColor;
    }
    public void setUniformColorValue(String uniformColorValue) {
        this.uniformColorValue = uniformColorValue;
    }
    /**
     * Only ever sets the flag; use setGrayscale(false) to clear it.
     * One-way setter: there is no matching call to clear the flag other than setGrayscale(false).
     */
    public void markGrayscale() {
        this.grayscale = true;
    }
    public boolean isGrayscale() {
        return grayscale;
    }
    public boolean isUniformColor() {
        return uniformColor;
    }

    /**
     * Converters set the uniform colour text but never this flag, so it stays false unless
     * setUniform is called.
     */
    public void setUniform(boolean uniform) {
        uniformColor = uniform;
    }

    public void setUniformColor(String uniformColor) {
        this.uniformColorValue = uniformColor;
    }

    public boolean isUniform() {
        return this.uniformColor;
    }
}
