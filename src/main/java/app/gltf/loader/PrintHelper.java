/*
 * Moves block data between disk and the world for a print job and its undo. writeChunkFiles sorts
 * converted points into gzip files, one per 16-block cell. loadChunks reads those files in
 * parallel and turns each point's colour into the nearest palette block by Lab distance.
 * placeBlocks then writes the result straight into chunks in Y-slab batches, optionally filling
 * holes first. For undo, createSnapshot captures a region's non-air states, saveSnapshot writes
 * them as palette-indexed files, and restore reads, deletes and replays those files inside a
 * server.execute task after clearing the box. Each world-changing path collects per-chunk section
 * bits and ends with a single sendChunkUpdates call.
 */
package app.gltf.loader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.class_1132;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2666;
import net.minecraft.class_2672;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3227;
import net.minecraft.class_3341;
import net.minecraft.class_3545;

import shop.dream.blockprintr.PrintrMod;

public class PrintHelper {
    static final int LIMIT = 82;
    /**
     * Edge length of one file cell on every axis. Cell indices come from floorDiv, so x = -1 lands
     * in cell -1, x = 15 in cell 0 and x = 16 in cell 1.
     */
    static final int CHUNK_SIZE = 16;
    private static final Random RANDOM = new Random();
    /**
     * Static and shared by every caller. While false, positions with y below bottomY or at or
     * above topY are dropped when writing, loading, restoring, clearing and placing.
     */
    public static boolean ignoreWorldBounds = false;

    /**
     * The six face neighbours. The fill code computes closedAir as 6 minus a count taken over this
     * table, so the table must keep exactly six entries.
     */
    private static final int[][] NEIGHBOR_OFFSETS = {
            {1, 0, 0}, {-1, 0, 0},
            {0, 1, 0}, {0, -1, 0},
            {0, 0, 1}, {0, 0, -1}
    };

    public static boolean useMarkerBlock = true;

    /**
     * Raw ids resolved once at class load. placeBatch and the fill helpers compare plain ints in
     * the blocks array against these values instead of comparing states.
     */
    private static final int AIR_ID = class_2248.method_9507(class_2246.field_10124.method_9564());
    /**
     * Written into air cells by the light-up scan in placeBatch. createSnapshot also skips states
     * whose block is field_31037, so these cells never enter an undo snapshot.
     */
    private static final int PLACEHOLDER_ID = class_2248.method_9507(class_2246.field_31037.method_9564());
    /**
     * Written instead of the chosen fill block when the show-filled-in option is on, so cells
     * added by floodFillInterior stand out.
     */
    private static final int MARKER_ID = class_2248.method_9507(class_2246.field_10002.method_9564());

    /**
     * bottomY is inclusive and topY is exclusive in every range check below, which all use y <
     * bottomY or y >= topY.
     */
    public static int bottomY(class_3218 w) { return w.method_31607(); }
    public static int topY(class_3218 w) { return w.method_31600(); }

    /**
     * Gives the section index counted from the world's bottom, which is the bit set in the
     * per-chunk BitSets. With bottomY -64: y = 5 gives (0) - (-4) = 4, and y = -64 gives -4 - (-4)
     * = 0. The arithmetic shift floors negatives, so -1 >> 4 is -1.
     */
    private static int sectionOffset(int blockY, class_3218 world) {
        return (blockY >> 4) - (bottomY(world) >> 4);
    }

    /**
     * Rounds toward negative infinity, so -1 / 16 gives cell -1 rather than the 0 that plain
     * integer division would give.
     */
    public static int floorDiv(int a, int b) {
        return Math.floorDiv(a, b);
    }

    /**
     * Drains the reader. Each point is transformed by BoxTransform, made absolute by adding
     * anchor, and appended to the file of its cell. One record is 3 ints plus 6 floats, 36 bytes
     * before compression, and loadChunk reads them back in the same order. Every touched cell
     * keeps an open stream until the loop ends, so open files grow with the number of distinct
     * cells.
     */
    public static void writeChunkFiles(class_3218 world, PrintSettings settings, BoxReader reader, Path dir, class_2338 anchor, class_3341 box, class_3341 aabb) throws IOException {
        Files.createDirectories(dir);
        Map<String, DataOutputStream> writers = new HashMap<>();
        try {
            while (reader.hasMoreConvertedPoints()) {
                ChunkPoint record = reader.readNextConvertedPoint();
                // transformPos gives a position relative to the print, using settings and aabb;
                // the anchor is added next.
                var transform = BoxTransform.transformPos(new class_2338(record.x, record.y, record.z), settings, aabb);

                // Add the print anchor position to the transformed coordinates
                int absX = transform.method_10263() + anchor.method_10263();
                int absY = transform.method_10264() + anchor.method_10264();
                int absZ = transform.method_10260() + anchor.method_10260();

                // The record is updated in place, so the coordinates written below are the
                // absolute ones.
                record.x = absX;
                record.y = absY;
                record.z = absZ;

                // Out-of-range points are dropped before any stream is opened, so a cell holding
                // only such points gets no file.
                if (!ignoreWorldBounds) {
                    if (absY < bottomY(world) || absY >= topY(world)) continue;
                }

                int cx = floorDiv(absX, CHUNK_SIZE);
                int cy = floorDiv(absY, CHUNK_SIZE);
                int cz = floorDiv(absZ, CHUNK_SIZE);

                // Same triple as the file name, so one stream serves each file for the whole run.
                String key = cx + "_" + cy + "_" + cz;

                DataOutputStream out = writers.get(key);
                if (out == null) {
                    Path chunkFile = dir.resolve("chunk_" + cx + "_" + cy + "_" + cz + ".bin");
                    // The stream opens in append mode, so a second run adds a new gzip member
                    // after the existing ones. GZIPInputStream reads concatenated members as one
                    // stream, so loadChunk sees every record.
                    out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(chunkFile.toFile(), true)), 8192));
                    writers.put(key, out);
                }

                // write absolute coordinates
                out.writeInt(record.x);
                out.writeInt(record.y);
                out.writeInt(record.z);

                // Colour, then normal. This order must match the six readFloat calls in loadChunk.
                out.writeFloat(record.r);
                out.writeFloat(record.g);
                out.writeFloat(record.b);

