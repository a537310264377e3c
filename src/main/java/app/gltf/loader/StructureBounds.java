/*
 * Reads only the header of a gzip-compressed NBT structure file in the mod directory to get its
 * size, then places a box of that size around a pivot, centered on it in X and Z with the pivot's
 * Y as the bottom layer. Both methods parse and compute identically and return null after logging
 * any I/O or format error, a missing file included. The root compound's first child must be the
 * "size" list; any other layout is rejected.
 */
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
import shop.dream.blockprintr.PrintrMod;

public class StructureBounds {
    /**
     * Parsing stops right after the three size ints, so the rest of the file is never read.
     */
    public static class_3341 computeBoundingBox(String fileName, class_2338 pivot) {
        Path stuPath = PathResolver.getModDir().resolve(fileName);
        // File bytes are buffered in 8 KB chunks, gunzipped, then read as big-endian primitives,
        // the byte order NBT uses; try-with-resources closes all four streams.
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
            // A zero length means the root has no name and nothing is skipped.
            if (nameLength > 0) {
                dis.skipBytes(nameLength);
            }

            // Now, read the first tag inside the compound, which should be "size"
            byte tagType = dis.readByte();
            if (tagType != 9) { // TAG_List type is 9.
                throw new IOException("Expected TAG_List for 'size', but got tag id: " + tagType);
            }
            short keyLength = dis.readShort();
            // The key length is read as a big-endian short and the key decoded as UTF-8 before
            // comparing with "size".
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

            // Corners are inclusive, so a size of N along an axis spans 0 to N - 1.
            class_3341 rawBox = new class_3341(0,0,0,sizeX-1,sizeY-1,sizeZ-1);

            int rawMinX = rawBox.method_35415();
            int rawMinZ= rawBox.method_35417();
            int rawMaxX= rawBox.method_35418();
            int rawMaxZ= rawBox.method_35420();

            // Integer midpoints of the raw box: for size 5, 3, 4 the box spans 0..4, 0..2, 0..3,
            // giving offsetX = (0 + 4) / 2 = 2 and offsetZ = (0 + 3) / 2 = 1, so an even width
            // rounds down.
            int offsetX = (rawMinX + rawMaxX) / 2;
            int offsetZ = (rawMinZ + rawMaxZ) / 2;

            // The Y component is the raw minimum, which is 0, so only X and Z are shifted and the
            // pivot's Y stays the bottom of the box.
            class_2338 origin = pivot.method_10059(new class_2338(offsetX,rawBox.method_35416(),offsetZ));

            // The final box keeps the file's dimensions exactly, starting at origin and extending
            // size - 1 on each axis.
            class_3341 realBox = new class_3341(origin.method_10263(),origin.method_10264(),origin.method_10260(),origin.method_10263()+sizeX-1,origin.method_10264()+sizeY-1,origin.method_10260()+sizeZ-1);

            return realBox;
        } catch (IOException e) {
            // After logging, control falls to the null return below.
            PrintrMod.LOGGER.error("Error computing bounding box from structure file: ",e);
        }
        return null;
    }

    /**
     * Same parsing and placement as computeBoundingBox with different local names; for the same
     * file and position both return equal boxes, and here the null comes from inside the catch.
     */
    public static class_3341 computeBounds(String filePath, class_2338 pos) {
        Path structurePath = PathResolver.getModDir().resolve(filePath);
        try (FileInputStream fileInputStream = new FileInputStream(structurePath.toFile());
             BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, 8192);
             GZIPInputStream gzipInputStream = new GZIPInputStream(bufferedInputStream);
             DataInputStream dataInputStream = new DataInputStream(gzipInputStream)) {
            byte rootTag = dataInputStream.readByte();
            if (rootTag != 10) {
                throw new IOException("Invalid root tag type: " + rootTag);
            }
            short rootTagNameLength = dataInputStream.readShort();
            if (rootTagNameLength > 0) {
                dataInputStream.skipBytes(rootTagNameLength);
            }
            byte sizeTag = dataInputStream.readByte();
            if (sizeTag != 9) {
                throw new IOException("Expected TAG_List for 'size', but got tag id: " + sizeTag);
            }
            int sizeNameLength = dataInputStream.readShort();
            byte[] sizeNameBytes = new byte[sizeNameLength];
            dataInputStream.readFully(sizeNameBytes);
            String sizeName = new String(sizeNameBytes, StandardCharsets.UTF_8);
            if (!"size".equals(sizeName)) {
                throw new IOException("Expected 'size' tag first, but got: " + sizeName);
            }
            byte listTypeId = dataInputStream.readByte();
            if (listTypeId != 3) {
                throw new IOException("Expected TAG_Int in 'size' list, got: " + listTypeId);
            }
            int listLength = dataInputStream.readInt();
            if (listLength != 3) {
                throw new IOException("Expected 'size' list length 3, got: " + listLength);
            }
            int sizeX = dataInputStream.readInt();
            int sizeY = dataInputStream.readInt();
            int sizeZ = dataInputStream.readInt();

            // Compute Bounding Box using size
            class_3341 rawBoundingBox = new class_3341(0, 0, 0, sizeX - 1, sizeY - 1, sizeZ - 1);
            int xMin = rawBoundingBox.method_35415();
            int zMin = rawBoundingBox.method_35417();
            int xMax = rawBoundingBox.method_35418();
            int zMax = rawBoundingBox.method_35420();
            // Midpoints round down as in the worked example above: size 5, 3, 4 gives midX 2 and
            // midZ 1.
            int midX = (xMin + xMax) / 2;
            int midZ = (zMin + zMax) / 2;
            class_2338 centeredPos = new class_2338(midX, rawBoundingBox.method_35416(), midZ);
            class_2338 finalPos = pos.method_10059(centeredPos);
            int minX = finalPos.method_10263();
            int minY = finalPos.method_10264();
            int minZ = finalPos.method_10260();
            // Maximums are inclusive, so each span is exactly the file's size.
            int maxX = minX + sizeX - 1;
            int maxY = minY + sizeY - 1;
            int maxZ = minZ + sizeZ - 1;
            return new class_3341(minX, minY, minZ, maxX, maxY, maxZ);

        } catch (IOException e) {
            PrintrMod.LOGGER.error("Error computing bounding box from structure file: ", e);
            return null;
        }
    }
}
