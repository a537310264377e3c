/*
 * Named tag holding one string; getTypeId reports 8, and writePayload emits a short length taken
 * from the UTF-8 byte count, then those bytes.
 */
package app.gltf.loader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class StringConstant extends NbtTag {
    private final String value;

    public StringConstant(String key, String value) {
        this.setName(key);
        this.value = value;
    }

    @Override
    public int getTypeId() {
        return 8;
    }

    @Override
    protected void writePayload(DataOutputStream dos) throws IOException {
        // Length prefix counts the encoded bytes that follow
        byte[] bytes = this.value.getBytes(StandardCharsets.UTF_8);
        // The cast keeps only the low 16 bits, so a 40000-byte string is written with length
        // -25536.
        BigEndianWriter.writeShort(dos, (short) bytes.length);
        if (bytes.length > 0) {
            dos.write(bytes);
        }
    }
}