                out.writeFloat(record.nx);
                out.writeFloat(record.ny);
                out.writeFloat(record.nz);

            }
        } finally {
            // Runs even when the loop throws. Closing writes the gzip trailer. Close errors are
            // logged per stream so the remaining files still get closed, and any exception from
            // the loop still propagates afterwards.
            for (DataOutputStream o : writers.values()) {
                try {
                    o.flush();
                    o.close();
                } catch (IOException ex) {
                    PrintrMod.LOGGER.error("Error closing output stream", ex);
                }
            }
        }
    }

    /**
     * Submits one task per 16-block cell overlapping region, on a pool sized to the smaller of the
     * cell count and the processor count. Each task clips its cell to region and collects non-air
     * states other than field_31037 as ChunkEntry objects under a class_1923 key in
     * snapshot.cache. Progress moves from 0.25 to 0.45 as tasks finish.
     */
    public static ChunkEntryCache createSnapshot(class_3218 w, class_3341 region, Consumer<class_3545<Double, String>> status) {
        var snapshot = new ChunkEntryCache();
        int minCX = floorDiv(region.method_35415(), CHUNK_SIZE);
        int minCZ = floorDiv(region.method_35416(), CHUNK_SIZE);
        int minSY   = floorDiv(region.method_35417(), CHUNK_SIZE);
        int maxCX = floorDiv(region.method_35418(), CHUNK_SIZE);
        int maxCZ = floorDiv(region.method_35419(), CHUNK_SIZE);
        int maxSY = floorDiv(region.method_35420(), CHUNK_SIZE);
        // Product of the per-axis cell counts. For example, bounds 10..40 span cells 0..2, which
        // counts 3 on that axis.
        int chunks = (maxCX - minCX + 1) * (maxCZ - minCZ + 1) * (maxSY - minSY + 1);
        ExecutorService exec = Executors.newFixedThreadPool(Math.min(chunks, Runtime.getRuntime().availableProcessors()));
        var futures = new ArrayList<Future<?>>();

        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                for (int sy = minSY; sy <= maxSY; sy++) {
                    int finalCx = cx, finalCz = cz, finalSy = sy;

                    futures.add(exec.submit(() -> {
                        // Compute chunk’s region bounds.
                        int wMinX = finalCx * CHUNK_SIZE;
                        // Cell bounds on each axis: cell index times 16, plus 15. For cell 1 that
                        // is 16..31.
                        int wMaxX = wMinX + CHUNK_SIZE - 1;
                        int wMinZ = finalCz * CHUNK_SIZE;
                        int wMaxZ = wMinZ + CHUNK_SIZE - 1;
                        int wMinY = finalSy * CHUNK_SIZE;
                        int wMaxY = wMinY + CHUNK_SIZE - 1;

                        // Compute intersection with region.
                        int isMinX = Math.max(region.method_35415(), wMinX);
                        // Clipping the cell to region. With region 10..40 on an axis, cell 0 gives
                        // 10..15, cell 1 gives 16..31, and cell 2 gives 32..40.
                        int isMaxX = Math.min(region.method_35418(), wMaxX);
                        int isMinZ = Math.max(region.method_35416(), wMinZ);
                        int isMaxZ = Math.min(region.method_35419(), wMaxZ);
                        int isMinY = Math.max(region.method_35417(), wMinY);
                        int isMaxY = Math.min(region.method_35420(), wMaxY);

                        // Returns from the task without touching the cache when clipping leaves
                        // nothing.
                        if (isMinX > isMaxX || isMinZ > isMaxZ || isMinY > isMaxY) return;
                        if (!ignoreWorldBounds) {
                            isMinZ = Math.max(isMinZ, bottomY(w));
                            isMaxZ = Math.min(isMaxZ, topY(w)-1);
                            if (isMinZ > isMaxZ) return;
                        }

                        class_1923 pos = new class_1923(finalCx, finalSy);
                        class_2818 chunk = w.method_8497(pos.field_9181, pos.field_9180);

                        var entries = new ArrayList<ChunkEntry>();
                        class_2338.class_2339 mutable = new class_2338.class_2339();
                        for (int x = isMinX; x <= isMaxX; x++) {
                            for (int z = isMinZ; z <= isMaxZ; z++) {
                                for (int y = isMinY; y <= isMaxY; y++) {
                                    mutable.method_10103(x, z, y);
                                    class_2680 s = chunk.method_8320(mutable);
                                    // Air and the placeholder block are left out, so the snapshot
                                    // holds only blocks to put back.
                                    if (s.method_26215() || s.method_26204() == class_2246.field_31037) continue;
                                    entries.add(new ChunkEntry(mutable.method_10062(), s));
                                }
                            }
                        }

                        if (!entries.isEmpty()) {
                            // Tasks can share a key. merge stores the first list and appends later
                            // lists to it.
                            snapshot.cache.merge(pos, entries, (oldList, newList) -> {
                                oldList.addAll(newList);
                                return oldList;
                            });
                        }
                    }));
                }
            }
        }
        // Waits on the futures in submission order. Only successful tasks advance the bar, so with
        // 10 tasks, 4 done gives 0.25 + 0.4 * 0.2 = 0.33. Failures are printed and skipped, so the
        // bar can stop short of 0.45.
        int total = futures.size();
        int count = 0;
        double start = 0.25;
        double end = 0.45;
        double durr = end - start;

        for (Future<?> f : futures) {
            try {
                f.get();
                count++;
                var perc = start + ((double) count / total) * durr;
                status.accept(new class_3545<>(perc, "Creating Snapshot"));
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        // Called only after every get has returned, so no task is still queued when the pool shuts
        // down.
        exec.shutdown();
        return snapshot;
    }

    /**
     * First empties dir, then writes one file per cache key on a pool. If the snapshot is null or
     * empty, dir is left empty; restore then finds no files and only clears its box. Any IO or
     * task failure is reported to the player through PrintrMod.notify.
     */
    public static void saveSnapshot(ChunkEntryCache snapshot, Path dir) {
        try {
            Files.createDirectories(dir);

            // Clear any leftover chunk files.
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
                // Deletes every entry in dir, not only chunk files. A non-empty subdirectory makes
                // Files.delete throw, which lands in the outer catch and aborts the save.
                for (Path file : files) {
                    Files.delete(file);
                }
            } catch (NoSuchFileException ignored) {}

            if (snapshot == null || snapshot.cache.isEmpty()) return;
            // max(1, ...) keeps the pool size at least one. min keeps it from exceeding the number
            // of files.
            ExecutorService exec = Executors.newFixedThreadPool(Math.max(1, Math.min(snapshot.cache.size(), Runtime.getRuntime().availableProcessors())));
            var futures = new ArrayList<Future<?>>();
            for (var entry : snapshot.cache.entrySet()) {
                class_1923 pos = entry.getKey();
                var entries = entry.getValue();
                futures.add(exec.submit(() -> {
                    // The middle field is always 0. restore lists files by the chunk_*.bin pattern
                    // and readChunkFile regroups entries by their own x and z, so only uniqueness
                    // per key matters here.
                    Path file = dir.resolve("chunk_" + pos.field_9181 + "_" + 0 + "_" + pos.field_9180 + ".bin");
                    try {
                        writeChunkFile(entries, file);
                    } catch (IOException e) {
                        // Wrapped so the failure reaches f.get below as an ExecutionException,
                        // which is then reported to the player.
                        throw new RuntimeException(e);
                    }
                }));
            }
            for (Future<?> f : futures) {
                try {
                    f.get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    // A chunk that is not saved cannot be restored, so the player is told.
                    PrintrMod.notify("Undo snapshot not saved: " + e.getMessage());
                }
            }
            exec.shutdown();
        } catch (IOException e) {
            e.printStackTrace();
            PrintrMod.notify("Undo snapshot not saved: " + e.getMessage());
        }
    }

    /**
     * Sorts the caller's list by y in place. It then writes a name palette followed by one record
     * per entry. Layout: int palette size, that many writeUTF names, int record count, then x, y,
     * z and palette index as four ints each. readChunkFile reads exactly this layout.
     */
    private static void writeChunkFile(List<ChunkEntry> entries, Path file) throws IOException {
        // sort blocks by Y
        entries.sort(Comparator.comparingInt(a -> a.pos.method_10264()));


        // Names get indices in order of first appearance. Entries named a, b, a produce palette
        // [a, b] and indices 0, 1, 0, so repeated names are stored once.
        Map<String,Integer> nameToIndex = new HashMap<>();
        List<String> paletteNames = new ArrayList<>();
        List<int[]> indexedRecords = new ArrayList<>(entries.size());

        for (ChunkEntry e : entries) {
            // Only the name from BlockClassifier.getId is kept. restore rebuilds each state by
            // passing that name to BlockClassifier.parseState.
            String name = BlockClassifier.getId(e.state.method_26204());
            Integer idx = nameToIndex.get(name);
            if (idx == null) {
                idx = paletteNames.size();
                paletteNames.add(name);
                nameToIndex.put(name, idx);
            }
            indexedRecords.add(new int[]{e.pos.method_10263(), e.pos.method_10264(), e.pos.method_10260(), idx});
        }

        // Opened without append, so an existing file at this path is replaced.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file.toFile())), 8192))) {
            out.writeInt(paletteNames.size());
            for (String n : paletteNames) {
                out.writeUTF(n);
            }

            out.writeInt(indexedRecords.size());
            for (int[] rec : indexedRecords) {
                out.writeInt(rec[0]);
                out.writeInt(rec[1]);
                out.writeInt(rec[2]);
                out.writeInt(rec[3]);
            }
        }
    }

    /**
     * Submits one task per 16-block cell of box to a pool of threads workers. newFixedThreadPool
     * rejects counts below one. Each task decodes its cell's file with loadChunk and, if any
     * blocks came back, adds a ChunkData holding the map and the cell's clipped bounds. Progress
     * runs from 0.45 to 0.7, and waiting stops early if job is cancelled.
     */
    public static List<ChunkData> loadChunks(class_3218 w,
                                             Path dir,
                                             class_3341 box,
                                             float scale,
                                             ConvertedSettings mapping,
                                             List<ArtFlagSetting> artFlags,
                                             int threads,
                                             Consumer<class_3545<Double, String>> status,
                                             PrintJob job) {
        // Compute chunk/subchunk bounds covering the box
        int minCX = floorDiv(box.method_35415(), CHUNK_SIZE);
        int minCZ = floorDiv(box.method_35416(), CHUNK_SIZE);
        int minSY   = floorDiv(box.method_35417(), CHUNK_SIZE);
        int maxCX = floorDiv(box.method_35418(), CHUNK_SIZE);
        int maxCZ = floorDiv(box.method_35419(), CHUNK_SIZE);
        int maxSY = floorDiv(box.method_35420(), CHUNK_SIZE);

        // Synchronized because worker tasks add to it concurrently.
        List<ChunkData> result = Collections.synchronizedList(new ArrayList<>());

        ExecutorService exec = Executors.newFixedThreadPool(threads);
        List<Future<?>> futures = new ArrayList<>();
        int total;

        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                for (int sy = minSY; sy <= maxSY; sy++) {
                    int finalCx = cx, finalCz = cz, finalSy = sy;
                    futures.add(exec.submit(() -> {
                        try {
                            Map<class_2338, class_2680> map = loadChunk(w, dir, finalCx, finalCz, finalSy, scale, mapping, artFlags);
                            // Missing or empty files add no ChunkData, so later steps see only
                            // cells with content.
                            if (map.isEmpty()) return;

                            // Compute world AABB for this chunk-subchunk
                            int wMinX = finalCx * CHUNK_SIZE;
                            int wMaxX = wMinX + CHUNK_SIZE - 1;
                            int wMinZ = finalCz * CHUNK_SIZE;
                            int wMaxZ = wMinZ + CHUNK_SIZE - 1;
                            int wMinY = finalSy * CHUNK_SIZE;
                            int wMaxY = wMinY + CHUNK_SIZE - 1;

                            // Compute intersection with region box
                            int isMinX = Math.max(box.method_35415(), wMinX);
                            int isMinZ = Math.max(box.method_35416(), wMinZ);
                            int isMinY = Math.max(box.method_35417(), wMinY);
                            int isMaxX = Math.min(box.method_35418(), wMaxX);
                            int isMaxZ = Math.min(box.method_35419(), wMaxZ);
                            int isMaxY = Math.min(box.method_35420(), wMaxY);

                            // If no intersection, discard map
                            if (isMaxX < isMinX || isMaxZ < isMinZ || isMaxY < isMinY) {
                                map.clear();
                                return;
                            }

                            // Extents of the clipped cell. With box 10..40 on an axis, cell 0
                            // gives 10..15, so the extent is 6.
                            int sx = isMaxX - isMinX + 1;
                            int sz = isMaxZ - isMinZ + 1;
                            int sy2 = isMaxY - isMinY + 1;

                            int expectedVolume = sx * sz * sy2;

                            // The origin and extents are those of the cell clipped to box; the map
                            // keeps every decoded position from the file.
                            ChunkData cd = new ChunkData(finalCx, finalCz, finalSy, map, isMinX, isMinZ, isMinY, sx, sz, sy2, expectedVolume);

                            result.add(cd);
                        } catch (IOException ex) {
                            PrintrMod.LOGGER.error("Error loading chunk_" + finalCx + "_" + finalCz + "_" + finalSy, ex);
                        }
                    }));
                }
            }
        }
        total = futures.size();
        int count = 0;
        double start = 0.45;
        double end = 0.7;
        double duration = end - start;
        if(total != 0) {
            for (Future<?> f : futures) {
                try {
                    // Checked before each wait, so cancelling stops the progress loop. Tasks
                    // already submitted are not cancelled by this break.
                    if(job.isCancelled()) break;
                    f.get();
                    count++;
                    // With 8 tasks, 2 done gives 0.45 + 0.25 * 0.25 = 0.5125.
                    var perc = start + ((double) count / total) * duration;
                    status.accept(new class_3545<>(perc, "Collecting Chunks: " + count + "/" + total));
                } catch (InterruptedException | ExecutionException e) {
                    PrintrMod.LOGGER.error("Error in concurrent chunk load", e);
                }
            }
        } else status.accept(new class_3545<>(end, "Collecting chunks"));

        // shutdown lets queued tasks finish but accepts no new ones.
        exec.shutdown();
        return result;
    }

    /**
     * Reads the 36-byte records until EOFException and maps each position to a palette state. The
     * colour goes through applyColorSettings and scaleToUnit, is converted to Lab, and is matched
     * to the ArtFlagSetting with the smallest deltaE. When several records share a position, put
     * keeps the last one.
     */
    public static Map<class_2338, class_2680> loadChunk(class_3218 w, Path dir, int cx, int cz, int sy, float scale, ConvertedSettings mapping, List<ArtFlagSetting> artFlags) throws IOException {
        Path file = dir.resolve("chunk_" + cx + "_" + cz + "_" + sy + ".bin");
        // Collections.emptyMap is immutable, so callers must not add to the map returned for a
        // missing file.
        if (!Files.exists(file)) return Collections.emptyMap();
        Map<class_2338, class_2680> blocksMap = new HashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file.toFile())), 8192))) {
            while (true) {
                try {
                    // A file that ends mid-record also raises EOFException on a later read, so a
                    // partial last record is dropped without error.
                    int x = in.readInt();
                    int y = in.readInt();
                    int z = in.readInt();
                    // Skip out-of-range Y
                    if (!ignoreWorldBounds) {
                        if (y < bottomY(w) || y >= topY(w)) {
                            // still need to read the remaining fields to advance stream
                            in.readFloat(); in.readFloat(); in.readFloat();
                            in.readFloat(); in.readFloat(); in.readFloat();
                            continue;
                        }
                    }
                    float r = in.readFloat();
                    float g = in.readFloat();
                    float b = in.readFloat();

                    float nx = in.readFloat();
                    float ny = in.readFloat();
                    float nz = in.readFloat();
                    float[] rgb = ColorMath.applyColorSettings(mapping, new float[]{r, g, b}, new float[]{nx, ny, nz}, scale);
                    ColorMath.scaleToUnit(rgb, scale);
                    float[] vector = ColorMath.rgbToLab(rgb[0], rgb[1], rgb[2]);
                    // Strict less-than keeps the first flag on ties. With an empty artFlags list
                    // the name stays minecraft:air.
                    float minDistance = Float.MAX_VALUE;
                    String blockStateName = "minecraft:air";
                    for(var p : artFlags) {
                        float dist = ColorMath.deltaE(vector, p.getVector());
                        if(dist < minDistance) {
                            minDistance = dist;
                            blockStateName = p.getBlockName();
                        }
                    }
                    // The block name is turned into a state per record. Positions are stored in
                    // absolute coordinates.
                    class_2680 s = BlockClassifier.parseState(blockStateName);
                    class_2338 pos = new class_2338(x, y, z);
                    blocksMap.put(pos, s);
                } catch (EOFException eof) {
                    break; // end-of-file
                }
            }
        }

        return blocksMap;
    }

    /**
     * Reads the layout written by writeChunkFile and regroups the entries by (x >> 4, z >> 4). An
     * x of -1 shifts to -1, so negative coordinates land in the right column. An index outside the
     * palette makes names.get throw.
     */
    private static Map<class_1923, List<ChunkEntry>> readChunkFile(Path file) throws IOException {
        Map<class_1923, List<ChunkEntry>> map = new HashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file.toFile())), 8192))) {
            // read name table
            int nNames = in.readInt();
            List<String> names = new ArrayList<>(nNames);
            for (int i = 0; i < nNames; i++) names.add(in.readUTF());
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int x = in.readInt();
                int y = in.readInt();
                int z = in.readInt();
                int idx = in.readInt();
                // Each name is parsed again for every record that uses it.
                class_2680 state = BlockClassifier.parseState(names.get(idx));
                class_2338 pos = new class_2338(x, y, z);
                class_1923 cp = new class_1923(x >> 4, z >> 4);
                map.computeIfAbsent(cp, k -> new ArrayList<>()).add(new ChunkEntry(pos, state));
            }
        }
        return map;
    }


    /**
     * With no box, restore runs no clearing pass and only replays the snapshot entries.
     */
    public static void restore(class_1132 server, class_3218 w, Path dir, Runnable completion) {
        restore(server, w, dir, null, completion);
    }

    /**
     * Reads and deletes every chunk_*.bin in dir in parallel, grouped by class_1923. A
     * server.execute task then clears the box and writes the snapshot states. Deleting each file
     * after reading means a second restore finds nothing to replay. completion runs at the end of
     * that task.
     */
    public static void restore(class_1132 server, class_3218 w, Path dir, class_3341 box, Runnable completion) {
        // With no snapshot directory, the box is cleared instead. completion runs here right after
        // scheduling, without waiting for the clearing task.
        if (!Files.exists(dir)) {
            clearRegion(server, w, box);
            completion.run();
            return;
        }

        // Gather chunk files
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "chunk_*.bin")) {
            for (Path p : ds) files.add(p);
        } catch (IOException e) {
            e.printStackTrace();
            // On a listing error the method returns without scheduling any task and without
            // running completion.
            return;
        }

        // Clamped to at least one, so an empty directory still gets a valid pool size.
        int threads = Math.max(1, Math.min(files.size(), Runtime.getRuntime().availableProcessors()));

        // Read all files in parallel (grouping by chunk position)
        final var grouped = new ConcurrentHashMap<class_1923, List<ChunkEntry>>();
        final Set<class_2338> placed = new HashSet<>(); // positions restored from the snapshot
        ExecutorService exec = Executors.newFixedThreadPool(threads);
        if (!files.isEmpty()) {
            List<Future<?>> futures = new ArrayList<>();
            for (Path f : files) {
                futures.add(exec.submit(() -> {
                    try {
                        // A file is deleted only after it has been read and merged. A file that
                        // fails to read is printed and left on disk.
                        Map<class_1923, List<ChunkEntry>> m = readChunkFile(f);
                        m.forEach((cp, list) -> {
                            // Several files can hold entries for the same column.
                            // ConcurrentHashMap.merge applies each merge atomically, and the lists
                            // are appended together.
                            grouped.merge(cp, list, (oldV, newV) -> {
                                oldV.addAll(newV);
                                return oldV;
                            });
                        });
                        Files.delete(f);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }));
            }
            for (Future<?> fu : futures){
                try {
                    fu.get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
            }
            exec.shutdown();
        }


        // All world writes happen inside this task, after every file has been read.
        server.execute(() -> {
            var chunkBitsets = new HashMap<class_1923, BitSet>();
            if(box != null) {
                // Clearing pass: non-air, in-range positions in box are set to air and their
                // section bits are recorded. It runs before the snapshot loop, so snapshot states
                // overwrite this air.
                for (int x = box.method_35415(); x <= box.method_35418(); x++) {
                    for (int y = box.method_35416(); y <= box.method_35419(); y++) {
                        for (int z = box.method_35417(); z <= box.method_35420(); z++) {
                            class_2338 pos = new class_2338(x, y, z);
                            if (!placed.contains(pos)) {
                                class_2680 current = w.method_8320(pos);
                                if (!current.method_26215()) {
                                    if (ignoreWorldBounds || (pos.method_10264() >= bottomY(w) && pos.method_10264() < topY(w))) {

                                        class_1923 cp2 = new class_1923(x >> 4, z >> 4);
                                        class_2818 wc = w.method_8497(cp2.field_9181, cp2.field_9180);
                                        wc.method_12010(pos, class_2246.field_10124.method_9564(), false);
                                        wc.method_65063();

                                        // Uses the same section numbering as sendChunkUpdates'
                                        // callers elsewhere, counted from bottomY.
                                        int ys = sectionOffset(pos.method_10264(), w);
                                        chunkBitsets.merge(cp2, singleBit(ys), (v1, v2) -> {
                                           v1.or(v2);
                                           return v1;
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }


            for (var ent : grouped.entrySet()) {
                // Entries are sorted by y, so each column is written from bottom to top.
                ent.getValue().sort(Comparator.comparingInt(a -> a.pos.method_10264()));
                class_1923 cp = ent.getKey();
                class_2818 wc = w.method_8497(cp.field_9181, cp.field_9180);
                // Collects the sections changed in this column; it is OR-merged below with the
                // bits from the clearing pass.
                BitSet changedSections = new BitSet();
                for (var be : ent.getValue()) {
                    placed.add(be.pos);
                    if (ignoreWorldBounds || (be.pos.method_10264() >= bottomY(w) && be.pos.method_10264() < topY(w))) {
                        class_2680 prev = wc.method_8320(be.pos);
                        // Only states that differ from the chunk's current state are written and
                        // marked, so unchanged sections stay out of the update.
                        if (!prev.equals(be.state)) {
                            // write via chunk directly
                            wc.method_12010(be.pos, be.state, false);
                            int ys = sectionOffset(be.pos.method_10264(), w);
                            changedSections.set(ys);
                        }
                    }
                }
                wc.method_65063();

                // Collect changed sections for this chunk
                chunkBitsets.merge(cp, changedSections, (v1, v2) -> {
                    v1.or(v2);
                    return v1;
                });
            }
            // One update call covers both the cleared and the restored sections.
            sendChunkUpdates(w, chunkBitsets);
            completion.run();
        });

    }

    /**
     * Schedules a task on server that sets every non-air, in-range position in box to air. It
     * records the touched sections per chunk and sends one update at the end. With a null box the
     * task has nothing to clear, and sendChunkUpdates returns at once on the empty map.
     */
    public static void clearRegion(class_1132 server, class_3218 w, class_3341 box) {
        final var chunkBitsets = new HashMap<class_1923, BitSet>();
        server.execute(() -> {
            if(box != null) {
                for (int x = box.method_35415(); x <= box.method_35418(); x++) {
                    for (int y = box.method_35416(); y <= box.method_35419(); y++) {
                        for (int z = box.method_35417(); z <= box.method_35420(); z++) {
                            class_2338 pos = new class_2338(x, y, z);
                            if (!ignoreWorldBounds) {
                                if (pos.method_10264() < bottomY(w) || pos.method_10264() >= topY(w)) continue;
                            }
                            class_2680 current = w.method_8320(pos);
                            if (!current.method_26215()) {
                                class_1923 cp2 = new class_1923(x >> 4, z >> 4);
                                class_2818 wc = w.method_8497(cp2.field_9181, cp2.field_9180);
                                // Written through the chunk's method_12010 with false, the same
                                // path placeBatch and restore use.
                                wc.method_12010(pos, class_2246.field_10124.method_9564(), false);
                                wc.method_65063();

                                int ys = sectionOffset(pos.method_10264(), w);
                                chunkBitsets.merge(cp2, singleBit(ys), (v1, v2) -> {
                                    v1.or(v2);
                                    return v1;
                                });
                            }
                        }
                    }
                }
            }
            sendChunkUpdates(w, chunkBitsets);
        });
    }

    /**
     * Returns the six face neighbours of p in NEIGHBOR_OFFSETS order as new positions.
     */
    private static List<class_2338> neighbors(class_2338 p) {
        List<class_2338> out = new ArrayList<>();
        for (int[] d : NEIGHBOR_OFFSETS) {
            out.add(new class_2338(p.method_10263() + d[0], p.method_10264() + d[1], p.method_10260() + d[2]));
        }
        return out;
    }

    /**
     * For each chunk key, builds a class_2672 from the chunk's current state and hands it to every
     * player in w. When PrintrMod.needsForgetChunkPacket() is true, a class_2666 for the same
     * position is sent to each player just before it. An empty map sends nothing.
     */
    public static void sendChunkUpdates(class_3218 w, Map<class_1923, BitSet> chunks) {
        if(chunks.isEmpty()) return;
        class_3227 cm = w.method_14178().method_17293();
        // Player list is read once and reused for every chunk.
        List<class_3222> players = w.method_18456();
        for (var ent : chunks.entrySet()) {
            var cp = ent.getKey();
            BitSet bs = null;
            if(!useMarkerBlock)  bs = null;
            class_2818 wc = w.method_8497(cp.field_9181, cp.field_9180);

            class_2666 up = new class_2666(cp);
            class_2672 p = new class_2672(wc, cm, bs, null);
            // send to every player in the world
            for (class_3222 player : players) {
                if(PrintrMod.needsForgetChunkPacket())
                    player.field_13987.method_14364(up);
                player.field_13987.method_14364(p);
            }
        }
    }

    /**
     * Shrinks box to the bounds of all non-air blocks across chunks, grown by one cell on each
     * side and clamped to box. With box x 0..100 and blocks at 10..20 the result is 9..21, while a
     * block at 0 stays at 0. The one-cell margin keeps a ring of air around the blocks inside the
     * array, so the fill and light-up scans can check neighbours at the edges.
     */
    private static class_3341 expandBounds(class_3341 box, List<ChunkData> chunks) {
        // Minimums start at the box maximums and maximums at the box minimums, so the first
        // non-air block found replaces all six.
        int newMinX = box.method_35418(), newMinY = box.method_35419(), newMinZ = box.method_35420();
        int newMaxX = box.method_35415(), newMaxY = box.method_35416(), newMaxZ = box.method_35417();
        boolean found = false;

        for (var chunk : chunks) {
            for (Map.Entry<class_2338, class_2680> e : chunk.blocks.entrySet()) {
                if (!isAir(class_2248.method_9507(e.getValue()))) {
                    found = true;
                    int x = e.getKey().method_10263(), y = e.getKey().method_10264(), z = e.getKey().method_10260();
                    if (x < newMinX) newMinX = x;
                    if (y < newMinY) newMinY = y;
                    if (z < newMinZ) newMinZ = z;
                    if (x > newMaxX) newMaxX = x;
                    if (y > newMaxY) newMaxY = y;
                    if (z > newMaxZ) newMaxZ = z;
                }
            }
        }

        // With no non-air block, the original box is returned unchanged.
        if (!found) {
            return box;
        }

        newMinX = Math.max(box.method_35415(), newMinX - 1);
        newMinY = Math.max(box.method_35416(), newMinY - 1);
        newMinZ = Math.max(box.method_35417(), newMinZ - 1);

        newMaxX = Math.min(box.method_35418(), newMaxX + 1);
        newMaxY = Math.min(box.method_35419(), newMaxY + 1);
        newMaxZ = Math.min(box.method_35420(), newMaxZ + 1);

        return new class_3341(newMinX, newMinY, newMinZ, newMaxX, newMaxY, newMaxZ);
    }

    /**
     * Counts in-bounds neighbours that are not air. Out-of-bounds neighbours are skipped, so
     * callers computing 6 minus this count treat edge sides as closed. A cell with 4 non-air
     * neighbours gives closedAir 2.
     */
    private static int countOpenNeighbors(int x, int y, int z, int[] blocks,
                                          int minX, int minY, int minZ,
                                          int sizeX, int sizeY, int sizeZ) {
        int open = 0;
        for (int[] o : NEIGHBOR_OFFSETS) {
            int nx = x + o[0], ny = y + o[1], nz = z + o[2];
            if (nx < minX || nx >= minX + sizeX ||
                    ny < minY || ny >= minY + sizeY ||
                    nz < minZ || nz >= minZ + sizeZ) continue;

            if (!isAir(blocks[indexOf(nx, ny, nz, minX, minY, minZ, sizeX, sizeY)])) {
                open++;
            }
        }
        return open;
    }

    /**
     * Tallies the non-air in-bounds neighbour ids and returns the most frequent one, or AIR_ID
     * when there are none. Ties go to whichever id HashMap iteration reaches first, because the
     * comparison is a strict greater-than.
     */
    private static int mostCommonNeighbor(int x, int y, int z, int[] blocks,
                                          int minX, int minY, int minZ,
                                          int sizeX, int sizeY, int sizeZ) {
        HashMap<Integer, Integer> counts = new HashMap<>();
        for (int[] o : NEIGHBOR_OFFSETS) {
            int nx = x + o[0], ny = y + o[1], nz = z + o[2];
            if (nx < minX || nx >= minX + sizeX ||
                    ny < minY || ny >= minY + sizeY ||
                    nz < minZ || nz >= minZ + sizeZ) continue;

            int id = blocks[indexOf(nx, ny, nz, minX, minY, minZ, sizeX, sizeY)];
            if (isAir(id)) continue; // skip air
            counts.put(id, counts.getOrDefault(id, 0) + 1);
        }

        int best = AIR_ID; // default to air if no neighbors
        int bestCount = 0;
        for (var e : counts.entrySet()) {
            if (e.getValue() > bestCount) {
                bestCount = e.getValue();
                best = e.getKey();
            }
        }
        return best;
    }


    /**
     * Same bounds rule as countOpenNeighbors, but returns at the first non-air neighbour found.
     */
    private static boolean hasOpenNeighbor(int x, int y, int z, int[] blocks,
                                           int minX, int minY, int minZ,
                                           int sizeX, int sizeY, int sizeZ) {
        for (int[] o : NEIGHBOR_OFFSETS) {
            int nx = x + o[0], ny = y + o[1], nz = z + o[2];
            if (nx < minX || nx >= minX + sizeX ||
                    ny < minY || ny >= minY + sizeY ||
                    nz < minZ || nz >= minZ + sizeZ) continue;

            if (!isAir(blocks[indexOf(nx, ny, nz, minX, minY, minZ, sizeX, sizeY)])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills air cells that are mostly surrounded by blocks, in place on blocks, and sets the
     * filled indices in sideMap. A seed pass queues each air cell touching a block. Then a
     * breadth-first pass fills any queued cell with at least four non-air neighbours using the
     * most common neighbour id, and queues that cell's air neighbours. Example: a cell with 4 a, 1
     * b and 1 air neighbour gives closedAir 1, so it is filled with a.
     */
    private static int floodFillInterior(int[] blocks,
                                         int minX, int minY, int minZ,
                                         int sizeX, int sizeY, int sizeZ,
                                         Consumer<class_3545<Double, String>> status,
                                         BitSet sideMap, String label, int startTotal, int currentTotal) {
        // fill airs with the most common adjacent block
        final int volume = sizeX * sizeY * sizeZ;
        final double start = 0.77;
        final double end = 0.23;
        int processed = volume;
        int totalProcessed = volume;
        final int statusCap = 5000;
        int nextStatus = 5000;
        Queue<Integer> queue = new ArrayDeque<>(volume / 10);
        BitSet visited = new BitSet(volume);

        final boolean useOptionsMaterialFill = PrintrMod.getOptionsHandler().isAggressivelyFill();
        int[] preSnapshot = null;
        if (useOptionsMaterialFill) {
            // The seed pass reads this copy, so its decisions all use the state before any seed
            // fill and one fill does not cascade within the pass.
            preSnapshot = blocks.clone();
        }

        final boolean showFilledIn = PrintrMod.getOptionsHandler().isShowFilledInBlocks();

        for (int i = 0; i < volume; i++) {
            if (isAir(blocks[i])) {
                int x = localX(i, minX, sizeX);
                int y = localY(i, minY, sizeX, sizeY);
                int z = localZ(i, minZ, sizeX, sizeY);

                if (hasOpenNeighbor(x, y, z, blocks, minX, minY, minZ, sizeX, sizeY, sizeZ)) {
                    queue.offer(i);
                    visited.set(i, true);

                    if (useOptionsMaterialFill && preSnapshot != null) {
                        int openAir = countOpenNeighbors(x, y, z, preSnapshot, minX, minY, minZ, sizeX, sizeY, sizeZ);
                        int closedAir = 6 - openAir;
                        // The aggressive seed rule needs only three non-air neighbours; the queue
                        // pass below needs four.
                        if (closedAir <= 3) {
                            int fillId = mostCommonNeighbor(x, y, z, preSnapshot, minX, minY, minZ, sizeX, sizeY, sizeZ);
                            if (!isAir(fillId)) {
                                blocks[i] = showFilledIn ? MARKER_ID : fillId;
                                sideMap.set(i);
                            }
                        }
                    }
                }
            }
        }

        int queuedTotal = volume;
        int polled = 0;
        while (!queue.isEmpty()) {
            // visited is cleared when a cell is polled, so the cell can be queued again when a
            // later fill next to it gives it more solid neighbours.
            int idx = queue.poll(); visited.clear(idx); polled++;
            // A cell can be queued more than once; copies polled after it was filled are skipped.
            if (!isAir(blocks[idx])) continue;

            int x = localX(idx, minX, sizeX), y = localY(idx, minY, sizeX, sizeY), z = localZ(idx, minZ, sizeX, sizeY);
            int openAir = countOpenNeighbors(x, y, z, blocks, minX, minY, minZ, sizeX, sizeY, sizeZ);
            int closedAir = 6 - openAir;
            if (closedAir <= 2) {
                int fillId = mostCommonNeighbor(x, y, z, blocks, minX, minY, minZ, sizeX, sizeY, sizeZ);
                if (!isAir(fillId)) {
                    blocks[idx] = showFilledIn ? MARKER_ID : fillId;
                    sideMap.set(idx);

                    // Only air neighbours not already waiting are queued. Each fill turns one air
                    // cell solid and cells are queued only after a fill, so the loop ends.
                    for (int[] o : NEIGHBOR_OFFSETS) {
                        int nx = x + o[0], ny = y + o[1], nz = z + o[2];
                        if (nx >= minX && nx < minX + sizeX &&
                                ny >= minY && ny < minY + sizeY &&
                                nz >= minZ && nz < minZ + sizeZ) {
                            int nIdx = indexOf(nx, ny, nz, minX, minY, minZ, sizeX, sizeY);
                            if (isAir(blocks[nIdx]) && !visited.get(nIdx)) {
                                queue.offer(nIdx);
                                visited.set(nIdx, true);
                            }
                        }
                    }
                }
            }
        }

        // The return value does not depend on how many cells were filled; placeBatch adds it to
        // its running total.
        return volume * 2;
    }


    /**
     * x varies fastest, then y, then z: (dx, dy, dz) maps to dx + sx * (dy + sy * dz). With sx 4,
     * sy 3, (1, 2, 1) gives 21. The localX, localY and localZ helpers invert this: 21 % 4 = 1, (21
     * / 4) % 3 = 2, 21 / 12 = 1. No bounds are checked.
     */
    private static int indexOf(int x, int y, int z, int minX, int minY, int minZ, int sx, int sy) {
        return (x - minX) + sx * ((y - minY) + sy * (z - minZ));
    }
    private static int localX(int idx, int minX, int sx) { return (idx % sx) + minX; }
    private static int localY(int idx, int minY, int sx, int sy) { return ((idx / sx) % sy) + minY; }
    private static int localZ(int idx, int minZ, int sx, int sy) { return (idx / (sx * sy)) + minZ; }

    private static boolean isAir(int rawId) {
        return rawId == AIR_ID;
    }

    /**
     * A fresh BitSet for each call. When the key is absent, merge stores this object itself and
     * later merges OR into it, so it must not be shared.
     */
    private static BitSet singleBit(int index) {
        BitSet b = new BitSet();
        b.set(index);
        return b;
    }

    /**
     * Works on the box shrunk by expandBounds. If that volume is at most 500,000 cells, one batch
     * places it. Otherwise it is cut into slabs of whole Y layers. Example: 200 × 60 × 100 is
     * 1,200,000 cells, so each slab takes 500,000 / 20,000 = 25 layers, giving ceil(60 / 25) = 3
     * batches. Section bits from all batches are merged and sent once at the end.
     */
    public static void placeBlocks(PrintJob job, class_3218 w, List<ChunkData> chunks, class_3341 box, AtomicInteger counter, Consumer<class_3545<Double, String>> status, PrintSettings settings) {
        final class_3341 matrixBox = expandBounds(box, chunks);

        final int aanchorX = matrixBox.method_35415(), aanchorY = matrixBox.method_35416(), aanchorZ = matrixBox.method_35417();
        final int asizeX = (int)(matrixBox.method_35418() - aanchorX + 1),
                asizeY = (int)(matrixBox.method_35419() - aanchorY + 1),
                asizeZ = (int)(matrixBox.method_35420() - aanchorZ + 1);
        // Twice the matrix volume, passed to every batch as its startTotal.
        final int atotalBlocks = asizeX * asizeY * asizeZ * 2;
        final int BATCH_LIMIT = 500_000;
        int totalPlaced = 0;
        Map<class_1923, BitSet> allChunkBitsets = new HashMap<>();

        if (asizeX * asizeY * asizeZ <= BATCH_LIMIT) {
            ChunkBits result = placeBatch(job, matrixBox, w, chunks, counter, status, settings,
                    aanchorX, aanchorY, aanchorZ, asizeX, asizeY, asizeZ,
                    "Placing Batch 1/1",
                    atotalBlocks, totalPlaced);

            totalPlaced = result.count;
            allChunkBitsets.putAll(result.chunkBits);
        } else {
            // split the box into horizontal slabs of whole Y layers
            int layersPerBatch = Math.max(1, BATCH_LIMIT / (asizeX * asizeZ));
            // When one layer alone exceeds the limit, layersPerBatch is 1 and each batch is a
            // single layer.
            int totalBatches = (int) Math.ceil(asizeY / (double) layersPerBatch);

            int batchIndex = 1;
            // Checked at the start of each slab, so cancelling stops before the next slab while
            // keeping the slabs already placed.
            for (int startY = matrixBox.method_35416(); startY <= matrixBox.method_35419() && !job.isCancelled(); startY += layersPerBatch) {
                int endY = Math.min(matrixBox.method_35419(), startY + layersPerBatch - 1);
                // Every batch except the first and last is widened by one layer below and above,
                // so the neighbor checks at a slab edge see the real blocks next door. Those
                // overlap layers are only read: each batch places its own slab's layers.
                int startY_ = startY > matrixBox.method_35416() ? startY - 1 : startY;
                int endY_ = endY < matrixBox.method_35419() ? endY + 1 : endY;
                class_3341 batchBox = new class_3341(
                        matrixBox.method_35415(),
                        startY_,
                        matrixBox.method_35417(),
                        matrixBox.method_35418(),
                        endY_,
                        matrixBox.method_35420()
                );

                int batchSizeX = batchBox.method_35418() - batchBox.method_35415() + 1;
                int batchSizeY = batchBox.method_35419() - batchBox.method_35416() + 1;
                int batchSizeZ = batchBox.method_35420() - batchBox.method_35417() + 1;
                String batchLabel = "Placing Batch " + batchIndex + "/" + totalBatches;

                class_3341 slabBox = new class_3341(matrixBox.method_35415(), startY, matrixBox.method_35417(),
                        matrixBox.method_35418(), endY, matrixBox.method_35420());
                // slabBox limits which layers are written. The array origin and sizes come from
                // batchBox, which includes the overlap layers.
                ChunkBits result = placeBatch(job, slabBox, w, chunks, counter, status, settings,
                        batchBox.method_35415(), batchBox.method_35416(), batchBox.method_35417(),
                        batchSizeX, batchSizeY, batchSizeZ,
                        batchLabel,
                        atotalBlocks, totalPlaced);

                // Batch 2 of 3 reports 0.77 + 2 / 3 × 0.23 ≈ 0.92, capped at 1.
                var perc = Math.min(1D, 0.77 + (double) batchIndex / totalBatches * 0.23);
                status.accept(new class_3545<>(perc, batchLabel));
                // Each batch returns the running total it was handed plus what it added, so the
                // total is passed on to the next batch.
                totalPlaced = result.count;

                // Two slabs can touch the same chunk; their section bits are OR-merged.
                for (var entry : result.chunkBits.entrySet()) {
                    allChunkBitsets.merge(entry.getKey(), entry.getValue(), (oldVal, newVal) -> {
                        oldVal.or(newVal);
                        return oldVal;
                    });
                }

                batchIndex++;
            }
        }
        // Called even after cancellation, so sections placed before the cancel still reach
        // players.
        sendChunkUpdates(w, allChunkBitsets);
    }


    /**
     * Builds the int id array for the batch from every ChunkData and optionally runs the hole
     * fill. It then writes each cell of box whose id differs from the world's current state,
     * walking one chunk column at a time. It returns the running total and the changed section
     * bits per chunk; counter rises once for every cell actually written.
     */
    private static ChunkBits placeBatch(
            PrintJob job,
            class_3341 box,
            class_3218 w,
            List<ChunkData> chunks,
            AtomicInteger counter,
            Consumer<class_3545<Double, String>> status,
            PrintSettings settings,
            int anchorX, int anchorY, int anchorZ,
            int sizeX, int sizeY, int sizeZ,
            String currentLabel,
            int startTotal, int currentTotal) {

        // A cancelled job returns immediately with count 0 and no bits.
        if (job.isCancelled()) return new ChunkBits(0, Map.of());

        // Build local blocks array
        final int volume = sizeX * sizeY * sizeZ;
        // int products wrap for very large sizes, so a negative product is turned into an
        // exception before the array is allocated.
        if (volume < 0) throw new RuntimeException("Volume is negative! " + volume + " | sizeX: " + sizeX + " sizeY: " + sizeY + " sizeZ: " + sizeZ);
        int[] blocks = new int[volume];

        // The array covers the batch with its overlap layers; box holds only the layers it places.
        class_3341 area = new class_3341(anchorX, anchorY, anchorZ, anchorX + sizeX - 1, anchorY + sizeY - 1, anchorZ + sizeZ - 1);
        for (var chunk : chunks) {
            for (var e : chunk.blocks.entrySet()) {
                var pos = e.getKey();
                // Blocks outside the array's area are skipped, so the index stays within the
                // array.
                if (!area.method_14662(pos)) continue;
                int x = pos.method_10263(), y = pos.method_10264(), z = pos.method_10260();
                // Cells no map covers keep the array's default value.
                blocks[indexOf(x, y, z, anchorX, anchorY, anchorZ, sizeX, sizeY)] = class_2248.method_9507(e.getValue());
            }
        }
        final BitSet sideMap = new BitSet(volume);
        int newTotal = currentTotal;
        // The fill runs on the whole array, including the overlap layers, so cells at slab edges
        // are judged with their real neighbours.
        if (settings.isFillInHoles()) {
            newTotal += floodFillInterior(blocks, anchorX, anchorY, anchorZ, sizeX, sizeY, sizeZ, status, sideMap, currentLabel + " - ", startTotal, currentTotal);
        }
        currentTotal = newTotal;

        final Map<class_1923, BitSet> chunkBitsets = new HashMap<>();
        int processedCount = 0;

        // Shifting by 4 matches floorDiv by 16, including for negative coordinates.
        int minCX = box.method_35415() >> 4;
        int maxCX = box.method_35418() >> 4;
        int minCZ = box.method_35417() >> 4;
        int maxCZ = box.method_35420() >> 4;

        // Column by column, so each chunk is fetched once with method_8497 and all its writes
        // happen together.
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                class_1923 cp = new class_1923(cx, cz);
                class_2818 sc = w.method_8497(cx, cz);
                // Clips the box to this column. With box x 10..40, column 2 covers 32..47 and is
                // clipped to 32..40.
                final int minChunkXCoord = Math.max(box.method_35415(), cx << 4);
                final int maxChunkXCoord = Math.min(box.method_35418(), (cx << 4) + 15);
                final int minChunkZCoord = Math.max(box.method_35417(), cz << 4);
                final int maxChunkZCoord = Math.min(box.method_35420(), (cz << 4) + 15);

                for (int ly = box.method_35416(); ly <= box.method_35419(); ly++) {
                    // iterate x/z only inside this chunk's part of the box
                    for (int x = minChunkXCoord; x <= maxChunkXCoord; x++) {
                        for (int z = minChunkZCoord; z <= maxChunkZCoord; z++) {
                            int idx = indexOf(x, ly, z, anchorX, anchorY, anchorZ, sizeX, sizeY);
                            int id = blocks[idx];
                            if (isAir(id)) {
                                // With Light Up Area, air next to a solid becomes the
                                // placeholder block. Otherwise air is written only when placeAir
                                // is set.
                                if (settings.isLightUpScan() && hasOpenNeighbor(x, ly, z, blocks, anchorX, anchorY, anchorZ, sizeX, sizeY, sizeZ)) {
                                    // The placeholder replaces air in the array copy used here
                                    // only. The test reads the blocks array, so solids from
                                    // overlap layers count as neighbours.
                                    id = PLACEHOLDER_ID;
                                } else if (!settings.isPlaceAir()) {
                                    processedCount++;
                                    continue;
                                }
                            }

                            // The bounds check comes after the air decision, so out-of-range cells
                            // are skipped whatever their id.
                            if (!ignoreWorldBounds) {
                                if (ly < bottomY(w) || ly >= topY(w)) {
                                    processedCount++;
                                    continue;
                                }
                            }

                            // Compare with existing block state
                            class_2338 p = new class_2338(x, ly, z);

                            // Compares raw ids. Cells already holding the wanted state are neither
                            // written nor counted, and leave no section bit.
                            if (class_2248.method_9507(sc.method_8320(p)) != id) {
                                // direct chunk set
                                sc.method_12010(p, class_2248.method_9531(id), false);
                                // Section index counted from the world's bottom, the same
                                // numbering restore and clearRegion use.
                                chunkBitsets.merge(cp, singleBit(sectionOffset(ly, w)), (v1, v2) -> {
                                    v1.or(v2);
                                    return v1;
                                });
                                counter.incrementAndGet();
                            }
                            processedCount++;
                        }
                    }
                }
            }
        }

        // The whole array volume is added to the running total, including overlap layers and
        // skipped cells.
        currentTotal += volume;
        return new ChunkBits(currentTotal, chunkBitsets);
    }

}
