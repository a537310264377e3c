package app.gltf.loader;

/**
 * Mutable colour description for converted output; fields default to "UNKNOWN" or false until the
 * loaders set them.
 */
public class ColorInformation {
    public ColorFormat2 colorFormat = ColorFormat2.UNKNOWN;
    public String rgbScale = "UNKNOWN";
    public boolean grayscale = false;
    /**
     * The loaders shown never set uniformColor, so it stays false even when uniformColorValue
     * holds a colour.
     */
    public boolean uniformColor = false;
    public String uniformColorValue = "UNKNOWN";
    public ColorInformation(ColorFormat2 colorFormat, String rgbScale, boolean grayscale, boolean uniformColor, String uniformColorValue) {
        this.colorFormat = colorFormat;
        this.rgbScale = rgbScale;
        this.grayscale = grayscale;
        this.uniformColor = uniformColor;
        this.uniformColorValue = uniformColorValue;
    }
    @Override
    public String toString() {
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
    public void setColorFormat(ColorFormat2 colorFormat) {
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



}
