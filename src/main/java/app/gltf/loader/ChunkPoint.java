/*
 * Plain mutable record of an integer position with float colour and normal components; each
 * accessor returns a new three-element float array.
 */
package app.gltf.loader;

public class ChunkPoint {
    public int x;
    public int y;
    public int z;

    // Colour
    public float r;
    public float g;
    public float b;

    // Normal vector
    public float nx;
    public float ny;
    public float nz;

    public float[] position() { return new float[]{ x, y, z }; }
    public float[] color()    { return new float[]{ r, g, b }; }
    public float[] normal()   { return new float[]{ nx, ny, nz }; }
}
