package app.gltf.loader;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Tag with id 3 whose payload is a single int written through BigEndianWriter.
 * Represents an int.
 */
public class IntTag extends NbtTag {
    private final int value;

    public IntTag(String name, int value) {
        setName(name);
        this.value = value;
    }

    @Override
    public int getTypeId() {
        return 3;
    }

    public int getTagId() {
        return 3;
    }

    @Override
    protected void writePayload(DataOutputStream stream) throws IOException {
        // This writes the int in big-endian order, 4 bytes, as NBT expects.
        BigEndianWriter.writeInt(stream, value);
    }
}
