package app.gltf.loader;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Tag with id 3 whose payload is a single int written through TagIo.
 */
public class IntTag extends Tag {
    private final int value;

    public IntTag(String name, int value) {
        setName(name);
        this.value = value;
    }

    @Override
    public int getTagId() {
        return 3;
    }

    @Override
    protected void writePayload(DataOutputStream stream) throws IOException {
        TagIo.write(stream, value);
    }
}
