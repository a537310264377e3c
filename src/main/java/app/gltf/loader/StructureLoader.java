package app.gltf.loader;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import net.minecraft.class_1132;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

import shop.dream.blockprintr.PrintrMod;

/**
 * Reads Minecraft structure files as gzip-compressed NBT, skipping what it does not need so it
 * never holds the whole tree in memory.
 */
public class StructureLoader {

    /**
     * Checks if placement should proceed.
     */
    public static boolean canPlace(String id, class_1132 server, class_3218 world) {
        if (server == null) {
            PrintrMod.LOGGER.info("No server found");
            return false;
        }
        if (PrintrMod.MC.field_1724 == null) {
            PrintrMod.LOGGER.info("No player found");
            return false;
        }
        if (world == null) {
            PrintrMod.LOGGER.info("No overworld found");
            return false;
        }

        // This parses the whole file only as a check; placeStructure reads it again and does not
        // rely on this call.
        List<class_2680> palette = readPalette(id);
        if (palette == null || palette.isEmpty()) {
            PrintrMod.LOGGER.error("Palette is empty; cannot place structure.");
            return false;
        }
        return true;
    }

    /**
     * Places the structure using default flags.
     */
    public static void placeStructure(String id, class_1132 server, class_3218 world, class_2338 basePosition) {
        placeStructure(id, server, world, basePosition, true, false);
    }

