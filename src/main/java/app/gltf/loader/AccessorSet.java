/*
 * Holds three public Accessor references for positions, normals and texture coordinates.
 */
package app.gltf.loader;

public class AccessorSet {
    public Accessor positions;
    public Accessor normals;
    public Accessor texCoords;
}
