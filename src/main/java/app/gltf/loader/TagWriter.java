/*
 * Base for writers of NBT-style tags: a subclass gives its type id and payload, and write puts an
 * optional header before that payload.
 */
package app.gltf.loader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class TagWriter {
    /**
     * Defaults to empty, so an unnamed tag writes a zero length and no name bytes.
     */
    private String name = "";
    /**
     * These type ids match the ones StructurePlacer.skipTag dispatches on.
     */
    protected final int TAG_END = 0;
    protected final int TAG_BYTE = 1;
    protected final int TAG_SHORT = 2;
    protected final int TAG_INT = 3;
    protected final int TAG_LONG = 4;
    protected final int TAG_FLOAT = 5;
    protected final int TAG_DOUBLE = 6;
    protected final int TAG_BYTE_ARRAY = 7;
    protected final int TAG_STRING = 8;
    protected final int TAG_LIST = 9;
    protected final int TAG_COMPOUND = 10;
    protected final int TAG_INT_ARRAY = 11;
    protected final int TAG_LONG_ARRAY = 12;

    public TagWriter() {

    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract int tagId();

    /**
     * With typeOnly true the id, length and name are all left out and only the payload is written.
     */
    public void write(DataOutputStream out, boolean typeOnly) throws IOException {
        if(!typeOnly) {
            out.writeByte(tagId());
            // The length prefix must count the encoded bytes, not the characters.
            byte[] nameBytes = this.name.getBytes(StandardCharsets.UTF_8);
            BigEndianWriter.writeShort(out, (short) nameBytes.length);
            if (nameBytes.length > 0) {
                out.write(nameBytes);
            }
        }
        this.writePayload(out);
    }

    protected abstract void writePayload(DataOutputStream out) throws IOException;

}
