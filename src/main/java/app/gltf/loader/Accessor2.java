package app.gltf.loader;

/**
 * Accessor data: component type, byte offset, element type, element count,
 * byte stride, buffer view index and the raw bytes.
 */
public class Accessor2 {

    /**
     * Holds one accessor's layout fields and its raw bytes; no methods read or validate them.
     */
    public int componentType;
    public int byteOffset;

    public String type;
    public int count;
    public int byteStride;
    /**
     * Index into the buffer view list.
     */
    public int bufferView;  // the index of the BufferView
    public byte[] data;     // the actual chunk of data for this Accessor
}
