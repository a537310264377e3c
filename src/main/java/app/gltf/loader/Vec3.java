package app.gltf.loader;

/**
 * A mutable 3D vector; the transform helpers change its components in place.
 */
public class Vec3 {
    /**
     * A new Vec3 is (0, 0, 0), the fields' default.
     */
    public float x;
    public float y;
    public float z;
}
