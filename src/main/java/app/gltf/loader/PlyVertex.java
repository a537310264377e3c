package app.gltf.loader;

/**
 * One decoded vertex. Colors are raw integers, 0..65535 after clamping, and start at 255 while
 * reading.
 */
class PlyVertex {
    float x, y, z;
    int   red, green, blue;
    // normal
    float nx, ny, nz;
    /**
     * Set only when a normal was read; buildMesh otherwise substitutes +Y.
     */
    boolean hasNormal = false;
}
