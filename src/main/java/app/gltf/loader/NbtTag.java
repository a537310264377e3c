/*
 * Base for tags written in a binary named-tag layout. write emits the subclass's type id byte, the
 * UTF-8 name length as a short, the name bytes, and then the subclass payload. Inside a list, only
 * the payload is written, with no id or name. Subclasses supply the id and the payload.
 */
package app.gltf.loader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class NbtTag {
    private String name = "";
    protected final int typeId0 = 0, typeId1 = 1, typeId2 = 2,  typeId3 = 3;
    protected final int typeId4 = 4, typeId5 = 5, typeId6 = 6,  typeId7 = 7;
    protected final int typeId8 = 8, typeId9 = 9, typeId10 = 10, typeId11 = 11;
    protected final int typeId12 = 12;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract int getTypeId();

    public void write(DataOutputStream out, boolean isList) throws IOException {
        if (!isList) {
            out.writeByte(getTypeId());
            // The length prefix counts encoded bytes, not characters
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            BigEndianWriter.writeShort(out, (short) nameBytes.length);
            // An empty name writes only a zero length prefix with no name bytes.
            if (nameBytes.length > 0) {
                out.write(nameBytes);
            }
        }
        writePayload(out);
    }

    protected abstract void writePayload(DataOutputStream out) throws IOException;
}
