package app.gltf.loader;

/**
 * One raw record read back from a .printr file: its position, the colour and the normal it was
 * written with.
 */
public class RawPoint {
    public float x;
    public float y;
    public float z;

    // Colour
    public float r;
    public float g;
    public float b;

    // Normal vector
    public float nx;
    public float ny;
    public float nz;

    /**
     * Each call returns a new array, so changing it leaves the point as it is.
     */
    public float[] getColor() { return new float[]{ r, g, b }; }
    public float[] getNormal() { return new float[]{ nx, ny, nz }; }
}
