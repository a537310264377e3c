/*
 * Holds three mutable RawPoint references named first, second and third.
 */
package app.gltf.loader;

public class BlockSamples {
    public RawPoint first;
    public RawPoint second;
    public RawPoint third;
}
