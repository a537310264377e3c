package app.gltf.loader;

/**
 * Describes typed data inside a buffer view, with the raw bytes also kept in data.
 */
public class Accessor {
    public int bufferView;
    public int offset;
    public String type;     // "SCALAR","VEC2","VEC3","VEC4","MAT4", etc.
    public int componentType;
    public int count;
    /**
     * Zero or unset means elements are tightly packed.
     */
    public int stride;  // if bufferView has a stride
    public int length;      // byteLength of the bufferView
    public byte[] data;     // raw BIN data
}
