/*
 * Tag with type id 8 whose payload is a two-byte length prefix, written through BigEndianWriter,
 * followed by the string's UTF-8 bytes.
 */
package app.gltf.loader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class StringTag extends NbtTag {
    private final String value;

    public StringTag(String name, String value) {
        setName(name);
        this.value = value;
    }

    @Override
    public int getTypeId() {
        return 8;
    }

    @Override
    protected void writePayload(DataOutputStream stream) throws IOException {
        // The prefix counts the encoded bytes, which differ from the characters beyond ASCII.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        BigEndianWriter.writeShort(stream, (short) bytes.length);
        // An empty string writes only the zero-length prefix and no bytes after it.
        if (value.length() > 0) {
            stream.write(value.getBytes(StandardCharsets.UTF_8));
        }
    }
}
