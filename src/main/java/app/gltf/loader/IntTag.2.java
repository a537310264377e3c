package app.gltf.loader;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents an int.
 */
public class IntTag extends Tag {
    private final int value;

    public IntTag(String name, int value) {
        setName(name);
        this.value = value;
    }

    @Override
    public int getTypeId() {
        return 3;
    }

    @Override
    protected void writePayload(DataOutputStream dos) throws IOException {
        // This writes the int in big-endian order, 4 bytes, as NBT expects.
        NbtIo.writeInt(dos, value);
    }
}
