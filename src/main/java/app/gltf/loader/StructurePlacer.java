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

public class StructurePlacer {
    /**
     * Pre-check before placing. The structure file is fully parsed here only to confirm that the
     * palette is non-empty.
     */
    public static boolean canPlaceStructure(String fileName, class_1132 server, class_3218 world) {
        if (server == null) {
            ModContext.LOGGER.info("No server found");
            return false;
        }

        if (ModContext.client.field_1724 == null) {
            ModContext.LOGGER.info("No player found");
            return false;
        }

        if (world == null) {
            ModContext.LOGGER.info("No overworld found");
            return false;
        }

        List<class_2680> palette = readPalette(fileName);
        if (palette == null || palette.isEmpty()) {
            ModContext.LOGGER.error("Palette is empty; cannot place structure.");
            return false;
        }
        return true;
    }

    public static void placeStructure(String fileName, class_1132 server, class_3218 world, class_2338 origin) {
        placeStructure(fileName,server,world,origin,true,false);
    }

    /**
     * Reads the palette synchronously, then streams the blocks on a new thread and hands world
     * writes to the server thread in batches. Root tags may come in any order: size, entities,
     * palette, blocks.
     */
    public static void placeStructure(String fileName, class_1132 server, class_3218 world, class_2338 origin,boolean placeAir, boolean cutAir) {
        List<class_2680> palette = readPalette(fileName);
        if (palette == null || palette.isEmpty()) {
            ModContext.LOGGER.error("Palette is empty; cannot place structure.");
            return;
        }

        // Launch the structure placement on a background thread.
        new Thread(() -> {
            Path stuPath = PathResolver.getModDir().resolve(fileName);
            try (FileInputStream fis = new FileInputStream(stuPath.toFile());
                 BufferedInputStream bis = new BufferedInputStream(fis, 8192);
                 GZIPInputStream gis = new GZIPInputStream(bis);
                 DataInputStream dis = new DataInputStream(new BufferedInputStream(gis, 8192))) {

                // Read and check the root tag (must be TAG_Compound, type 10)
                byte rootType = dis.readByte();
                if (rootType != 10) {
                    throw new IOException("Invalid root tag type: " + rootType);
                }
                // Skip the name of the root tag.
                short rootNameLength = dis.readShort();
                if (rootNameLength > 0) {
                    dis.skipBytes(rootNameLength);
                }

                // Root tags are taken by name, in whatever order the file stores them (a saved
                // structure stores "blocks" before "palette"): each tag's type and key are peeked,
                // then the part for that key reads the tag from its start; other tags are skipped.
                while (true) {
                    dis.mark(3 + 65535);
                    byte peekType = dis.readByte();
                    String peekKey = dis.readUTF();
                    dis.reset();
                    if ("blocks".equals(peekKey)) {
                        break;
                    } else if ("size".equals(peekKey)) {
                        // --- Skip the "size" tag (TAG_List expected) ---
                        byte sizeTagType = dis.readByte();
                        if (sizeTagType != 9) { // TAG_List
                            throw new IOException("Expected TAG_List for 'size', got: " + sizeTagType);
                        }
                        short sizeKeyLength = dis.readShort();
                        // Skips the key without checking it; the tag is assumed to be "size".
                        dis.skipBytes(sizeKeyLength);
                        String sizeKey = new String(new byte[sizeKeyLength], StandardCharsets.UTF_8);
                        // For a "size" list, the list item type should be TAG_Int (3)
                        byte sizeListItemType = dis.readByte();
                        // Skip the list's int values.
                        int sizeListLength = dis.readInt();
                        // Assumes 4-byte int items; the item type byte read above is not checked.
                        dis.skipBytes(4 * sizeListLength);
                    } else if ("entities".equals(peekKey)) {
                        // --- Skip the "entities" tag header ---
                        byte entitiesTagType = dis.readByte();
                        if (entitiesTagType != 9) { // TAG_List
                            throw new IOException("Expected TAG_List for 'entities', got: " + entitiesTagType);
                        }
                        short entitiesKeyLength = dis.readShort();
                        // Skips the key without checking it; the tag is assumed to be "entities".
                        dis.skipBytes(entitiesKeyLength);

                        String paletteKey = "";
                        byte entitiesListItemType = dis.readByte();
                        // Each entity element is skipped as a tag of the list's item type, so the parse
                        // stays aligned whatever the entities list holds.
                        int entitiesListLength = dis.readInt();
                        for (int i = 0; i < entitiesListLength; i++) {
                            skipTag(dis, entitiesListItemType);
                        }
                    } else if ("palette".equals(peekKey)) {
                        // --- Process the "palette" tag ---
                        byte paletteTagType = dis.readByte();
                        if (paletteTagType != 9) { // TAG_List
                            throw new IOException("Expected TAG_List for 'palette', got: " + paletteTagType);
                        }
                        short paletteKeyLength = dis.readShort();
                        dis.skipBytes(paletteKeyLength);

                        byte paletteListItemType = dis.readByte();
                        int paletteListLength = dis.readInt();
                        // The palette was already read by readPalette, so its entries are only skipped
                        // here to reach "blocks".
                        for (int i = 0; i < paletteListLength; i++) {
                            skipCompound(dis);
                        }
                    } else {
                        // Any other root tag, such as "DataVersion", is skipped whole.
                        dis.readByte();
                        dis.readUTF();
                        skipTag(dis, peekType);
                    }
                }

                // --- Process the "blocks" tag ---
                byte blocksTagType = dis.readByte();
                if (blocksTagType != 9) { // TAG_List
                    throw new IOException("Expected TAG_List for 'blocks', got: " + blocksTagType);
                }
                short blocksKeyLength = dis.readShort();
                byte[] blocksKeyBytes = new byte[blocksKeyLength];
                dis.readFully(blocksKeyBytes);
                String blocksKey = new String(blocksKeyBytes, StandardCharsets.UTF_8);
                if (!"blocks".equals(blocksKey)) {
                    throw new IOException("Expected 'blocks' tag, got: " + blocksKey);
                }
                // For a block list, the list item type should be TAG_Compound (10)
                byte blocksListItemType = dis.readByte();
                if (blocksListItemType != 10) {
                    throw new IOException("Expected compound type (10) in blocks list, got: " + blocksListItemType);
                }
                // Count of block compounds that follow; it drives the batching loop.
                int totalBlocks = dis.readInt();

                // Batch size and counters.
                final int batchSize = 5000;
                int processed = 0;
                AtomicInteger placedCount = new AtomicInteger(0);
                while (processed < totalBlocks) {
                    List<BlockEntry> batch = new ArrayList<>();
                    // Read a batch of block entries.
                    for (int i = 0; i < batchSize && processed < totalBlocks; i++, processed++) {
                        BlockEntry entry = readBlockEntry(dis);
                        batch.add(entry);
                    }
                    // Schedule the batch to be placed on the main thread.
                    server.execute(() -> {
                        for (BlockEntry entry : batch) {
                            class_2338 pos = new class_2338(origin.method_10263() + entry.x,
                                    origin.method_10264() + entry.y,
                                    origin.method_10260() + entry.z);
                            // A state index outside the palette falls back to air instead of
                            // throwing.
                            class_2680 state = (entry.state >= 0 && entry.state < palette.size())
                                    ? palette.get(entry.state)
                                    : class_2246.field_10124.method_9564();

                            // With placeAir false, air is skipped, and the block referenced as
                            // field_31037 is skipped wherever the target is not already air. The
                            // cutAir parameter is not read.
                            if (!placeAir) {
                                if (state.method_26204() == class_2246.field_10124) {
                                    continue;
                                }
                                if (state.method_26204() == class_2246.field_31037 && world.method_8320(pos).method_26204() != class_2246.field_10124) {
                                    continue;
                                }
                            }
                            // Flags value 66 is passed straight to the world set call.
                            world.method_8652(pos, state, 66);
                        }
                    });
                    // Sleep briefly between batches.
                    try {
                        // A short yield between batches. An interrupt restores the flag but does
                        // not stop the loop.
                        Thread.sleep(1);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                }
            } catch (IOException e) {
                ModContext.LOGGER.error("Error streaming structure asynchronously: ",e);
            }
        }).start();
    }

    // ---------------------------------------------------------------------
    // Helper methods to skip NBT data
    // ---------------------------------------------------------------------

    /**
     * Skips an NBT compound tag (assumes the tag type byte has already been read).
     */
    public static void skipCompound(DataInput in) throws IOException {
        // Consumes named entries until the TAG_End byte (0).
        while (true) {
            byte tagType = in.readByte();
            if (tagType == 0) {
                break;
            }
            short keyLength = in.readShort();
            in.skipBytes(keyLength);
            skipTag(in, tagType);
        }
    }

    /**
     * Skips a single NBT tag given its type.
     */
    public static void skipTag(DataInput in, int tagType) throws IOException {
        // Dispatches on the NBT type id, int and long arrays (11, 12) included; other ids throw as
        // unknown ids.
        switch (tagType) {
            case 1: // TAG_Byte
                in.readByte();
                break;
            case 2: // TAG_Short
                in.readShort();
                break;
            case 3: // TAG_Int
                in.readInt();
                break;
            case 4: // TAG_Long
                in.readLong();
                break;
            case 5: // TAG_Float
                in.readFloat();
                break;
            case 6: // TAG_Double
                in.readDouble();
                break;
            case 7: // TAG_ByteArray
                int byteArrayLength = in.readInt();
                in.skipBytes(byteArrayLength);
                break;
            case 8: // TAG_String
                // String length is read as a signed short, so lengths above 32767 go negative.
                int stringLength = in.readShort();
                in.skipBytes(stringLength);
                break;
            case 9: // TAG_List
                skipList(in);
                break;
            case 10: // TAG_Compound
                skipCompound(in);
                break;
            case 11: // TAG_Int_Array
                in.skipBytes(4 * in.readInt());
                break;
            case 12: // TAG_Long_Array
                in.skipBytes(8 * in.readInt());
                break;
            default:
                throw new IOException("Unknown tag id: " + tagType);
        }
    }

    /**
     * Skips an NBT list (TAG_List) by reading its child tag type and length.
     */
    public static void skipList(DataInput in) throws IOException {
        byte listType = in.readByte();
        int listLength = in.readInt();
        for (int i = 0; i < listLength; i++) {
            skipTag(in, listType);
        }
    }

    /**
     * Reads the palette from the structure file by scanning the root compound
     * for the "palette" tag (a TAG_List of compounds).
     *
     * For each palette compound, it extracts the "Name" field (a TAG_String).
     * It then uses BlockClassifier.parseState(Name) to get the corresponding class_2680.
     *
     * @param fileName The name of the structure file.
     * @return A list of block states (palette).
     */
    public static List<class_2680> readPalette(String fileName) {
        List<class_2680> palette = new ArrayList<>();
        Path stuPath = PathResolver.getModDir().resolve(fileName);
        try (FileInputStream fis = new FileInputStream(stuPath.toFile());
             BufferedInputStream bis = new BufferedInputStream(fis, 8192);
             GZIPInputStream gis = new GZIPInputStream(bis);
             DataInputStream dis = new DataInputStream(gis)) {

            // Read and check the root tag (must be TAG_Compound, type 10)
            byte rootType = dis.readByte();
            if (rootType != 10) {
                throw new IOException("Invalid root tag type: " + rootType);
            }
            // Skip the name of the root tag.
            short rootNameLength = dis.readShort();
            if (rootNameLength > 0) {
                dis.skipBytes(rootNameLength);
            }
            // Loop through the root compound's tags until we find the "palette" tag
            boolean foundPalette = false;
            while (true) {
                byte tagType = dis.readByte();
                if (tagType == 0) break; // End of root compound
                short keyLength = dis.readShort();
                byte[] keyBytes = new byte[keyLength];
                dis.readFully(keyBytes);
                String key = new String(keyBytes, StandardCharsets.UTF_8);
                // Both the name and the list type must match; a "palette" tag of another type is
                // skipped.
                if (!"palette".equals(key) || tagType != 9) { // 9 = TAG_List
                    // Skip this tag if it's not palette.
                    skipTag(dis, tagType);
                    continue;
                } else
                    foundPalette = true;

                byte listItemType = dis.readByte();
                if (listItemType != 10) { // Each palette entry should be a TAG_Compound (10)
                    throw new IOException("Expected compound type (10) in palette list, got: " + listItemType);
                }

                int entryCount = dis.readInt();

                // For each palette entry, read the compound fields until TAG_End.
                for (int i = 0; i < entryCount; i++) {
                    String nameStr = null;
                    while (true) {
                        byte compTag = dis.readByte();
                        if (compTag == 0) break; // End of palette entry compound
                        short compKeyLength = dis.readShort();
                        byte[] compKeyBytes = new byte[compKeyLength];
                        dis.readFully(compKeyBytes);
                        String compKey = new String(compKeyBytes, StandardCharsets.UTF_8);
                        // We expect the palette entry to have a "Name" string.
                        if ("Name".equals(compKey) && compTag == 8) { // 8 = TAG_String
                            short nameLength = dis.readShort();
                            byte[] nameBytes = new byte[nameLength];
                            dis.readFully(nameBytes);
                            nameStr = new String(nameBytes, StandardCharsets.UTF_8);
                        } else {
                            // Skip any other tags in the palette compound.
                            skipTag(dis, compTag);
                        }
                    }
                    // nameStr stays null if an entry has no "Name" string. That null is passed to
                    // the parser as-is.
                    palette.add(BlockClassifier.parseState(nameStr));
                }
                break; // Done reading palette entries.
            }
            if (!foundPalette) {
                ModContext.LOGGER.warn("Palette tag not found in structure file.");
            }
        } catch (IOException e) {
            ModContext.LOGGER.error("Error reading palette from structure file: ",e);
        }
        return palette;
    }

    /**
     * Reads one block entry from the "blocks" list.
     * The block entry is a compound that should include a "pos" (list of 3 ints) and a "state" (int).
     */
    public static BlockEntry readBlockEntry(DataInput in) throws IOException {
        BlockEntry entry = new BlockEntry();
        while (true) {
            byte tagType = in.readByte();
            if (tagType == 0) break; // End of block entry compound
            short keyLength = in.readShort();
            byte[] keyBytes = new byte[keyLength];
            in.readFully(keyBytes);
            String key = new String(keyBytes, StandardCharsets.UTF_8);
            switch (tagType) {
                case 3: // TAG_Int
                    if ("state".equals(key)) {
                        entry.state = in.readInt();
                    } else {
                        in.readInt();
                    }
                    break;
                case 9: // TAG_List
                    if ("pos".equals(key)) {
                        byte posListType = in.readByte(); // Expect TAG_Int (3) for ints
                        if (posListType != 3) {
                            throw new IOException("Expected TAG_Int in 'pos' list, got: " + posListType);
                        }
                        int posLength = in.readInt();
                        if (posLength != 3) {
                            throw new IOException("Expected 'pos' list length 3, got: " + posLength);
                        }
                        entry.x = in.readInt();
                        entry.y = in.readInt();
                        entry.z = in.readInt();
                    } else {
                        // Skip any other list in the block entry.
                        skipList(in);
                    }
                    break;
                default:
                    // Skip any other tags.
                    skipTag(in, tagType);
            }
        }
        return entry;
    }
}
