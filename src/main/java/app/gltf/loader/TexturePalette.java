/*
 * Holds a dominant RGB color, a cluster count and a uniform flag fixed at construction, plus a
 * public clusters array assigned separately.
 */
package app.gltf.loader;

public class TexturePalette {
    private final float[] dominantColor;
    private final int clusterCount;
    private final boolean uniform;
    public float[][] clusters;

    public TexturePalette(float[] dominantColor, int clusterCount, boolean uniform) {
        this.dominantColor = dominantColor;
        this.clusterCount = clusterCount;
        this.uniform = uniform;
    }

    /**
     * Defaults: dominant color from ColorMath.whiteFloat(), one cluster, uniform; clusters stays
     * null until assigned.
     */
    public TexturePalette() {
        this.dominantColor = ColorMath.whiteFloat();
        this.clusterCount = 1;
        this.uniform = true;
    }

    public float[] getDominantColor() { return dominantColor; }
    public int getClusterCount() { return clusterCount; }
    public boolean isUniform() { return uniform; }
    public float[][] getClusters() { return clusters; }
}
