package app.gltf.loader;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes values to a DataOutputStream in big-endian order.
 */
public class BigEndianWriter {
    /**
     * Masks keep only the one byte needed from each shift.
     */
    public static void writeShort(DataOutputStream dos, short value) throws IOException {
        // first high byte, then low byte
        dos.writeByte((value >>> 8) & 0xFF);
        dos.writeByte(value & 0xFF);
    }

    // write an int as big-endian, 4 bytes
    public static void writeInt(DataOutputStream dos, int value) throws IOException {
        // For 0x01020304 this writes 01, 02, 03 and 04, in that order.
        dos.writeByte((value >>> 24) & 0xFF);
        dos.writeByte((value >>> 16) & 0xFF);
        dos.writeByte((value >>> 8) & 0xFF);
        dos.writeByte(value & 0xFF);
    }
}
