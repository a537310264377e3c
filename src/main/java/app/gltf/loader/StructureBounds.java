package app.gltf.loader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import net.minecraft.class_2338;
import net.minecraft.class_3341;

/**
 * Reads only the leading "size" list of a gzip-compressed structure file and builds a world box
 * around a pivot.
 */
public class StructureBounds {
    /**
     * Returns null on any read or format error, after logging it. It requires "size" to be the
     * first tag in the root compound, with exactly three ints.
     */
    public static class_3341 computeBoundingBox(String fileName, class_2338 pivot) {
        Path stuPath = PathResolver.structureDirectory().resolve(fileName);
        try (
                FileInputStream fis = new FileInputStream(stuPath.toFile());
                BufferedInputStream bis = new BufferedInputStream(fis, 8192);
                GZIPInputStream gis = new GZIPInputStream(bis);
                DataInputStream dis = new DataInputStream(gis)
        ) {
            // Read and check the root tag (must be TAG_Compound, type 10)
            byte rootType = dis.readByte();
            if (rootType != 10) {
                throw new IOException("Invalid root tag type: " + rootType);
            }
            // Skip the name of the root tag.
            short nameLength = dis.readShort();
            if (nameLength > 0) {
                dis.skipBytes(nameLength);
            }

            // Now, read the first tag inside the compound, which should be "size"
            byte tagType = dis.readByte();
            if (tagType != 9) { // TAG_List type is 9.
                throw new IOException("Expected TAG_List for 'size', but got tag id: " + tagType);
            }
            short keyLength = dis.readShort();
            byte[] keyBytes = new byte[keyLength];
            dis.readFully(keyBytes);
            String key = new String(keyBytes, StandardCharsets.UTF_8);
            if (!"size".equals(key)) {
                throw new IOException("Expected 'size' tag first, but got: " + key);
            }
            // Check the list item type; for integer vectors it should be TAG_Int (3)
            byte listItemType = dis.readByte();
            if (listItemType != 3) {
                throw new IOException("Expected TAG_Int in 'size' list, got: " + listItemType);
            }
            int listLength = dis.readInt();
            if (listLength != 3) {
                throw new IOException("Expected 'size' list length 3, got: " + listLength);
            }
            // Read size values.
            int sizeX = dis.readInt();
            int sizeY = dis.readInt();
            int sizeZ = dis.readInt();

            // Box coordinates are inclusive, so a size of 5 spans 0..4.
            class_3341 rawBox = new class_3341(0,0,0,sizeX-1,sizeY-1,sizeZ-1);

            int rawMinX = rawBox.method_35415();
            int rawMinZ= rawBox.method_35417();
            int rawMaxX= rawBox.method_35418();
            int rawMaxZ= rawBox.method_35420();

            // Integer midpoint of the footprint. For sizeX = 5 this gives (0+4)/2 = 2; for even
            // sizes it rounds down, for example 4 gives (0+3)/2 = 1.
            int offsetX = (rawMinX + rawMaxX) / 2;
            int offsetZ = (rawMinZ + rawMaxZ) / 2;

            // Shifts the box so the pivot sits at the X/Z centre and at the bottom layer (raw min
            // Y is 0).
            class_2338 origin = pivot.method_10059(new class_2338(offsetX,rawBox.method_35416(),offsetZ));

            // The box keeps the raw size and starts at the shifted origin.
            class_3341 realBox = new class_3341(origin.method_10263(),origin.method_10264(),origin.method_10260(),origin.method_10263()+sizeX-1,origin.method_10264()+sizeY-1,origin.method_10260()+sizeZ-1);

            return realBox;
        } catch (IOException e) {
            ModContext.LOGGER.error("Error computing bounding box from structure file: ",e);
        }
        return null;
    }
}
