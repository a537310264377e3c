/*
 * Holds one structure block's x, y, z offset and palette index.
 */
package app.gltf.loader;

public class BlockEntry {
    int x,y,z,state;
}
