package app.gltf.loader;

/**
 * Data holder for a block inside the structure.
 */
public class StructureBlock {
    int x;
    int y;
    int z;
    int stateIndex;
}
