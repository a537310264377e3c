package app.gltf.loader;

/**
 * One decoded vertex. Colors are raw integers, 0..65535 after clamping, and start at 255 while
 * reading.
 * Basic vertex structure to hold positions, color, and optional normal.
 */
class PlyVertex {
    float x;
    float y;
    float z;
    /**
     * Color channels range 0..65535 after parsing and default to 255.
     */
    int red;
    int green;
    int blue;
    // Optional normal
    float nx;
    float ny;
    float nz;
    /**
     * Set only when a normal was read; buildMesh otherwise substitutes +Y.
     * Set only when normal components were read; otherwise buildMesh uses the up vector.
     */
    boolean hasNormal = false;
}
