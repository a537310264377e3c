package app.gltf.loader;

/**
 * A surface colour (red, green, blue) with its normal: one sample of a grid cell, or the estimate
 * the cell's samples converge to.
 */
public final class SurfaceEstimate {
    /**
     * All fields are final, so an estimate cannot change after it is constructed.
     */
    public final float red;
    public final float green;
    public final float blue;
    public final float normalX;
    public final float normalY;
    public final float normalZ;

    public SurfaceEstimate(float red, float green, float blue, float normalX, float normalY, float normalZ) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.normalX = normalX;
        this.normalY = normalY;
        this.normalZ = normalZ;
    }
}