    /**
     * Places the structure using a memory-efficient streaming technique.
     * Instead of loading the entire blocks list into memory, this method
     * reads the NBT file sequentially on a separate thread and hands the
     * blocks in batches to the server thread.
     */
    public static void placeStructure(String id, class_1132 server, class_3218 world, class_2338 basePosition,
                                      boolean includeAir, boolean notifyBlocks) {
        // The palette is read on the calling thread before streaming starts, so block "state"
        // indices can be resolved while the blocks list streams.
        List<class_2680> palette = readPalette(id);
        if (palette == null || palette.isEmpty()) {
            PrintrMod.LOGGER.error("Palette is empty; cannot place structure.");
            return;
        }

        // Run the streaming process on a dedicated thread.
        new Thread(() -> {
            // Build file path (using the same directory scheme as readPalette)
            Path structurePath = PathResolver.getModDir().resolve(id);
            // Every call opens the file again; the stream has to be read from the start because
            // NBT has no index to seek by.
            try (FileInputStream fis = new FileInputStream(structurePath.toFile());
                 BufferedInputStream bis = new BufferedInputStream(fis, 8192);
                 GZIPInputStream gis = new GZIPInputStream(bis);
                 DataInputStream dis = new DataInputStream(new BufferedInputStream(gis, 8192))) {

                // Read root tag.
                byte rootType = dis.readByte();
                if (rootType != 0x0A) {
                    throw new IOException("Invalid root tag type: " + rootType);
                }
                short rootNameLen = dis.readShort();
                // A zero or negative length means there is no root name, so nothing is skipped.
                if (rootNameLen > 0) {
                    dis.skipBytes(rootNameLen);
                }

                // --- Parse the structure header ---

                // Root tags are read by name, in whatever order the file stores them (a saved
                // structure stores "blocks" before "palette"): each tag's type and name are peeked,
                // then the step for that name reads it from its start; other tags are skipped.
                byte tagType;
                short nameLen;
                byte listElemType;
                while (true) {
                    dis.mark(3 + 65535);
                    byte peekType = dis.readByte();
                    String peekName = dis.readUTF();
                    dis.reset();
                    if ("blocks".equals(peekName)) {
                        break;
                    } else if ("size".equals(peekName)) {
                        // 1. Read "size" TAG_List.
                        tagType = dis.readByte();
                        // Only the name was peeked, so the tag is read here from its type byte on,
                        // and it must be the list a structure stores under this name.
                        if (tagType != 9) {
                            throw new IOException("Expected TAG_List for 'size', got: " + tagType);
                        }
                        nameLen = dis.readShort();
                        dis.skipBytes(nameLen); // skip "size" name
                        listElemType = dis.readByte();
                        int elementCount = dis.readInt();
                        // This assumes "size" holds 4-byte ints; for example, three ints take 12 bytes.
                        // The element type read above is not checked.
                        dis.skipBytes(4 * elementCount);
                    } else if ("entities".equals(peekName)) {
                        // 2. Read "entities" TAG_List and skip its entries.
                        tagType = dis.readByte();
                        if (tagType != 9) {
                            throw new IOException("Expected TAG_List for 'entities', got: " + tagType);
                        }
                        nameLen = dis.readShort();
                        dis.skipBytes(nameLen);
                        listElemType = dis.readByte();
                        // Each entity is skipped as a payload of the list's element type, which
                        // leaves the stream at the next root tag.
                        int entityCount = dis.readInt();
                        for (int i = 0; i < entityCount; i++) {
                            skipPayload(dis, listElemType);
                        }
                    } else if ("palette".equals(peekName)) {
                        // 3. Read "palette" TAG_List.
                        tagType = dis.readByte();
                        if (tagType != 9) {
                            throw new IOException("Expected TAG_List for 'palette', got: " + tagType);
                        }
                        nameLen = dis.readShort();
                        dis.skipBytes(nameLen);
                        listElemType = dis.readByte();
                        int paletteCount = dis.readInt();
                        for (int i = 0; i < paletteCount; i++) {
                            // Palette entries were already parsed by readPalette, so here they are only
                            // skipped to reach "blocks". This assumes compound entries, because the
                            // element type is not checked.
                            skipCompound(dis);
                        }
                    } else {
                        // Any other root tag, such as "DataVersion", is skipped whole.
                        dis.readByte();
                        dis.readUTF();
                        skipPayload(dis, peekType);
                    }
                }

                // 4. Read "blocks" TAG_List using streaming.
                tagType = dis.readByte();
                if (tagType != 9) {
                    throw new IOException("Expected TAG_List for 'blocks', got: " + tagType);
                }
                nameLen = dis.readShort();
                byte[] nameBytes = new byte[nameLen];
                dis.readFully(nameBytes);
                String blocksName = new String(nameBytes, StandardCharsets.UTF_8);
                if (!"blocks".equals(blocksName)) {
                    throw new IOException("Expected 'blocks' tag, got: " + blocksName);
                }
                listElemType = dis.readByte();
                if (listElemType != 10) {
                    throw new IOException("Expected compound type (10) in blocks list, got: " + listElemType);
                }
                // Blocks are read one compound at a time. Memory for the list is then bounded by
                // the batch size, not by totalBlocks.
                int totalBlocks = dis.readInt();

                // Batch blocks and place them asynchronously on the server thread.
                int processed = 0;
                // With 12,000 blocks this gives batches of 5000, 5000 and 2000, meaning three
                // server tasks.
                int batchSize = 5000;
                AtomicInteger placed = new AtomicInteger(0);

                while (processed < totalBlocks) {
                    // Each batch gets a new list because the queued task still reads it after this
                    // loop continues.
                    List<StructureBlock> batch = new ArrayList<>();
                    int countInBatch = 0;
                    while (countInBatch < batchSize && processed < totalBlocks) {
                        batch.add(readBlock(dis));
                        processed++;
                        countInBatch++;
                    }
                    // Schedule batch placement on the server thread.
                    server.execute(() -> {
                        for (StructureBlock block : batch) {
                            class_2338 targetPos = new class_2338(
                                    basePosition.method_10263() + block.x,
                                    basePosition.method_10264() + block.y,
                                    basePosition.method_10260() + block.z);

                            // A missing or out-of-range state index, such as a block without a
                            // "state" tag, which stays 0, or one with a negative value, falls back
                            // to air when out of range.
                            class_2680 blockState = (block.stateIndex >= 0 && block.stateIndex < palette.size())
                                    ? palette.get(block.stateIndex)
                                    : class_2246.field_10124.method_9564();

                            // Skip air blocks if includeAir is false.
                            if (!includeAir && blockState.method_26204() == class_2246.field_10124) {
                                continue;
                            }

                            // If includeAir is false, this block type does not replace non-air blocks.
                            if (!includeAir && blockState.method_26204() == class_2246.field_31037) {
                                class_2680 existingState = world.method_8320(targetPos);
                                if (existingState.method_26204() != class_2246.field_10124) {
                                    continue;
                                }
                            }

                            // Set block with flags 66.
                            world.method_8652(targetPos, blockState, 66);
                        }
                    });
                    // Pause briefly between batches.
                    try {
                        // A short yield between batches limits how fast tasks pile up on the
                        // server queue. On interrupt, the flag is restored and reading carries on.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            } catch (IOException e) {
                // A parse failure stops streaming, but batches already queued still get placed, so
                // a structure can end up partly built.
                PrintrMod.LOGGER.error("Error streaming structure asynchronously: ", e);
            }
        }).start();
    }

    /**
     * Helper method to skip an NBT compound (without storing its values in memory).
     */
    public static void skipCompound(DataInput dis) throws IOException {
        // A compound ends at the first TAG_End (0) byte. Each entry before it is a type byte, then
        // a length-prefixed name, then a payload.
        while (true) {
            byte tagType = dis.readByte();
            if (tagType == 0) break;
            short nameLength = dis.readShort();
            dis.skipBytes(nameLength);
            skipPayload(dis, tagType);
        }
    }

    /**
     * Skips the payload for a given NBT tag type.
     */
    public static void skipPayload(DataInput dis, int type) throws IOException {
        // Int and long arrays (ids 11, 12) are skipped by length; unknown ids end up in the default
        // error.
        switch (type) {
            case 1: dis.readByte(); break;       // Byte
            case 2: dis.readShort(); break;        // Short
            case 3: dis.readInt(); break;          // Int
            case 4: dis.readLong(); break;         // Long
            case 5: dis.readFloat(); break;        // Float
            case 6: dis.readDouble(); break;       // Double
            // Byte arrays have an int length prefix, while strings have an unsigned-short length
            // prefix read here as a signed short.
            case 7: dis.skipBytes(dis.readInt()); break; // Byte array
            case 8: dis.skipBytes(dis.readShort()); break; // String
            case 9: skipList(dis); break;          // List
            case 10: skipCompound(dis); break;     // Compound
            case 11: dis.skipBytes(4 * dis.readInt()); break; // Int array
            case 12: dis.skipBytes(8 * dis.readInt()); break; // Long array
            default: throw new IOException("Unknown tag id: " + type);
        }
    }

    /**
     * Helper to skip an NBT list.
     */
    public static void skipList(DataInput dis) throws IOException {
        // An empty list still carries an element type byte, often 0, and the loop body never runs
        // for it.
        byte listElemType = dis.readByte();
        int elementCount = dis.readInt();
        for (int i = 0; i < elementCount; i++) {
            skipPayload(dis, listElemType);
        }
    }

    /**
     * Reads the palette from the NBT file and parses each block state.
     */
    public static List<class_2680> readPalette(String structureID) {
        // On any I/O or format error the list returned so far is used, which may be empty or
        // partly filled. Callers treat an empty list as failure.
        List<class_2680> palette = new ArrayList<>();
        Path structurePath = PathResolver.getModDir().resolve(structureID);
        try (FileInputStream fis = new FileInputStream(structurePath.toFile());
             BufferedInputStream bis = new BufferedInputStream(fis, 8192);
             GZIPInputStream gis = new GZIPInputStream(bis);
             DataInputStream dis = new DataInputStream(gis)) {

            byte rootType = dis.readByte();
            if (rootType != 0x0A) {
                throw new IOException("Invalid root tag type: " + rootType);
            }
            short rootNameLen = dis.readShort();
            if (rootNameLen > 0) {
                dis.skipBytes(rootNameLen);
            }

            boolean paletteFound = false;
            // Unlike placeStructure, this scans root tags by name, so the palette may be in any
            // position.
            while (true) {
                byte tagType = dis.readByte();
                if (tagType == 0) break;
                short nameLen = dis.readShort();
                byte[] nameBytes = new byte[nameLen];
                dis.readFully(nameBytes);
                String tagName = new String(nameBytes, StandardCharsets.UTF_8);

                if ("palette".equals(tagName) && tagType == 9) {
                    paletteFound = true;
                    byte listType = dis.readByte();
                    if (listType != 10) {
                        throw new IOException("Expected compound type (10) in palette list, got: " + listType);
                    }
                    int paletteCount = dis.readInt();
                    for (int i = 0; i < paletteCount; i++) {
                        // A palette entry without a string "Name" passes null to
                        // BlockClassifier.parseState.
                        String blockName = null;
                        // Read compound to get block name.
                        while (true) {
                            byte entryType = dis.readByte();
                            if (entryType == 0) break;
                            short entryNameLen = dis.readShort();
                            byte[] entryNameBytes = new byte[entryNameLen];
                            dis.readFully(entryNameBytes);
                            String entryName = new String(entryNameBytes, StandardCharsets.UTF_8);
                            if ("Name".equals(entryName) && entryType == 8) {
                                short strLen = dis.readShort();
                                byte[] strBytes = new byte[strLen];
                                dis.readFully(strBytes);
                                blockName = new String(strBytes, StandardCharsets.UTF_8);
                            } else {
                                skipPayload(dis, entryType);
                            }
                        }
                        // The palette index equals the entry's list position, which is what a
                        // block's "state" int refers to.
                        palette.add(BlockClassifier.parseState(blockName));
                    }
                    // The scan stops after the palette, so any later root tags are never read.
                    break;
                } else {
                    skipPayload(dis, tagType);
                }
            }
            if (!paletteFound) {
                PrintrMod.LOGGER.warn("Palette tag not found in structure file.");
            }
        } catch (IOException e) {
            PrintrMod.LOGGER.error("Error reading palette from structure file: ", e);
        }
        return palette;
    }

    /**
     * Reads a single block entry from the NBT stream.
     */
    public static StructureBlock readBlock(DataInput dis) throws IOException {
        // Fields that are missing keep their default of 0, so a block with no "pos" lands at the
        // base position.
        StructureBlock block = new StructureBlock();
        while (true) {
            byte tagType = dis.readByte();
            if (tagType == 0) break;
            short nameLen = dis.readShort();
            byte[] nameBytes = new byte[nameLen];
            dis.readFully(nameBytes);
            String tagName = new String(nameBytes, StandardCharsets.UTF_8);
            // Only int "state" and int-list "pos" are read. Other tags, such as block entity
            // "nbt", are skipped.
            switch (tagType) {
                case 3:
                    if ("state".equals(tagName)) {
                        block.stateIndex = dis.readInt();
                    } else {
                        dis.readInt(); // Skip unknown int.
                    }
                    break;
                case 9:
                    if ("pos".equals(tagName)) {
                        byte listType = dis.readByte();
                        if (listType != 3) {
                            throw new IOException("Expected TAG_Int in 'pos' list, got: " + listType);
                        }
                        int count = dis.readInt();
                        if (count != 3) {
                            throw new IOException("Expected 'pos' list length 3, got: " + count);
                        }
                        block.x = dis.readInt();
                        block.y = dis.readInt();
                        block.z = dis.readInt();
                    } else {
                        skipList(dis);
                    }
                    break;
                default:
                    skipPayload(dis, tagType);
                    break;
            }
        }
        return block;
    }
}
