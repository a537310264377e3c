package app.gltf.loader;

import shop.dream.blockprintr.files.utils.ColorFormat;

/**
 * Describes how point colors are encoded; every field starts as UNKNOWN or false until set.
 */
public class ColorInformation {
    public ColorFormat colorFormat = ColorFormat.UNKNOWN;
    public String rgbScale = "UNKNOWN";
    public boolean isGrayscale = false;
    /**
     * Converters set the uniformColor text but never this flag, so it stays false unless
     * setUniform is called.
     */
    public boolean isUniformColor = false;
    public String uniformColor = "UNKNOWN";

    public ColorInformation(ColorFormat colorFormat, String rgbScale, boolean isGrayscale, boolean isUniformColor, String uniformColor) {
        this.colorFormat = colorFormat;
        this.rgbScale = rgbScale;
        this.isGrayscale = isGrayscale;
        this.isUniformColor = isUniformColor;
        this.uniformColor = uniformColor;
    }

    @Override
    public String toString() {
        // colorFormat.name() throws if colorFormat was set to null.
        return "ColorInformation{" +
                "colorFormat=" + colorFormat.name() +
                ", rgbScale='" + rgbScale + '\'' +
                ", isGrayscale=" + isGrayscale +
                ", isUniformColor=" + isUniformColor +
                ", uniformColor='" + uniformColor + '\'' +
                '}';
    }

    public String describe() {
        return "Color Format: " + colorFormat.name() +
                ", RGB Scale: " + rgbScale +
                ", Grayscale: " + isGrayscale +
                ", Has Uniform Color: " + isUniformColor +
                ", Uniform Color: " + uniformColor;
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
        isGrayscale = grayscale;
    }

    public void setUniform(boolean uniform) {
        isUniformColor = uniform;
    }

    public void setUniformColor(String uniformColor) {
        this.uniformColor = uniformColor;
    }

    /**
     * One-way setter: there is no matching call to clear the flag other than setGrayscale(false).
     */
    public void markGrayscale() {
        this.isGrayscale = true;
    }

    public boolean isGrayscale() {
        return isGrayscale;
    }

    public boolean isUniform() {
        return this.isUniformColor;
    }
}
