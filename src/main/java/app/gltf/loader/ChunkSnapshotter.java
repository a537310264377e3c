/*
 * Turns converted point data into per-cell files, records and restores block snapshots, and writes
 * the reconstructed blocks into the level. writeSections streams transformed points into gzip
 * files, one per 16×16×16 cell. loadChunks reads those files in parallel and matches each point's
 * blended colour to its nearest palette entry, giving ChunkData. placeBlocks then copies the
 * ChunkData into flat id arrays, one per Y slab, optionally fills holes, and writes the changed
 * blocks into chunks. createSnapshot and writeSnapshot save the existing non-air blocks in a
 * palette-indexed format, which restoreSnapshot reads back, deletes and reapplies on the server
 * thread; changed sections are collected per chunk and resent by applyBitSets, and the static flag
 * ignoreHeight switches off height filtering in all of these paths.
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
import net.minecraft.class_2561;
import net.minecraft.class_2672;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3227;
import net.minecraft.class_3341;
import net.minecraft.class_3545;
import shop.dream.blockprintr.PrintrMod;

public class ChunkSnapshotter {
  static final int LIMIT = 82;
  /**
   * Edge length of one cell; it sets both the file key of a point (floor division by 16) and the
   * extent of each parallel load or snapshot task.
   */
  static final int CHUNK_SIZE = 16;
  private static final Random random = new Random();
  /**
   * When true, the bottomY/topY checks in writeSections, createSnapshot, loadChunk,
   * restoreSnapshot, clearRegion and placeBatch are all bypassed.
   */
  public static boolean ignoreHeight = false;

  // ── Shared Constants ────────────────────────────────────────────────────
  private static final int[][] NEIGHBOR_OFFSETS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
  public static boolean keepBitSets = true;
  /**
   * Numeric id of the air state; isAir compares against this, so every "solid" test in the fill
   * and neighbour helpers means "id differs from this value".
   */
  private static final int AIR_ID = class_2248.method_9507(class_2246.field_10124.method_9564());
  /**
   * Id written into air cells that touch a solid block when the light-up scan is on;
   * createSnapshot skips blocks of this kind, so placeholders are never recorded in a snapshot.
   */
  private static final int PLACEHOLDER_ID = class_2248.method_9507(class_2246.field_31037.method_9564());
  /**
   * Written in place of the neighbour-derived id when the option to show filled-in blocks is set,
   * so filled cells stand out.
   */
  private static final int FILL_ID = class_2248.method_9507(class_2246.field_10002.method_9564());

  public static int bottomY(class_3218 level) {
    return level.method_31607();
  }

  /**
   * Used as an exclusive upper bound: every height check drops y >= topY but keeps y == bottomY.
   */
  public static int topY(class_3218 level) {
    return level.method_31600();
  }

  /**
   * Section index counted from the world bottom rather than from y 0, used as the bit position in
   * dirty bitsets; with bottomY -64, -64 >> 4 is -4, so block y 10 gives 0 - (-4) = 4 and block y
   * -64 gives 0.
   */
  private static int relativeChunkY(int blockY, class_3218 level) {
    return (blockY >> 4) - (bottomY(level) >> 4);
  }

  /**
   * Floors towards negative infinity so negative coordinates land in the right cell: -5 / 16 gives
   * -1 here, while plain integer division would give 0.
   */
  public static int floorDivide(int dividend, int divisor) {
    return Math.floorDiv(dividend, divisor);
  }

  /**
   * Consumes the reader completely, writing each point as a 36-byte record (three ints, six
   * floats) into the file of its cell; loadChunk later reads records in the same order and size.
   */
  public static void writeSections(
    class_3218 level,
    PrintSettings imageSettings,
    ConvertedSectionReader reader,
    Path outputDir,
    class_2338 origin,
    class_3341 overlayBounds,
    class_3341 cubicalBox
  ) throws IOException {
    Files.createDirectories(outputDir);

    // Each cell touched keeps one stream open until the loop ends, so the number of open files
    // grows with the number of distinct cells.
    Map<String, DataOutputStream> streams = new HashMap<>();

    try {
      while (reader.hasNextConvertedPoint()) {
        ChunkPoint p = reader.readNextConvertedPoint();
        // Transform to world position
        class_2338 bp = BlockTransformer.transformPoint(new class_2338(p.x, p.y, p.z), imageSettings, cubicalBox);
        // transformPoint works relative to cubicalBox; adding origin afterwards moves the point
        // into world coordinates.
        p.x = bp.method_10263() + origin.method_10263();
        p.y = bp.method_10264() + origin.method_10264();
        p.z = bp.method_10260() + origin.method_10260();

        // Points outside the level's height range are dropped before a file is opened, so no file
        // is created for a cell that lies entirely out of range.
        if (!ignoreHeight && (p.y < bottomY(level) || p.y >= topY(level))) {
          continue;
        }

        // For example x = -5 gives cell -1, so the point is written to a chunk_-1_... file rather
        // than to chunk_0_....
        int cx = floorDivide(p.x, CHUNK_SIZE);
        int cy = floorDivide(p.y, CHUNK_SIZE);
        int cz = floorDivide(p.z, CHUNK_SIZE);

        String key = cx + "_" + cy + "_" + cz;
        DataOutputStream os = streams.get(key);

        if (os == null) {
          // The file is opened in append mode, so a second call adds a new gzip member after the
          // old one; GZIPInputStream reads concatenated members as one stream, so loadChunk sees
          // the records of both calls.
          Path regionPath = outputDir.resolve("chunk_" + cx + "_" + cy + "_" + cz + ".bin");
          os = new DataOutputStream(new BufferedOutputStream(
            new GZIPOutputStream(new FileOutputStream(regionPath.toFile(), true)), 8192));
          streams.put(key, os);
        }

        // position (int)
        os.writeInt(p.x);
        os.writeInt(p.y);
        os.writeInt(p.z);

        // colour values (float)
        os.writeFloat(p.r);
        // loadChunk reads the six floats back as two RGB triples in exactly this order (r, g, b,
        // then nx, ny, nz), so the order here must not change.
        os.writeFloat(p.g);
        os.writeFloat(p.b);
        os.writeFloat(p.nx);
        os.writeFloat(p.ny);
        os.writeFloat(p.nz);
      }
    } finally {
      for (DataOutputStream os : streams.values()) {
        try {
          os.flush();
          os.close();
        } catch (IOException e) {
          ModContext.LOGGER.error("Error closing output stream", e);
        }
      }
    }
  }

  /**
   * Capture the block states inside the given box.
   */
  public static ChunkEntryCache createSnapshot(class_3218 level, class_3341 box,
                                             Consumer<class_3545<Double, String>> updateProgress) {
    ChunkEntryCache snapshot = new ChunkEntryCache();
    // Cell ranges are inclusive on both ends; a box spanning x 0..31, y 0..15 and z 0..15 gives
    // cells 0..1, 0..0 and 0..0, so totalChunks = 2 * 1 * 1 = 2.
    int minChunkX = floorDivide(box.method_35415(), CHUNK_SIZE);
    int maxChunkX = floorDivide(box.method_35418(), CHUNK_SIZE);
    int minChunkY = floorDivide(box.method_35416(), CHUNK_SIZE);
    int maxChunkY = floorDivide(box.method_35419(), CHUNK_SIZE);
    int minChunkZ = floorDivide(box.method_35417(), CHUNK_SIZE);
    int maxChunkZ = floorDivide(box.method_35420(), CHUNK_SIZE);
    int totalChunks = (maxChunkX - minChunkX + 1) * (maxChunkY - minChunkY + 1) * (maxChunkZ - minChunkZ + 1);
    // The pool never gets more threads than there are cells to scan.
    int threads = Math.min(totalChunks, Runtime.getRuntime().availableProcessors());
    ExecutorService pool = Executors.newFixedThreadPool(threads);
    List<Future<?>> futures = new ArrayList<>();
    for (int i = minChunkX; i <= maxChunkX; i++) {
      for (int j = minChunkY; j <= maxChunkY; j++) {
        for (int l = minChunkZ; l <= maxChunkZ; l++) {
          final int ci = i;
          final int cj = j;
          final int cl = l;
          // Each task scans the part of the box inside one 16×16×16 cell and contributes its
          // non-air blocks under that cell's column key.
          final Future<?> future = pool.submit(() -> {
            int chunkMinX = ci * CHUNK_SIZE;
            int chunkMaxX = chunkMinX + CHUNK_SIZE - 1;
            int chunkMinY = cj * CHUNK_SIZE;
            int chunkMaxY = chunkMinY + CHUNK_SIZE - 1;
            int chunkMinZ = cl * CHUNK_SIZE;
            int chunkMaxZ = chunkMinZ + CHUNK_SIZE - 1;
            int actualMinX = Math.max(box.method_35415(), chunkMinX);
            int actualMaxX = Math.min(box.method_35418(), chunkMaxX);
            int actualMinY = Math.max(box.method_35416(), chunkMinY);
            int actualMaxY = Math.min(box.method_35419(), chunkMaxY);
            int actualMinZ = Math.max(box.method_35417(), chunkMinZ);
            int actualMaxZ = Math.min(box.method_35420(), chunkMaxZ);
            // Guard for a cell that does not overlap the box; nothing is scanned for it.
            if (actualMinX > actualMaxX || actualMinY > actualMaxY || actualMinZ > actualMaxZ) {
              return;
            }
            // Clamps the scan to the level's height range, with topY exclusive, and drops the cell
            // if nothing remains.
            if (!ignoreHeight) {
              actualMinY = Math.max(actualMinY, bottomY(level));
              actualMaxY = Math.min(actualMaxY, topY(level) - 1);
              if (actualMinY > actualMaxY) return;
            }
            // The key holds only the cell's x and z, so all Y cells of one column end up under the
            // same key.
            class_1923 pair = new class_1923(ci, cl);
            class_2818 chunk = level.method_8497(pair.field_9181, pair.field_9180);
            List<ChunkEntry> entries = new ArrayList<>();
            class_2338.class_2339 mutable = new class_2338.class_2339();
            for (int x = actualMinX; x <= actualMaxX; x++) {
              for (int y = actualMinY; y <= actualMaxY; y++) {
                for (int z = actualMinZ; z <= actualMaxZ; z++) {
                  mutable.method_10103(x, y, z);
                  class_2680 state = chunk.method_8320(mutable);
                  // Air and placeholder-type blocks are not recorded, so restoring a snapshot
                  // never places them.
                  if (!state.method_26215() && state.method_26204() != class_2246.field_31037) {
                    entries.add(new ChunkEntry(mutable.method_10062(), state));
                  }
                }
              }
            }
            if (!entries.isEmpty()) {
              // When another Y cell of the same column has already stored a list, the new entries
              // are appended to it rather than replacing it.
              snapshot.cache.merge(pair, entries, (a, b) -> {
                a.addAll(b);
                return a;
              });
            }
          });
          futures.add(future);
        }
      }
    }
    int total = futures.size();
    int completedChunks = 0;

    double baseProgress = 0.25;
    double endProgress = 0.45;
    double range = endProgress - baseProgress;
    // Futures are awaited in submission order; progress goes from 0.25 to 0.45, so with 4 cells
    // the second completion reports 0.25 + 2/4 * 0.2 = 0.35, and a failed task is printed without
    // being counted.
    for (Future<?> f : futures) {
      try {
        f.get();
        completedChunks++;
        double currentPercent = baseProgress + ((double) completedChunks / total) * range;
        updateProgress.accept(new class_3545<>(currentPercent, "Creating Snapshot"));
      } catch (InterruptedException | ExecutionException e) {
        e.printStackTrace();
      }
    }
    pool.shutdown();
    return snapshot;
  }

  /**
   * Writes each chunk of the snapshot as its own file chunk_{cx}_0_{cz}.bin,
   * after deleting any files already in the directory.
   */
  public static void writeSnapshot(ChunkEntryCache snapshot, Path path) {
    try {
      // Create the output directory.
      Files.createDirectories(path);
      // Remove stale snapshot files from any previous save.
      try (DirectoryStream<Path> old = Files.newDirectoryStream(path)) {
        for (Path oldFile : old) {
          // Every entry in the directory is deleted, not only chunk files; if a delete fails, the
          // IOException goes to the outer catch, the player is notified and nothing is written.
          Files.delete((oldFile));
        }
      } catch (NoSuchFileException e) {
      }
      // Returns only after the old files are gone, so saving an empty snapshot leaves an empty
      // directory.
      if (snapshot == null || snapshot.cache.isEmpty()) {
        return;
      }
      // At least one thread, and never more than there are columns to write.
      int threads = Math.max(1, Math.min(snapshot.cache.size(), Runtime.getRuntime().availableProcessors()));
      ExecutorService pool = Executors.newFixedThreadPool(threads);
      List<Future<?>> futures = new ArrayList<>();
      for (Map.Entry<class_1923, List<ChunkEntry>> e : snapshot.cache.entrySet()) {
        class_1923 cc = e.getKey();
        List<ChunkEntry> entries = e.getValue();
        // The middle index of every file name is 0; readChunkFile regroups entries by their own x
        // and z, and restoreSnapshot matches files with chunk_*.bin, so this index is not read
        // back.
        int yi = 0;
        Future<?> future = pool.submit(() -> {
          Path chunkFile = path.resolve("chunk_" + cc.field_9181 + "_" + yi + "_" + cc.field_9180 + ".bin");
          try {
            writeChunkFile(entries, chunkFile);
          } catch (IOException ex) {
            // Wrapping the IOException lets it reach the waiting loop below as an
            // ExecutionException, where the player is told.
            throw new RuntimeException(ex);
          }
        });
        futures.add(future);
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
      pool.shutdown();
    } catch (IOException e) {
      e.printStackTrace();
      PrintrMod.notify("Undo snapshot not saved: " + e.getMessage());
    }
  }

  /**
   * File layout: palette count, the palette strings, an entry count, then four ints per entry (x,
   * y, z, palette index), all inside gzip; readChunkFile reads exactly this layout.
   */
  private static void writeChunkFile(List<ChunkEntry> entries, Path path) throws IOException {
    // Sort by Y
    entries.sort(Comparator.comparingInt((ChunkEntry e) -> e.pos.method_10264()));
    Map<String, Integer> strToIdx = new HashMap<>();
    List<String> palette = new ArrayList<>();
    List<int[]> data = new ArrayList<>(entries.size());

    for (ChunkEntry e : entries) {
      String s = BlockProperties.getId(e.state.method_26204());
      Integer idx = strToIdx.get(s);
      // Palette indices follow first appearance: the blocks stone, dirt, stone give palette
      // [stone, dirt] and indices 0, 1, 0.
      if (idx == null) {
        idx = palette.size();
        palette.add(s);
        strToIdx.put(s, idx);
      }
      data.add(new int[]{e.pos.method_10263(), e.pos.method_10264(), e.pos.method_10260(), idx});
    }
    // Closing the stream through try-with-resources writes the gzip trailer; a file left unclosed
    // could not be read to its end.
    try (DataOutputStream os = new DataOutputStream(
      new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(path.toFile())), 8192))) {
      os.writeInt(palette.size());
      for (String s : palette) {
        os.writeUTF(s);
      }
      os.writeInt(data.size());
      for (int[] d : data) {
        os.writeInt(d[0]);
        os.writeInt(d[1]);
        os.writeInt(d[2]);
        os.writeInt(d[3]);
      }
    }
  }

  /**
   * Loads every cell file in the box in parallel; limit sets the pool size and must be at least 1,
   * because newFixedThreadPool rejects smaller values.
   */
  public static List<ChunkData> loadChunks(
    class_3218 level, Path chunks, class_3341 box, float paletteTolerance,
    ConvertedSettings colorSettings, List<ArtFlagSetting> palette, int limit,
    Consumer<class_3545<Double, String>> consumer, CancelToken cancelToken) {
    int minChunkX = Math.floorDiv(box.method_35415(), CHUNK_SIZE);
    int maxChunkX = Math.floorDiv(box.method_35418(), CHUNK_SIZE);
    int minChunkY = Math.floorDiv(box.method_35416(), CHUNK_SIZE);
    int maxChunkY = Math.floorDiv(box.method_35419(), CHUNK_SIZE);
    int minChunkZ = Math.floorDiv(box.method_35417(), CHUNK_SIZE);
    int maxChunkZ = Math.floorDiv(box.method_35420(), CHUNK_SIZE);

    // The list is synchronized because worker tasks add to it concurrently.
    List<ChunkData> result = Collections.synchronizedList(new ArrayList<>());
    ExecutorService executorService = Executors.newFixedThreadPool(limit);
    List<Future<?>> futures = new ArrayList<>();

    for (int i = minChunkX; i <= maxChunkX; i++) {
      for (int j = minChunkY; j <= maxChunkY; j++) {
        for (int l = minChunkZ; l <= maxChunkZ; l++) {
          final int ci = i;
          final int cj = j;
          final int cl = l;
          final Future<?> future = executorService.submit(() -> {
            try {
              // A missing file gives an empty map, so cells that received no points add nothing to
              // the result.
              Map<class_2338, class_2680> chunkBlocks = loadChunk(level, chunks, ci, cj, cl, paletteTolerance, colorSettings, palette);
              if (chunkBlocks.isEmpty()) return;
              int minX = ci * CHUNK_SIZE, maxX = minX + CHUNK_SIZE - 1;
              int minY = cj * CHUNK_SIZE, maxY = minY + CHUNK_SIZE - 1;
              int minZ = cl * CHUNK_SIZE, maxZ = minZ + CHUNK_SIZE - 1;
              int actualMinX = Math.max(box.method_35415(), minX); int actualMaxX = Math.min(box.method_35418(), maxX);
              int actualMinY = Math.max(box.method_35416(), minY); int actualMaxY = Math.min(box.method_35419(), maxY);
              int actualMinZ = Math.max(box.method_35417(), minZ); int actualMaxZ = Math.min(box.method_35420(), maxZ);
              // The map is not clipped to the box: it keeps every position from the file, and
              // placeBatch later skips positions outside its own area.
              if (actualMaxX < actualMinX || actualMaxY < actualMinY || actualMaxZ < actualMinZ) {
                chunkBlocks.clear();
                return;
              }
              // For a box from x 5 to 40, cell 0 gives actualMinX 5 and actualMaxX 15, so sizeX is
              // 11.
              int sizeX = actualMaxX - actualMinX + 1; int sizeY = actualMaxY - actualMinY + 1; int sizeZ = actualMaxZ - actualMinZ + 1;
              result.add(new ChunkData(ci, cj, cl, chunkBlocks, actualMinX, actualMinY, actualMinZ, sizeX, sizeY, sizeZ, sizeX * sizeY * sizeZ));
            } catch (IOException e) {
              ModContext.LOGGER.error("Error loading chunk_" + ci + "_" + cj + "_" + cl, e);
            }
          });
          futures.add(future);
        }
      }
    }
    int total = futures.size();
    int completedChunks = 0;
    double baseProgress = 0.45;
    double endProgress = 0.7;
    double range = endProgress - baseProgress;
    // With no cells, progress jumps straight to 0.7 so the caller's display still advances.
    if (total == 0) {
      consumer.accept(new class_3545<>(endProgress, "Collecting chunks"));
    } else {
      for (Future<?> f : futures) {
        try {
          // Cancelling only stops this wait loop; shutdown below still lets tasks already
          // submitted run to completion.
          if (cancelToken.isCancelled()) break;
          f.get();
          completedChunks++;
          double currentPercent = baseProgress + ((double) completedChunks / total) * range;
          consumer.accept(new class_3545<>(currentPercent, "Collecting Chunks: " + completedChunks + "/" + total));
        } catch (InterruptedException | ExecutionException e) {
          ModContext.LOGGER.error("Error in concurrent chunk load", e);
        }
      }
    }
    executorService.shutdown();
    return result;
  }

  /**
   * Reads 36-byte records until the stream ends, blending each colour pair with the settings,
   * converting it to Lab and choosing the palette entry with the lowest deltaE; a later record at
   * the same position overwrites an earlier one.
   */
  public static Map<class_2338, class_2680> loadChunk(
    class_3218 level, Path chunks, int cx, int cy, int cz, float threshold,
    ConvertedSettings colorSettings, List<ArtFlagSetting> palette) throws IOException {
    Path path = chunks.resolve("chunk_" + cx + "_" + cy + "_" + cz + ".bin");
    // A missing file yields an empty map instead of an exception.
    if (!Files.exists(path)) return Collections.emptyMap();
    Map<class_2338, class_2680> out = new HashMap<>();
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(path.toFile())), 8192))) {
      for (; ; ) {
        int x = in.readInt();
        int y = in.readInt();
        int z = in.readInt();
        if (!ignoreHeight && (y < bottomY(level) || y >= topY(level))) {
          // A skipped record still has its six floats read so the stream stays aligned on the next
          // record.
          in.readFloat(); in.readFloat(); in.readFloat(); in.readFloat(); in.readFloat(); in.readFloat();
          continue;
        }
        float r1 = in.readFloat();
        float g1 = in.readFloat();
        float b1 = in.readFloat();
        float r2 = in.readFloat();
        float g2 = in.readFloat();
        float b2 = in.readFloat();
        float[] first = {r1, g1, b1};
        float[] second = {r2, g2, b2};
        float[] blended = ColorMath.applyColorSettings(colorSettings, first, second, threshold);
        ColorMath.scaleToUnit(blended, threshold);
        float[] blockLab = ColorMath.rgbToLab(blended[0], blended[1], blended[2]);
        float bestScore = Float.MAX_VALUE;
        // With an empty palette, every point becomes "minecraft:air".
        String bestBlock = "minecraft:air";
        for (ArtFlagSetting entry : palette) {
          // This only decides which palette entry is best and does not replace the blend result
          float score = ColorMath.deltaE(blockLab, entry.getVector());
          // Strict less-than keeps the first entry when two entries tie on score.
          if (score < bestScore) {
            bestScore = score;
            bestBlock = entry.getBlockName();
          }
        }
        class_2680 state = BlockClassifier.parseState(bestBlock);
        out.put(new class_2338(x, y, z), state);
      }
    } catch (EOFException ignored) {
      return out;
    }
  }

  /**
   * Reads the layout written by writeChunkFile and groups entries by column; x >> 4 floors for
   * negatives, so x -1 goes to column -1.
   */
  private static Map<class_1923, List<ChunkEntry>> readChunkFile(Path path) throws IOException {
    Map<class_1923, List<ChunkEntry>> result = new HashMap<>();

    try (DataInputStream is = new DataInputStream(
      new BufferedInputStream(new GZIPInputStream(new FileInputStream(path.toFile())), 8192))) {

      int paletteSize = is.readInt();
      List<String> palette = new ArrayList<>(paletteSize);
      for (int i = 0; i < paletteSize; i++) {
        palette.add(is.readUTF());
      }

      int dataSize = is.readInt();
      for (int i = 0; i < dataSize; i++) {
        int x = is.readInt(), y = is.readInt(), z = is.readInt();
        // The stored index selects the palette string, which is parsed back into a state.
        class_2680 state = BlockClassifier.parseState(palette.get(is.readInt()));
        class_2338 pos = new class_2338(x, y, z);
        class_1923 c = new class_1923(x >> 4, z >> 4);
        result.computeIfAbsent(c, k -> new ArrayList<>()).add(new ChunkEntry(pos, state));
      }
    }
    return result;
  }

  public static void restoreSnapshot(class_1132 server, class_3218 level, Path root, Runnable afterLoad) {
    // Restores without clearing any region first.
    restoreSnapshot(server, level, root, null, afterLoad);
  }

  /**
   * Loads the snapshot chunk files on a thread pool, deleting each file once it is read,
   * then restores the blocks on the server thread via server.execute().
   * @param box if non-null, non-air blocks inside it are cleared to air before restoring;
   *            if null, no clearing is performed.
   */
  public static void restoreSnapshot(class_1132 server, class_3218 level,
                                     Path root, class_3341 box, Runnable afterLoad) {

    // Without a snapshot directory, the box is only cleared (clearRegion schedules its own server
    // task) and the player gets a message; afterLoad is not run in this case.
    if (!Files.exists(root)) {
      clearRegion(server, level, box);
      ModContext.client.field_1724.method_7353(
        class_2561.method_30163("No chunk files found in " + root), true);
      return;
    }

    List<Path> chunkFiles = new ArrayList<>();
    try (DirectoryStream<Path> files = Files.newDirectoryStream(root, "chunk_*.bin")) {
      for (Path p : files) chunkFiles.add(p);
    } catch (IOException e) {
      e.printStackTrace();
      return;
    }

    // At least one reader thread, and no more than there are files.
    int threads = Math.max(1, Math.min(chunkFiles.size(), Runtime.getRuntime().availableProcessors()));
    // Readers merge into this map concurrently; when two files hold the same column, their lists
    // are joined.
    ConcurrentHashMap<class_1923, List<ChunkEntry>> parsedChunks = new ConcurrentHashMap<>();
    Set<class_2338> positionsSet = new HashSet<>();   // only touched from main thread

    ExecutorService readers = Executors.newFixedThreadPool(threads);
    if (!chunkFiles.isEmpty()) {
      List<Future<?>> readFutures = new ArrayList<>();
      for (Path file : chunkFiles) {
        readFutures.add(readers.submit(() -> {
          try {
            readChunkFile(file).forEach((cc, entries) ->
              parsedChunks.merge(cc, entries, (a, b) -> { a.addAll(b); return a; }));
            // A file is deleted only after a successful read; a file that fails to read is kept on
            // disk.
            Files.delete(file);          // inline after reading, so it never blocks the main thread
          } catch (IOException e) {
            e.printStackTrace();
          }
        }));
      }
      // The calling thread blocks until every read has finished, so the server task below sees the
      // complete map.
      for (Future<?> f : readFutures) {
        try { f.get(); } catch (InterruptedException | ExecutionException e) { e.printStackTrace(); }
      }
      readers.shutdown();
    }

    // All block changes and packets happen inside this task on the server thread.
    server.execute(() -> {
      Map<class_1923, BitSet> fastLoadDirtyMap = new HashMap<>();

      // The box is cleared before the snapshot is applied, so restored blocks overwrite the
      // cleared air rather than the reverse.
      if (box != null) {
        for (int bx = box.method_35415(); bx <= box.method_35418(); bx++) {
          for (int by = box.method_35416(); by <= box.method_35419(); by++) {
            for (int bz = box.method_35417(); bz <= box.method_35420(); bz++) {
              class_2338 bp = new class_2338(bx, by, bz);
              if (positionsSet.contains(bp)) continue;
              // Blocks that are already air are neither rewritten nor marked dirty.
              if (level.method_8320(bp).method_26215()) continue;
              if ( !ignoreHeight && (by < bottomY(level) || by >= topY(level))) continue;
              class_1923 cc = new class_1923(bx >> 4, bz >> 4);
              class_2818 chunk = level.method_8497(cc.field_9181, cc.field_9180);
              chunk.method_12010(bp, class_2246.field_10124.method_9564(), false);
              chunk.method_65063();
              fastLoadDirtyMap.merge(cc, bitSetOf(relativeChunkY(by, level)), (a, b) -> { a.or(b); return a; });
            }
          }
        }
      }

      for (Map.Entry<class_1923, List<ChunkEntry>> e : parsedChunks.entrySet()) {
        // Entries are applied from lowest to highest y.
        e.getValue().sort(Comparator.comparingInt((ChunkEntry z) -> z.pos.method_10264()));
        class_1923 cc = e.getKey();
        class_2818 chunk = level.method_8497(cc.field_9181, cc.field_9180);
        BitSet bitSet = new BitSet();
        for (ChunkEntry a : e.getValue()) {
          positionsSet.add(a.pos);
          // skip out-of-range heights for world compatibility
          if ( !ignoreHeight && (a.pos.method_10264() < bottomY(level) || a.pos.method_10264() >= topY(level))) continue;
          class_2680 current = chunk.method_8320(a.pos);
          // An unchanged block is skipped, so its section is not marked and not resent unless
          // another block in it changed.
          if (current.equals(a.state)) continue;
          chunk.method_12010(a.pos, a.state, false);
          // Mark the section relative to the world bottom as changed
          bitSet.set(relativeChunkY(a.pos.method_10264(), level));
        }
        chunk.method_65063();
        // Apply dirty-bit sets after loading files
        fastLoadDirtyMap.merge(cc, bitSet, (a, b) -> { a.or(b); return a; });
      }

      // Resend the changed chunks to players
      applyBitSets(level, fastLoadDirtyMap);
      // Runs on the server thread after the changed chunks have been sent.
      afterLoad.run();
    });
  }

  /**
   * Sets every non-air block in the box to air on the server thread; a null box changes nothing,
   * and applyBitSets then returns on the empty map.
   */
  public static void clearRegion(class_1132 server, class_3218 level, class_3341 box) {
    // Only the scheduled task touches this map, so it needs no synchronization.
    Map<class_1923, BitSet> fastLoadDirtyMap = new HashMap<>();
    server.execute(() -> {
      if (box != null) {
        for (int bx = box.method_35415(); bx <= box.method_35418(); bx++) {
          for (int by = box.method_35416(); by <= box.method_35419(); by++) {
            for (int bz = box.method_35417(); bz <= box.method_35420(); bz++) {
              class_2338 bp = new class_2338(bx, by, bz);
              // The height check comes before the block is read, so positions outside the level
              // are never queried.
              if ( !ignoreHeight && (by < bottomY(level) || by >= topY(level))) continue;
              if (level.method_8320(bp).method_26215()) continue;
              class_1923 cc = new class_1923(bx >> 4, bz >> 4);
              class_2818 chunk = level.method_8497(cc.field_9181, cc.field_9180);
              chunk.method_12010(bp, class_2246.field_10124.method_9564(), false);
              chunk.method_65063();
              // Mark the section relative to the world bottom as changed
              fastLoadDirtyMap.merge(cc, bitSetOf(relativeChunkY(by, level)), (a, b) -> { a.or(b); return a; });
            }
          }
        }
      }
      // Resend the changed chunks to players
      applyBitSets(level, fastLoadDirtyMap);
    });
  }

  /**
   * Returns the six face neighbours in NEIGHBOR_OFFSETS order: +x, -x, +y, -y, +z, -z.
   */
  private static List<class_2338> neighborPositions(class_2338 bp) {
    List<class_2338> result = new ArrayList<>();
    for (int[] offset : NEIGHBOR_OFFSETS) {
      result.add(new class_2338(bp.method_10263() + offset[0], bp.method_10264() + offset[1], bp.method_10260() + offset[2]));
    }
    return result;
  }

  /**
   * Sends one class_2672 per chunk key, built from the chunk's current contents, to every player
   * in the level; an empty map returns before anything is looked up.
   */
  public static void applyBitSets(class_3218 level, Map<class_1923, BitSet> onlyTheseParts) {
    if (onlyTheseParts.isEmpty()) return;
    class_3227 chunkManager = level.method_14178().method_17293();
    List<class_3222> players = level.method_18456();
    for (Map.Entry<class_1923, BitSet> entry : onlyTheseParts.entrySet()) {
      class_1923 chunkPos = entry.getKey();
      BitSet onlyThese = null;
      if (!keepBitSets) {
        onlyThese = null;
      }
      class_2818 chunk = level.method_8497(chunkPos.field_9181, chunkPos.field_9180);
      class_2672 packet = new class_2672(chunk, chunkManager, onlyThese, null);
      for (class_3222 player : players) {
        // The same packet object is sent to each player.
        player.field_13987.method_14364(packet);
      }
    }
  }

  /**
   * Starts with inverted bounds (min at the limits' max, max at the limits' min), so the first
   * non-air block sets all six values; the result is the tight box of non-air blocks grown by one
   * on each side and clipped to limits.
   */
  private static class_3341 computeBounds(class_3341 limits, List<ChunkData> chunks) {
    int realMinX = limits.method_35418();
    int realMinY = limits.method_35419();
    int realMinZ = limits.method_35420();
    int realMaxX = limits.method_35415();
    int realMaxY = limits.method_35416();
    int realMaxZ = limits.method_35417();
    boolean foundAny = false;
    for (ChunkData block : chunks) {
      for (Map.Entry<class_2338, class_2680> e : block.blocks.entrySet()) {
        if (isAir(class_2248.method_9507(e.getValue()))) continue;
        foundAny = true;
        int x = e.getKey().method_10263();
        int y = e.getKey().method_10264();
        int z = e.getKey().method_10260();
        if (x < realMinX) realMinX = x;
        if (y < realMinY) realMinY = y;
        if (z < realMinZ) realMinZ = z;
        if (x > realMaxX) realMaxX = x;
        if (y > realMaxY) realMaxY = y;
        if (z > realMaxZ) realMaxZ = z;
      }
    }
    // With no non-air block at all, the full limits are returned unchanged.
    if (!foundAny) return limits;
    // For limits 0..100 and blocks at x 10..20 the result is 9..21; the extra layer gives the fill
    // and scan steps one ring of air around the image.
    int minX = Math.max(limits.method_35415(), realMinX - 1);
    int minY = Math.max(limits.method_35416(), realMinY - 1);
    int minZ = Math.max(limits.method_35417(), realMinZ - 1);
    int maxX = Math.min(limits.method_35418(), realMaxX + 1);
    int maxY = Math.min(limits.method_35419(), realMaxY + 1);
    int maxZ = Math.min(limits.method_35420(), realMaxZ + 1);
    return new class_3341(minX, minY, minZ, maxX, maxY, maxZ);
  }

  /**
   * Counts in-bounds face neighbours that are not air; neighbours outside the array are not
   * counted, so a cell on the array edge has at most five.
   */
  private static int countSolidNeighbors(int x, int y, int z, int[] blockIds,
                                         int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ) {
    int count = 0;
    for (int[] off : NEIGHBOR_OFFSETS) {
      int nx = x + off[0];
      int ny = y + off[1];
      int nz = z + off[2];
      if (nx < minX || nx >= minX + sizeX || ny < minY || ny >= minY + sizeY || nz < minZ || nz >= minZ + sizeZ)
        continue;
      if (!isAir(blockIds[indexOf(nx, ny, nz, minX, minY, minZ, sizeX, sizeY)])) count++;
    }
    return count;
  }

  /**
   * Returns the most frequent non-air id among in-bounds face neighbours, or AIR_ID when there is
   * none; with strict greater-than, a tie goes to whichever id the HashMap visits first.
   */
  private static int mostCommonNeighbor(int x, int y, int z, int[] blockIds,
                                        int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ) {
    Map<Integer, Integer> counts = new HashMap<>();
    for (int[] off : NEIGHBOR_OFFSETS) {
      int nx = x + off[0];
      int ny = y + off[1];
      int nz = z + off[2];
      if (nx < minX || nx >= minX + sizeX || ny < minY || ny >= minY + sizeY || nz < minZ || nz >= minZ + sizeZ)
        continue;
      int id = blockIds[indexOf(nx, ny, nz, minX, minY, minZ, sizeX, sizeY)];
      if (!isAir(id)) counts.put(id, counts.getOrDefault(id, 0) + 1);
    }
    int bestId = AIR_ID;
    int bestCount = 0;
    for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
      if (e.getValue() > bestCount) {
        bestCount = e.getValue();
        bestId = e.getKey();
      }
    }
    return bestId;
  }

  /**
   * Returns true as soon as one in-bounds face neighbour is not air, and false when every
   * in-bounds neighbour is air.
   */
  private static boolean hasOpenNeighbor(int x, int y, int z, int[] blockIds,
                                         int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ) {
    for (int[] off : NEIGHBOR_OFFSETS) {
      int nx = x + off[0];
      int ny = y + off[1];
      int nz = z + off[2];
      if (nx < minX || nx >= minX + sizeX || ny < minY || ny >= minY + sizeY || nz < minZ || nz >= minZ + sizeZ)
        continue;
      if (!isAir(blockIds[indexOf(nx, ny, nz, minX, minY, minZ, sizeX, sizeY)])) return true;
    }
    return false;
  }

  /**
   * Fills air cells enclosed by solid neighbours, writing new ids into blockIds and their indices
   * into holeBitSet; the returned total * 2 matches the placeBlocks budget of two units per cell.
   */
  private static int fillHoles(int[] blockIds, int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ,
                               Consumer<class_3545<Double, String>> updateProgress,
                               BitSet holeBitSet, String prefix, int progressTotal, int progressHistory) {
    int total = sizeX * sizeY * sizeZ;
    double prefixToBuild = 0.77;
    double holesToProgress = 0.23;
    // Used to only log every so often (only X blocks considered past a certain amount)
    int PHASE1_LOG_EVERY = 5000;
    int PHASE1_LOG_TOTAL = total;
    int PHASE2_LOG_EVERY = 5000;
    int PHASE2_LOG_TOTAL = total;

    // The capacity is only a starting hint; the deque grows as fills cascade.
    Queue<Integer> queue = new ArrayDeque<>(total / 10);
    BitSet inQueue = new BitSet(total);

    boolean restoreOriginal = PrintrMod.getOptionsHandler().isAggressivelyFill();
    // When aggressive filling is on, phase 1 decides from this untouched copy, so a fill earlier
    // in the scan cannot change the count for a later cell.
    int[] preFillCopy = restoreOriginal ? blockIds.clone() : null;
    boolean placeFillBlocks = PrintrMod.getOptionsHandler().isShowFilledInBlocks();

    // Phase 1 — seed queue with every air voxel that has at least one solid neighbor (O(n))
    for (int i = 0; i < total; i++) {
      if (isAir(blockIds[i])) {
        int x = localX(i, minX, sizeX);
        int y = localY(i, minY, sizeX, sizeY);
        int z = localZ(i, minZ, sizeX, sizeY);
        if (hasOpenNeighbor(x, y, z, blockIds, minX, minY, minZ, sizeX, sizeY, sizeZ)) {
          queue.offer(i);
          inQueue.set(i, true);
          if (restoreOriginal) {
            // fill only air voxels with at most 3 open sides in the original data
            if (6 - countSolidNeighbors(x, y, z, preFillCopy, minX, minY, minZ, sizeX, sizeY, sizeZ) <= 3) {
              int fillId = mostCommonNeighbor(x, y, z, preFillCopy, minX, minY, minZ, sizeX, sizeY, sizeZ);
              if (!isAir(fillId)) {
                blockIds[i] = placeFillBlocks ? FILL_ID : fillId;
                holeBitSet.set(i);
              }
            }
          }
        }
      }
      if (i % PHASE1_LOG_EVERY == 0) {
        // Progress maps into 0.77 to 1.0; with progressTotal 2000 and no history, cell 0 reports
        // 0.77 and a full pass over 1000 cells would reach 0.77 + 0.5 * 0.23 = 0.885.
        double currentPercent = Math.min(1.0, prefixToBuild + ((double) (progressHistory + Math.min(i, PHASE1_LOG_TOTAL)) / (progressTotal)) * holesToProgress);
        updateProgress.accept(new class_3545<>(currentPercent, prefix + " - Filling Holes"));
      }
    }
    // Phase 2 progress is counted on top of one full pass over all cells.
    int processed = total;

    // Phase 2 — process each queued voxel, extending queue as fills cascade
    int processed2 = 0;
    while (!queue.isEmpty()) {
      int idx = queue.poll();
      inQueue.clear(idx);
      processed2++;
      // Cells already filled in phase 1 can still be queued, so they are skipped here.
      if (!isAir(blockIds[idx])) continue;
      int x = localX(idx, minX, sizeX);
      int y = localY(idx, minY, sizeX, sizeY);
      int z = localZ(idx, minZ, sizeX, sizeY);
      // Phase 2 is stricter than aggressive phase 1: a cell needs at least 4 solid neighbours (at
      // most 2 open sides), read from the current array, so each fill can push its neighbours over
      // the threshold.
      if (6 - countSolidNeighbors(x, y, z, blockIds, minX, minY, minZ, sizeX, sizeY, sizeZ) <= 2) {
        int fillId = mostCommonNeighbor(x, y, z, blockIds, minX, minY, minZ, sizeX, sizeY, sizeZ);
        if (!isAir(fillId)) {
          blockIds[idx] = placeFillBlocks ? FILL_ID : fillId;
          holeBitSet.set(idx);
          for (int[] off : NEIGHBOR_OFFSETS) {
            int nx = x + off[0];
            int ny = y + off[1];
            int nz = z + off[2];
            if (nx < minX || nx >= minX + sizeX || ny < minY || ny >= minY + sizeY || nz < minZ || nz >= minZ + sizeZ)
              continue;
            int nIdx = indexOf(nx, ny, nz, minX, minY, minZ, sizeX, sizeY);
            // inQueue stops a cell from being queued twice; it is cleared on poll, so a cell may
            // be queued again later.
            if (!isAir(blockIds[nIdx]) || inQueue.get(nIdx)) continue;
            queue.offer(nIdx);
            inQueue.set(nIdx, true);
          }
        }
      }
      if (processed2 % PHASE2_LOG_EVERY == 0) {
        double currentPercent = Math.min(1.0, prefixToBuild + ((double) (progressHistory + processed + Math.min(processed2, PHASE2_LOG_TOTAL)) / (progressTotal)) * holesToProgress);
        updateProgress.accept(new class_3545<>(currentPercent, prefix + " - Filling Holes"));
      }
    }
    return total * 2;
  }

  // idx helpers
  private static int indexOf(int x, int y, int z, int minX, int minY, int minZ, int sizeX, int sizeY) {
    // X varies fastest, then Y, then Z; with sizeX 4 and sizeY 3, local (1, 2, 1) maps to 1 + 4 *
    // (2 + 3 * 1) = 21.
    return (x - minX) + sizeX * ((y - minY) + sizeY * (z - minZ));
  }

  private static int localX(int idx, int minX, int sizeX) {
    // Inverse of indexOf: 21 % 4 = 1, then minX is added back.
    return (idx % sizeX) + minX;
  }

  private static int localY(int idx, int minY, int sizeX, int sizeY) {
    // For index 21 with sizeX 4 and sizeY 3: (21 / 4) % 3 = 5 % 3 = 2.
    return ((idx / sizeX) % sizeY) + minY;
  }

  private static int localZ(int idx, int minZ, int sizeX, int sizeY) {
    // For index 21: 21 / (4 * 3) = 1.
    return (idx / (sizeX * sizeY)) + minZ;
  }

  private static boolean isAir(int id) {
    return id == AIR_ID;
  }

  /**
   * Place blocks into the world. Regions larger than MAX_BATCH_SIZE blocks are split
   * into height (Y) slabs to bound the volume handled at once.
   */
  public static void placeBlocks(CancelToken cancelToken, class_3218 level,
                                 List<ChunkData> chunks, class_3341 limits,
                                 AtomicInteger progress, Consumer<class_3545<Double, String>> consumer,
                                 PrintSettings imageSettings) {
    class_3341 imageBounds = computeBounds(limits, chunks);
    int imageMinX = imageBounds.method_35415();
    int imageMinY = imageBounds.method_35416();
    int imageMinZ = imageBounds.method_35417();
    int imageSizeX = imageBounds.method_35418() - imageMinX + 1;
    int imageSizeY = imageBounds.method_35419() - imageMinY + 1;
    int imageSizeZ = imageBounds.method_35420() - imageMinZ + 1;
    int imageTotal = imageSizeX * imageSizeY * imageSizeZ;
    int progressTotal = imageTotal * 2;
    int progressHistory = 0;
    Map<class_1923, BitSet> possibleChunkHoles = new HashMap<>();
    final int MAX_BATCH_SIZE = 500_000;
    // The budget of two units per cell covers the hole-filling pass and the placement pass.
    if (imageTotal <= MAX_BATCH_SIZE) {
      // No subdivision needed
      ChunkBits result = placeBatch(cancelToken, imageBounds, level, chunks, progress, consumer, imageSettings, imageMinX, imageMinY, imageMinZ, imageSizeX, imageSizeY, imageSizeZ, "Batch 1/1", progressTotal, progressHistory);
      possibleChunkHoles.putAll(result.chunkBits);
    } else {
      // Slab height comes from the per-slab cell budget: 200 × 200 columns give 500000 / 40000 =
      // 12 layers, and a height of 50 gives ceil(50 / 12) = 5 batches; very wide images still get
      // at least one layer per slab.
      int maxYExtent = Math.max(1, MAX_BATCH_SIZE / (imageSizeX * imageSizeZ));
      int currentBatch = 1;
      int totalBatches = (int) Math.ceil((double) imageSizeY / maxYExtent);
      int batchEndY;
      // Split into Y slabs that overlap their neighbours by one layer
      for (int batchStartY = imageBounds.method_35416(); batchStartY <= imageBounds.method_35419(); batchStartY = batchEndY + 1) {
        if (cancelToken.isCancelled()) {
          break;
        }
        batchEndY = Math.min(imageBounds.method_35419(), batchStartY + maxYExtent - 1);
        // The extra layer above and below lets neighbour checks see across slab borders. Those
        // overlap layers are only read: each batch places the slab's own layers.
        int overlapStartY = (batchStartY > imageBounds.method_35416()) ? (batchStartY - 1) : batchStartY;
        int overlapEndY = (batchEndY < imageBounds.method_35419()) ? (batchEndY + 1) : batchEndY;
        class_3341 batchBox = new class_3341(
          imageBounds.method_35415(), overlapStartY, imageBounds.method_35417(),
          imageBounds.method_35418(), overlapEndY, imageBounds.method_35420()
        );
        int batchSizeX = batchBox.method_35418() - batchBox.method_35415() + 1;
        int batchSizeY = batchBox.method_35419() - batchBox.method_35416() + 1;
        int batchSizeZ = batchBox.method_35420() - batchBox.method_35417() + 1;
        String batchLabel = "Batch " + currentBatch + "/" + totalBatches + ": ";
        class_3341 slabBox = new class_3341(
          imageBounds.method_35415(), batchStartY, imageBounds.method_35417(),
          imageBounds.method_35418(), batchEndY, imageBounds.method_35420()
        );
        ChunkBits batchResult = placeBatch(cancelToken, slabBox, level, chunks, progress, consumer, imageSettings, batchBox.method_35415(), batchBox.method_35416(), batchBox.method_35417(), batchSizeX, batchSizeY, batchSizeZ, batchLabel, progressTotal, progressHistory);
        // Carry progress into the next batch
        progressHistory = batchResult.count;
        // Sections changed by different slabs in the same chunk are OR-merged so each chunk is
        // sent only once.
        batchResult.chunkBits.forEach((chunk, bits) -> possibleChunkHoles.merge(chunk, bits, (existing, incoming) -> {
          existing.or(incoming);
          return existing;
        }));
        currentBatch++;
      }
    }
    // Resend the changed chunks to players
    applyBitSets(level, possibleChunkHoles);
  }

  /**
   * Places the blocks of a single batch region and returns the progress so far
   * together with the changed sections of each chunk.
   */
  private static ChunkBits placeBatch(
    CancelToken cancelToken,
    class_3341 batchLimits, class_3218 level, List<ChunkData> chunks,
    AtomicInteger progress, Consumer<class_3545<Double, String>> consumer,
    PrintSettings imageSettings,
    int batchMinX, int batchMinY, int batchMinZ,
    int batchSizeX, int batchSizeY, int batchSizeZ,
    String batchPrefix, int progressTotal, int progressHistory) {

    // A cancelled batch places nothing and reports zero progress with no chunks.
    if (cancelToken.isCancelled()) return new ChunkBits(0, Map.of());

    int batchSizeXYZ = batchSizeX * batchSizeY * batchSizeZ;
    // The size product can wrap past Integer.MAX_VALUE into a negative number; this reports it
    // before the array is allocated.
    if (batchSizeXYZ < 0) {
      throw new RuntimeException("Volume is negative! " + batchSizeXYZ + " | sizeX: " + batchSizeX + " sizeY: " + batchSizeY + " sizeZ: " + batchSizeZ);
    }

    int[] blockIds = new int[batchSizeXYZ];

    // Merge chunk data into the batch block array
    // The array covers the slab and its overlap layers; batchLimits holds only the layers this
    // batch places.
    class_3341 batchArea = new class_3341(batchMinX, batchMinY, batchMinZ,
      batchMinX + batchSizeX - 1, batchMinY + batchSizeY - 1, batchMinZ + batchSizeZ - 1);
    // Positions outside the array area are ignored; when two ChunkData share a position, the later
    // one in the list wins.
    for (ChunkData chunk : chunks) {
      for (Map.Entry<class_2338, class_2680> entry : chunk.blocks.entrySet()) {
        class_2338 pos = entry.getKey();
        if (!batchArea.method_14662(pos)) continue;
        blockIds[indexOf(pos.method_10263(), pos.method_10264(), pos.method_10260(), batchMinX, batchMinY, batchMinZ, batchSizeX, batchSizeY)] =
          class_2248.method_9507(entry.getValue());
      }
    }

    // Fill holes & edges
    BitSet possibleHoles = new BitSet(batchSizeXYZ);

    // Fill interior air holes
    if (imageSettings.isFillInHoles()) {
      // Hole filling runs over the whole array, overlap layers included, so slab borders see the
      // neighbours that lie across them.
      progressHistory += fillHoles(blockIds, batchMinX, batchMinY, batchMinZ, batchSizeX, batchSizeY, batchSizeZ, consumer, possibleHoles, batchPrefix + " - ", progressTotal, progressHistory);
    }

    // Place blocks into the world
    int limited = 0;
    // Group by chunk so the client renderer receives one packet per chunk.
    Map<class_1923, BitSet> chunkHoles = new HashMap<>();
    // >> 4 floors, so negative limits map to the correct chunk columns.
    for (int cx = batchLimits.method_35415() >> 4; cx <= batchLimits.method_35418() >> 4; cx++) {
      for (int cz = batchLimits.method_35417() >> 4; cz <= batchLimits.method_35420() >> 4; cz++) {
        class_1923 cp = new class_1923(cx, cz);
        class_2818 chunk = level.method_8497(cx, cz);
        // Clips the placement to the part of the slab inside this chunk column.
        int x1 = Math.max(batchLimits.method_35415(), cx << 4);
        int x2 = Math.min(batchLimits.method_35418(), (cx << 4) + 15);
        int z1 = Math.max(batchLimits.method_35417(), cz << 4);
        int z2 = Math.min(batchLimits.method_35420(), (cz << 4) + 15);
        for (int y1 = batchLimits.method_35416(); y1 <= batchLimits.method_35419(); y1++) {
          for (int x3 = x1; x3 <= x2; x3++) {
            for (int z3 = z1; z3 <= z2; z3++) {

              int id = blockIds[indexOf(x3, y1, z3, batchMinX, batchMinY, batchMinZ, batchSizeX, batchSizeY)];

              // Air handling: with neither option it is skipped; with the light-up scan, air next
              // to a solid cell becomes a placeholder; air without a solid neighbour is skipped
              // unless placeAir is set, in which case it is written.
              if (isAir(id)) {
                if (!imageSettings.isPlaceAir() && !imageSettings.isLightUpScan()) {
                  // Air is neither placed nor outlined: skip it
                  limited++;
                  continue;
                } else if (imageSettings.isLightUpScan() && hasOpenNeighbor(x3, y1, z3, blockIds, batchMinX, batchMinY, batchMinZ, batchSizeX, batchSizeY, batchSizeZ)) {
                  // Air next to a solid block becomes a placeholder
                  id = PLACEHOLDER_ID;
                } else if (!imageSettings.isPlaceAir()) {
                  limited++;
                  continue;
                }
              }

              // skip out-of-range heights for world compatibility
              if (ignoreHeight || !(y1 < bottomY(level) || y1 >= topY(level))) {
                class_2338 cp2 = new class_2338(x3, y1, z3);
                // Skip block if unchanged
                if (class_2248.method_9507(chunk.method_8320(cp2)) != id) {
                  // Place block if different
                  chunk.method_12010(cp2, class_2248.method_9531(id), false);
                  chunkHoles.merge(cp, bitSetOf(relativeChunkY(y1, level)), (existing, incoming) -> {
                    existing.or(incoming);
                    return existing;
                  });
                  // The shared counter counts only blocks that actually changed, not cells
                  // visited.
                  progress.incrementAndGet();
                }
                limited++;
                if (limited % 50_000 == 0) {
                  // Reported every 50000 cells visited, mapped into 0.77 to 1.0 like the fill
                  // progress.
                  double currentPercent = Math.min(1.0, 0.77 + ((double) (progressHistory + Math.min(limited, batchSizeXYZ)) / (progressTotal)) * 0.23);
                  consumer.accept(new class_3545<>(currentPercent, batchPrefix + "Placing Blocks: " + limited + "/" + batchSizeXYZ));
                }
              } else {
                limited++;
              }
            }
          }
        }
      }
    }
    // The whole array size is added, overlap layers included, so the next batch starts from this
    // total.
    progressHistory += batchSizeXYZ;
    possibleHoles = null;
    // Return chunk bitmap
    return new ChunkBits(progressHistory, chunkHoles);
  }

  /**
   * BitSet.set throws IndexOutOfBoundsException for a negative index, so callers must pass a
   * non-negative section index.
   */
  private static BitSet bitSetOf(int index) {
    BitSet bs = new BitSet();
    bs.set(index);
    return bs;
  }
}
