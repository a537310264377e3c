package app.gltf.loader;

import java.io.DataOutputStream;
import java.io.IOException;

public class StreamWriter {
    /**
     * Writes a 16-bit unsigned short to the given DataOutputStream in big-endian order.
     *
     * @param ds    the DataOutputStream to write to
     * @param value the short value to write (will be treated as unsigned)
     * @throws IOException if an I/O error occurs
     */
    public static void writeShort(DataOutputStream ds, short value) throws IOException {
        // Equivalent to DataOutputStream.writeShort: high byte first. A value of -1 writes 0xFF
        // 0xFF, the unsigned 65535.
        ds.writeByte((value >>> 8) & 0xFF); // High byte
        ds.writeByte(value & 0xFF);         // Low byte
    }

    /**
     * Writes a 32-bit int to the given DataOutputStream in big-endian order.
     *
     * @param ds    the DataOutputStream to write to
     * @param value the int value to write
     * @throws IOException if an I/O error occurs
     */
    public static void writeInt(DataOutputStream ds, int value) throws IOException {
        // Big-endian order, most significant byte first: 0x01020304 writes 01 02 03 04.
        ds.writeByte((value >>> 24) & 0xFF); // Byte 1 (MSB)
        ds.writeByte((value >>> 16) & 0xFF); // Byte 2
        ds.writeByte((value >>> 8) & 0xFF);  // Byte 3
        ds.writeByte(value & 0xFF);          // Byte 4 (LSB)
    }
}
