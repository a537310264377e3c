/*
 * Runs one print of a model file into the player's current world from the client. It reads the
 * source file, turns it into a grid of colored samples, writes that grid back into the file,
 * splits it into chunk files and places blocks on the integrated server. writeAndPlace is the
 * usual entry point: its worker thread calls readPoints when the file has no converted section,
 * then calls placeConverted, which snapshots the area, loads a chunk plan and hands block
 * placement to the server thread. place is a separate path that computes bounds with
 * StructureBounds and places through StructureLoader. Worker, server and render threads share
 * progress, status, bounds and the cancel flag, and recordPlacement saves the finished print and
 * reports it in chat.
 */
package app.gltf.loader;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.class_1132;
import net.minecraft.class_124;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_332;
import net.minecraft.class_3341;
import net.minecraft.class_3545;
import net.minecraft.class_746;

import shop.dream.blockprintr.PrintrMod;
import shop.dream.blockprintr.saves.SavedPlace;

public class PrintJob {

    /**
     * File name as passed in, with any printr extension still on it; PathResolver, PrintrFiles,
     * StructureLoader and SavedPlace all receive this form.
     */
    private final String name;
    /**
     * name with PathResolver.removePrintrExtension applied; shown in the progress caption and used
     * to name the chunk and save folders.
     */
    private final String displayName;
    /**
     * When set, placeConverted takes no undo snapshot even for sizes up to 850, and reports
     * progress 0.45 with the status "Skipping Snapshot".
     */
    public boolean skipSnapshot = false;
    /**
     * Position given at construction; StructureBounds and PrintrFiles.computeBox build the job's
     * box from it, and recordPlacement stores it and shows it in chat.
     */
    private final class_2338 origin;
    /**
     * Set from the computed bounds by place or placeConverted, and stays null until one of them
     * gets that far.
     */
    private class_2338 placeOrigin;
    public class_2338 anchor;
    /**
     * The file's own box, read by PrintrFiles.readBox in placeConverted; BoxTransform.transformBox
     * applies the settings to it when the chunk offset is worked out.
     */
    public class_3341 fileBounds;
    private final PrintSettings settings;
    public PrintSettings overrideSettings;
    /**
     * Box of the print in the world; written on the server thread by place and on the worker
     * thread by placeConverted, then read by recordPlacement.
     */
    public class_3341 bounds;

    /**
     * Names the chunk and save folders, and lets recordPlacement replace an earlier saved place
     * that has the same id.
     */
    public UUID id;

    /**
     * Fraction of the bar that renderProgress fills. It is volatile because worker threads write
     * it while the render thread reads it. readPoints covers 0 to 0.25, and later stages set it
     * through the updateProgress callback.
     */
    public volatile double progress = 0.0;
    /**
     * Stage text drawn after the name; an empty string makes the caption end in "..." instead.
     */
    public String status = "";

    public class_2960 icon = class_2960.method_60655("blockprintr", "dream_blob.png");

    /**
     * Thread started by writeAndPlace; cancel interrupts it and clears this reference.
     */
    private volatile Thread worker = null;


    /**
     * Set only by cancel, and checked between stages so that the worker returns before starting
     * the next step.
     */
    private volatile boolean cancelled = false;

    /**
     * Only stores its arguments and derives displayName; nothing is read or computed until place
     * or writeAndPlace runs.
     */
    public PrintJob(String name, class_2338 origin, PrintSettings settings, UUID id) {
        this.name = name;
        this.displayName = PathResolver.removePrintrExtension(name);
        this.origin = origin;
        this.settings = settings;
        this.id = id;
    }

    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public class_2338 getOrigin() { return origin; }
    /**
     * Null until place or placeConverted has computed a valid box.
     */
    public class_2338 getPlaceOrigin() { return placeOrigin; }
    public class_3341 getFileBounds() { return fileBounds; }
    public class_2338 getAnchor() { return anchor; }
    public class_3341 getBounds() { return bounds; }
    public PrintSettings getSettings() { return settings; }

    /**
     * Draws a 150 by 10 bar centered across the window at y 30, with a black frame one pixel wider
     * on every side, a green fill, the icon at the fill's edge and a yellow caption 15 pixels
     * above.
     */
    public void renderProgress(class_332 context) {
        int barWidth = 150;
        int barHeight = 10;
        int x = PrintrMod.MC.method_22683().method_4486() / 2 - barWidth / 2;
        int y = 30;

        context.method_25294(x - 1, y - 1, x + barWidth + 1, y + barHeight + 1, 0xFF000000);

        // The width is truncated: progress 0.45 gives (int)(150 * 0.45) = 67 pixels, and progress
        // 0 draws no fill.
        int filledWidth = (int)(barWidth * progress);
        context.method_25294(x, y, x + filledWidth, y + barHeight, 0xFF00FF00);

        int iconSize = 16;
        // The 16 pixel icon is centered on the fill's right edge. With filledWidth 67 it starts 8
        // pixels left of that edge, and at progress 0 it overhangs the bar's left end by 8.
        int iconX = x + filledWidth - iconSize / 2;
        // 10 / 2 - 16 / 2 = -3, so the icon sticks out 3 pixels above the bar and 3 below it.
        int iconY = y + (barHeight / 2) - (iconSize / 2);

        context.method_25290(class_1921::method_62277, icon, iconX, iconY, 0f, 0f, iconSize, iconSize, iconSize, iconSize);

        // With an empty status this reads "Placing name..."; with status "Done" it reads "Placing
        // name -> Done".
        String text = "Placing " + displayName + (status.isEmpty() ? "..." : " -> ") + status;
        int textWidth = PrintrMod.MC.field_1772.method_1727(text);
        // Centered the same way as the bar, but from the measured text width.
        int textX = PrintrMod.MC.method_22683().method_4486() / 2 - textWidth / 2;
        int textY = y - 15;
        context.method_25303(PrintrMod.MC.field_1772, text, textX, textY, 0xFFFFFF00);
    }

    /**
     * Logs and returns if the integrated server, the player or the matching server world is
     * missing; otherwise it queues the work on the server and returns at once. As a result, bounds
     * and placeOrigin are not ready when the call returns.
     */
    public void place(boolean place) {
        class_1132 server = PrintrMod.MC.method_1576();
        if (server == null) {
            PrintrMod.LOGGER.info("No server found");
            return;
        }

        class_746 player = PrintrMod.MC.field_1724;
        if (player == null) {
            PrintrMod.LOGGER.info("No player found");
            return;
        }

        // The server world is looked up from the player's own world, so the print lands in the
        // world the player is in.
        class_3218 world = server.method_3847(player.method_37908().method_27983());

        if (world == null) {
            PrintrMod.LOGGER.info("No world found");
            return;
        }

        PrintrMod.LOGGER.info("Loading template...");

        // The bounding box and placement run on the server thread; with place false only bounds and
        // placeOrigin are set.
        server.execute(() -> {
            PrintrMod.LOGGER.info("Computing bounding box...");
            // A null box ends the task before placeOrigin is set or anything is placed.
            bounds =  StructureBounds.computeBoundingBox(name, origin);

            if(bounds == null) {
                PrintrMod.LOGGER.info("Invalid bounding box");
                return;
            }

            // Takes the same corner that toBlockPos takes from bounds.
            placeOrigin = new class_2338(bounds.method_35415(), bounds.method_35416(), bounds.method_35417());


            PrintrMod.LOGGER.info("FINISHED Computing bounding box...");
            PrintrMod.LOGGER.info("Starting Placing...");

            if(place) {
                PrintrMod.notify("Placing " + name + "...");


                // Registered before the canPlace test, so this happens even when placement is
                // refused.
                PrintrMod.getPrintHandler().setActivePrint(this);

                if (StructureLoader.canPlace(name, server, world)) {
                    StructureLoader.placeStructure(name, server, world, placeOrigin);

                    // Recorded only after placeStructure, on the same server task.
                    recordPlacement(world);
                    PrintrMod.LOGGER.info("Finished placing...");
                } else {
                    PrintrMod.LOGGER.info("Invalid placement position");
                }

            }

        });
    }

    /**
     * Builds a SampleGrid from the source model, scaled so that its longest side spans
     * options.getSize() cells. Point scans add one sample per point; other files are read as
     * triangles whose covered cells are filled. It returns an empty grid for a flat extent and
     * null on IOException, and it moves progress up to 0.25.
     */
    public SampleGrid readPoints(final Path points, final PrintSettings options) {

        SampleGrid map = new SampleGrid();

        // --- Reader & intrinsic parameters ---
        try (BoxReader reader = new BoxReader(points, false)) {

            // Extent on each axis from the reader's bounds. A side of zero or less returns the
            // still-empty grid, so a flat model yields no samples.
            float srcSizeX = reader.getMaxX() - reader.getMinX();
            float srcSizeY = reader.getMaxY() - reader.getMinY();
            float srcSizeZ = reader.getMaxZ() - reader.getMinZ();
            if (srcSizeX <= 0.0 || srcSizeY <= 0.0 || srcSizeZ <= 0.0) {
                PrintrMod.LOGGER.info("Invalid dimensions: {} {} {}", srcSizeX, srcSizeY, srcSizeZ);
                return map;
            }

            float maxCandidate = Math.max(srcSizeX, Math.max(srcSizeY, srcSizeZ));
            float denom = (maxCandidate < 1e-9) ? 1.0f : maxCandidate;
            PrintrMod.LOGGER.info("MAX DIM: {}", denom);

            // Uniform scale from the longest side. Sides of 2, 4 and 1 with size 100 give denom 4
            // and scale 25, so the grid sides are 50, 100 and 25 before the extra one added below.
            float scale = (float) options.getSize() / denom;
            int newSizeX = Math.max(1, (int) Math.ceil(srcSizeX * scale));
            int newSizeY = Math.max(1, (int) Math.ceil(srcSizeY * scale));
            int newSizeZ = Math.max(1, (int) Math.ceil(srcSizeZ * scale));
            // The grid runs 0..size on each axis, as the corner samples do, so the far faces stay.
            newSizeX++; newSizeY++; newSizeZ++;

            PrintrMod.LOGGER.info("SCALE: {} QUALITY: {}", scale, options.getSize());
            // Only logged here; placeConverted reads the same value from its own reader and passes
            // it on as scaleFactor.
            float rgbScale = reader.getScaleX();
            PrintrMod.LOGGER.info("RGBScale: {}", rgbScale);

            // This stage fills the first quarter of the progress bar.
            final double stepSize = 0.25;

            int totalElements = reader.getTotalCount();
            int processedElements = 0;

            if (reader.isPointScan()) {

                RawPoint prec = null;
                while (reader.hasMorePoints()) {

                    prec = reader.readNextRawPoint();

                    // Coordinates are only scaled, then floored to a cell: x 1.3 at scale 25
                    // becomes 32.5, which is cell 32.
                    float px = prec.x * scale;
                    float py = prec.y * scale;
                    float pz = prec.z * scale;


                    map.addSample((int) BoxDimensions.floor(px), (int) BoxDimensions.floor(py), (int) BoxDimensions.floor(pz), prec.getColor(), prec.getNormal());

                    processedElements++;

                    // Progress is written only every 50 points; 500 of 1000 points gives 0.5 *
                    // 0.25 = 0.125.
                    if (processedElements % 50 == 0) {
                        progress = ((double) processedElements / (double) totalElements) * stepSize;
                    }


                }
            } else {
                BlockSamples triangle = null;
                while (reader.hasMorePoints()) {


                    triangle = reader.readNextRawTriangle();

                    // Each vertex is scaled the same way as the points above.
                    float ax = triangle.first.x * scale, ay = triangle.first.y * scale, az = triangle.first.z * scale;
                    float bx = triangle.second.x * scale, by = triangle.second.y * scale, bz = triangle.second.z * scale;
                    float cx = triangle.third.x * scale, cy = triangle.third.y * scale, cz = triangle.third.z * scale;

                    // store triangle vertices
                    float[] A = new float[] { ax, ay, az };
                    float[] B = new float[] { bx, by, bz };
                    float[] C = new float[] { cx, cy, cz };

                    // compute AABB in voxel (block) coordinates and clamp to model bounds
                    int minX = (int) Math.floor(Math.min(A[0], Math.min(B[0], C[0])));
                    int maxX = (int) Math.ceil (Math.max(A[0], Math.max(B[0], C[0])));
                    int minY = (int) Math.floor(Math.min(A[1], Math.min(B[1], C[1])));
                    int maxY = (int) Math.ceil (Math.max(A[1], Math.max(B[1], C[1])));
                    int minZ = (int) Math.floor(Math.min(A[2], Math.min(B[2], C[2])));
                    int maxZ = (int) Math.ceil (Math.max(A[2], Math.max(B[2], C[2])));


                    // clamp
                    if (maxX >= newSizeX) maxX = newSizeX - 1;
                    if (maxY >= newSizeY) maxY = newSizeY - 1;
                    if (maxZ >= newSizeZ) maxZ = newSizeZ - 1;
                    if (minX < 0) minX = 0;
                    if (minY < 0) minY = 0;
                    if (minZ < 0) minZ = 0;

                    // skip empty bounding box
                    if (minX > maxX || minY > maxY || minZ > maxZ) {
                        // A triangle lying wholly outside the grid adds no samples at all, not
                        // even its vertices.
                        continue;
                    }

                    // twice the triangle area (cross product length)
                    float[] AB = new float[] { B[0] - A[0], B[1] - A[1], B[2] - A[2] };
                    float[] AC = new float[] { C[0] - A[0], C[1] - A[1], C[2] - A[2] };
                    float[] abac = BoxDimensions.cross(AB, AC);
                    // The length of AB x AC is twice the triangle's area; it is used only for the
                    // degenerate test below.
                    float area2 = BoxDimensions.length(abac);

                    // vertex colors and normals
                    {
                        // Colors are read at indices 0 to 2 when blending, so each color array
                        // needs at least three entries.
                        float[] ax_col = triangle.first.getColor();
                        float[] n_a = triangle.first.getNormal();
                        float[] bx_col = triangle.second.getColor();
                        float[] n_b = triangle.second.getNormal();
                        float[] cx_col = triangle.third.getColor();
                        float[] n_c = triangle.third.getNormal();

                        // store vertices themselves too
                        float[] a = new float[] { ax, ay, az };
                        float[] b = new float[] { bx, by, bz };
                        float[] c = new float[] { cx, cy, cz };

                        // convert positions to coords for addPoint

                        map.addSample((int) BoxDimensions.floor(a[0]), (int) BoxDimensions.floor(a[1]), (int) BoxDimensions.floor(a[2]),
                                ax_col, n_a);
                        // Vertex samples use floored positions without the clamp that limits the
                        // fill range.
                        map.addSample((int) BoxDimensions.floor(b[0]), (int) BoxDimensions.floor(b[1]), (int) BoxDimensions.floor(b[2]),
                                bx_col, n_b);
                        map.addSample((int) BoxDimensions.floor(c[0]), (int) BoxDimensions.floor(c[1]), (int) BoxDimensions.floor(c[2]),
                                cx_col, n_c);

                        // if degenerate (line or point), skip interior fill but continue to next triangle
                        if (area2 < 1e-12) {
                            // vertices already added above
                            continue;
                        }

                        // for each integer voxel center inside AABB, test if 'inside' triangle
                        for (int ix = minX; ix <= maxX; ++ix) {
                            // Only cell centers, at (ix + 0.5, iy + 0.5, iz + 0.5), are tested
                            // against the triangle.
                            for (int iy = minY; iy <= maxY; ++iy) {
                                for (int iz = minZ; iz <= maxZ; ++iz) {
                                    // treat voxel center as continuous point
                                    float px = (float) ix + 0.5f;
                                    float py = (float) iy + 0.5f;
                                    float pz = (float) iz + 0.5f;

                                    // compute barycentric coords wrt A, B, C
                                    float[] bc = BoxDimensions.barycentric(px, py, pz, A, B, C);
                                    if (bc == null) continue; // degenerate

                                    // u, v and w weight vertices A, B and C respectively, and the
                                    // colors and normals below use them in that order.
                                    float u = bc[0];
                                    float v = bc[1];
                                    float w = bc[2];

                                    // inside if all >= 0 and <= 1
                                    final float TOL = 0.0f;
                                    // TOL is zero, so a center lying exactly on an edge, where one
                                    // weight is 0, still counts, while any negative weight rejects
                                    // the cell.
                                    if (u < 0.0f - TOL || v < 0.0f - TOL || w < 0.0f - TOL) continue;
                                    if (u > 1.0f + TOL || v > 1.0f + TOL || w > 1.0f + TOL) continue;

                                    // interpolate color
                                    float r = u * ax_col[0] + v * bx_col[0] + w * cx_col[0];
                                    float g = u * ax_col[1] + v * bx_col[1] + w * cx_col[1];
                                    float blue = u * ax_col[2] + v * bx_col[2] + w * cx_col[2];
                                    float[] rgb = new float[] { r, g, blue };

                                    // average vertex normals
                                    float[] nA = n_a;
                                    float[] nB = n_b;
                                    float[] nC = n_c;
                                    float[] meanNormal;
                                    int cnt = 0;
                                    if (BoxDimensions.isNonZero(nA)) { cnt++; }
                                    if (BoxDimensions.isNonZero(nB)) { cnt++; }
                                    if (BoxDimensions.isNonZero(nC)) { cnt++; }
                                    // The vertex normals are blended only when all three are
                                    // non-zero. A blend shorter than 1e-6 is kept unnormalized.
                                    if (cnt == 3) {
                                        // interpolate from all three vertex normals
                                        float mx = 0f, my = 0f, mz = 0f;
                                        if (BoxDimensions.isNonZero(nA)) { mx += u * nA[0]; my += u * nA[1]; mz += u * nA[2]; }
                                        if (BoxDimensions.isNonZero(nB)) { mx += v * nB[0]; my += v * nB[1]; mz += v * nB[2]; }
                                        if (BoxDimensions.isNonZero(nC)) { mx += w * nC[0]; my += w * nC[1]; mz += w * nC[2]; }
                                        // normalize
                                        float len = (float) Math.sqrt(mx * mx + my * my + mz * mz);
                                        if (len > 1e-6) {
                                            mx /= len; my /= len; mz /= len;
                                        }
                                        meanNormal = new float[] { mx, my, mz };
                                    } else {
                                        // not all vertex normals available: take the first non-zero one, else the default
                                        if (BoxDimensions.isNonZero(nA)) meanNormal = nA;
                                        else if (BoxDimensions.isNonZero(nB)) meanNormal = nB;
                                        else if (BoxDimensions.isNonZero(nC)) meanNormal = nC;
                                        else meanNormal = ColorMath.defaultNormal();
                                    }

                                    // add the interior voxel point (integer coords)
                                    map.addSample(ix, iy, iz,
                                            rgb, meanNormal);
                                }
                            }
                        }

                        // progress update (advance per triangle processed)
                        processedElements++;
                        // Triangles that leave through either continue above are not counted here,
                        // but the assignment after the loop sets 0.25 anyway.
                        if (processedElements % 50 == 0) {
                            progress = (processedElements / (double) totalElements) * stepSize;
                        }
                    }
                }
            }
            // Set to the full quarter once all the input has been read, whatever the counter
            // reached.
            progress = stepSize;

        } catch(IOException e) {
            // Reports the failure in chat and in the log, then returns null instead of the partly
            // filled grid.
            PrintrMod.MC.field_1724.method_7353(class_2561.method_30163("Error streaming structure asynchronously:"), false);
            PrintrMod.LOGGER.error("Error streaming structure asynchronously: ", e);
            return null;
        }
        return map;
    }


    /**
     * Builds a class_2338 from the box's method_35415, method_35416 and method_35417 values; place
     * computes placeOrigin the same way inline.
     */
    public class_2338 toBlockPos(class_3341 bounds) {
        return new class_2338(
                bounds.method_35415(),
                bounds.method_35416(),
                bounds.method_35417()
        );
    }


    /**
     * Places an already converted file. It computes the world box, optionally snapshots it, splits
     * the converted data into chunk files, loads them into a plan and queues placement on the
     * server thread. Everything before that queueing runs on the calling thread, which is the
     * writeAndPlace worker, and a cancel returns before the next stage.
     */
    public void placeConverted(List<ArtFlagSetting> artFlagSettings) {

        class_1132 server = PrintrMod.MC.method_1576();
        if (server == null) {
            PrintrMod.LOGGER.info("No server found");
            return;
        }

        class_746 player = PrintrMod.MC.field_1724;
        if (player == null) {
            PrintrMod.LOGGER.info("No player found");
            return;
        }

        class_3218 world = server.method_3847(player.method_37908().method_27983());

        if (world == null) {
            PrintrMod.LOGGER.info("No overworld found");
            return;
        }

        // Folder for this job's chunk files, named from displayName and id; a server task deletes
        // it after placement has been queued.
        final Path chunkFolder = PathResolver.chunkFolder(getDisplayName(), id, true);
        // bounds is the box in the world for these settings and origin, while fileBounds comes
        // from the file itself. A null bounds ends the job with a chat message.
        bounds = PrintrFiles.computeBox(name, settings, origin, true);
        fileBounds = PrintrFiles.readBox(name);
        if(isCancelled()) return;
        if (bounds == null) {
            PrintrMod.MC.field_1724.method_7353(class_2561.method_30163("Invalid bounding box"), false);
            return;
        }

        // Same corner as in place, taken from the freshly computed bounds.
        placeOrigin = toBlockPos(bounds);

        Path file = PathResolver.printrFile(name);

        try (BoxReader reader = new BoxReader(file, true)) {



            // A file with no converted section stops here with only a log line; writeAndPlace
            // writes that section before calling this method.
            if (!reader.hasConvertedSection()) {
                PrintrMod.LOGGER.info("No converted data found, aborting.");
                return;
            }

            // Shared by every later stage: the Double part of each pair goes to progress and the
            // String part to status.
            Consumer<class_3545<Double, String>> updateProgress = (result) -> {
                this.progress = result.method_15442();
                this.status = result.method_15441();
            };

            Path snapshotPath = null;
            ChunkEntryCache snapshot = null;
            // Sizes above 850 get no snapshot at all, only a red chat warning; at 850 or below,
            // skipSnapshot decides. Either kind of skip jumps progress to 0.45.
            if(settings.getSize() > 850) {
                class_2561 warningMsg = class_2561.method_43470("Print may be too big to undo after placement. Placing process will continue.").method_27692(class_124.field_1061);
                PrintrMod.MC.field_1724.method_7353(warningMsg, false);
                updateProgress.accept(new class_3545<>(0.45, "Skipping Snapshot"));
            } else {
                if(skipSnapshot) {
                    updateProgress.accept(new class_3545<>(0.45, "Skipping Snapshot"));
                } else {
                    snapshotPath = PathResolver.saveFolder(getDisplayName(), id, false);
                    // Captures the blocks inside bounds before anything is changed, and reports
                    // through updateProgress while it does so.
                    snapshot = PrintHelper.createSnapshot(world, bounds, updateProgress);
                }

            }

            if(isCancelled()) return;

            // Taken from the converted reader and handed to loadChunks.
            float scaleFactor = reader.getScaleX();
            // The points are turned inside the file's box; its turned min corner lands on placeOrigin.
            PrintHelper.writeChunkFiles(world, settings, reader, chunkFolder, placeOrigin.method_10059(toBlockPos(BoxTransform.transformBox(fileBounds, settings))), bounds, fileBounds);

            if(isCancelled()) return;

            // Raw List holding the placement plan; the limit of 200, the shading, the flag
            // settings and the callback are passed straight through.
            List plan = PrintHelper.loadChunks(world, chunkFolder, bounds, scaleFactor, settings.getShading(), artFlagSettings, 200, updateProgress, this);

            // Counter shared with placeBlocks on the server thread.
            AtomicInteger placedCount = new AtomicInteger(0);

            if(isCancelled()) return;

            // Placement runs on the server thread. The finally block also runs after the catch
            // returns, so ticks resume, progress becomes 1.0 and the placement is recorded even
            // when placeBlocks throws.
            server.execute(() -> {
                try {

                    PrintHelper.placeBlocks(this, world, plan, bounds, placedCount, updateProgress, settings);

                } catch (Exception e) {
                    PrintrMod.notify("Error placing blocks: " + e.getMessage());
                    PrintrMod.LOGGER.error("Error placing blocks: ", e);
                    return;
                } finally {

                    Preloader.resumeTicks();
                    updateProgress.accept(new class_3545<>(1.0, "Done placing blocks."));

                    PrintrMod.LOGGER.info("Finished PLACING converted section");

                    recordPlacement(world);
                }
            });


            // Submitted after the placement task; placeConverted returns without waiting for
            // either task.
            server.execute(() -> {
                PathResolver.deleteRecursively(chunkFolder);
            });

            // Final copies so the snapshot thread can capture them.
            final Path finalSnapshotPath = snapshotPath;
            final ChunkEntryCache finalSnapshot = snapshot;
            // Saving runs on its own thread, in parallel with placement. The size test repeats the
            // one above, and under skipSnapshot both values are still null when passed.
            new Thread(() -> {

                if(settings.getSize() <= 850) {
                    PrintHelper.saveSnapshot(finalSnapshot, finalSnapshotPath);
                }

            }).start();


        } catch(IOException e) {
            PrintrMod.LOGGER.error("Error reading structure for printing: ", e);
        }

    }

    /**
     * Entry point for a full print. After the same server, player and world checks as place, it
     * sends a chat line whose last part carries the /stopprint command, makes this job the active
     * print and starts the worker. The worker converts the file if needed and then calls
     * placeConverted, and this method returns as soon as that thread starts.
     */
    public void writeAndPlace(List<ArtFlagSetting> artFlagSettings) {

        class_1132 server = PrintrMod.MC.method_1576();
        if (server == null) {
            PrintrMod.LOGGER.info("No server found");
            return;
        }

        class_746 player = PrintrMod.MC.field_1724;
        if (player == null) {
            PrintrMod.LOGGER.info("No player found");
            return;
        }

        class_3218 world = server.method_3847(player.method_37908().method_27983());

        if (world == null) {
            PrintrMod.LOGGER.info("No overworld found");
            return;
        }

        PrintrMod.LOGGER.info("Starting placement process");

        PrintrMod.notify("Placing "+name+"...");
        class_2561 useCommand = class_2561.method_43470("")
                .method_10852(class_2561.method_43470(PrintrMod.getModName() + " ").method_27695(class_124.field_1067, class_124.field_1060))
                .method_10852(class_2561.method_43470("➜ ").method_27695(class_124.field_1067, class_124.field_1065))
                .method_10852(class_2561.method_43470("Click here to stop placing").method_27692(class_124.field_1054)
                        .method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11750, "/stopprint"))
                                .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Stop current place")))));



        player.method_7353(useCommand, false);

        PrintrMod.getPrintHandler().setActivePrint(this);

        worker = new Thread(() -> {

            final Path points = PathResolver.printrFile(name);
            // Target size, which is also written with the grid as its quality.
            final int quality = settings.getSize();

            PcdReader reader = new PcdReader(points);

            // A missing file ends the worker with a chat message that shows the absolute path.
            if(!reader.fileExists()) {
                PrintrMod.MC.field_1724.method_7353(class_2561.method_30163("File does not exist: " + name + " | " + points.toFile().getAbsolutePath()), false);
                return;
            }

            if(reader.getScanFileInfo() != null) {
                // A converted section made at another size is cut off, and the file read again.
                reader.checkScale(settings);
                reader = new PcdReader(points);
            }
            if(isCancelled()) return;
            // Conversion runs only when the file holds no converted section; otherwise the stored
            // section is reused as it is.
            if(!reader.hasConvertedSection()) {
                SampleGrid grid = readPoints(points, settings);
                // A read error gives no grid: nothing is written, so a later print reads the model again.
                if(grid == null) return;
                // The grid is written back into the same file together with the size and shading,
                // so a later run skips readPoints.
                PrintrFiles.write(points, grid, quality, settings.getShading());
            }

            PrintrMod.LOGGER.info("Finished writing converted section");
            if(isCancelled()) return;

            // Continues on this worker thread, so all of placeConverted before its server tasks
            // runs off the server thread.
            placeConverted(artFlagSettings);
        });
        worker.start();

    }

    /**
     * Saves this print as a SavedPlace for the current server and reports it in chat; a missing
     * player returns before anything is saved. It is called on the server thread by place and by
     * the placement task in placeConverted.
     */
    public void recordPlacement(class_3218 world) {
        class_746 player = PrintrMod.MC.field_1724;
        if (player == null) {
            PrintrMod.LOGGER.info("No player found");
            return;
        }

        ArrayList<SavedPlace> places = PrintrMod.getPrintHandler().getPlacesForCurrentServer();
        if(places != null) {
            // Drops any earlier record with this id, so placing the same job again leaves a single
            // entry.
            places.removeIf((place) -> place.getId().equals(this.id));
        }
        // Stores origin rather than placeOrigin, together with the box and the settings.
        SavedPlace place = new SavedPlace(name, world, origin, bounds, id, settings);
        PrintrMod.getPrintHandler().addPlace(this, place);
        if (PrintrMod.MC.field_1724 != null) {
            PrintrMod.LOGGER.info(bounds.toString());
            PrintrMod.notify(place.getPrettyName() + " placed!");
            // The coordinates shown are those of origin.
            String posString = origin.method_10263() + ", " + origin.method_10264() + ", " + origin.method_10260();


            class_2561 placeMsg2 = class_2561.method_43470("")
                    .method_10852(class_2561.method_43470(PrintrMod.getModName() + " ").method_27695(class_124.field_1067, class_124.field_1060))
                    .method_10852(class_2561.method_43470("➜ ").method_27695(class_124.field_1067, class_124.field_1065))
                    .method_10852(class_2561.method_43470("Placed ").method_27692(class_124.field_1060))
                    .method_10852(class_2561.method_43470(place.getPrettyName()).method_27692(class_124.field_1054))
                    .method_10852(class_2561.method_43470(" at ").method_27692(class_124.field_1060))
                    .method_10852(class_2561.method_43470(posString).method_27692(class_124.field_1054));
            player.method_7353(placeMsg2, false);

            class_2561 placeMsg3 = class_2561.method_43470("")
                    .method_10852(class_2561.method_43470(PrintrMod.getModName() + " ").method_27695(class_124.field_1067, class_124.field_1060))
                    .method_10852(class_2561.method_43470("➜ ").method_27695(class_124.field_1067, class_124.field_1065))
                    .method_10852(class_2561.method_43470("If there's missing parts/holes in your structure, you can regenerate at a lower level of detail or take a more detailed scan.").method_27692(class_124.field_1054));
            player.method_7353(placeMsg3, false);

            // The "Click to remove" part runs /undoprint with this place's id.
            class_2561 placeMsg = class_2561.method_43470("")
                    .method_10852(class_2561.method_43470(PrintrMod.getModName() + " ").method_27695(class_124.field_1067, class_124.field_1060))
                    .method_10852(class_2561.method_43470("➜ ").method_27695(class_124.field_1067, class_124.field_1065))

                    .method_10852(class_2561.method_43470("Click to remove")
                            .method_27694((style) -> style.method_10977(class_124.field_1061).method_10982(true).method_10958(new class_2558(class_2558.class_2559.field_11750, "/undoprint " + place.getId()))));


            player.method_7353(placeMsg, false);

            int maxY = bounds.method_35419();

            // Warns when bounds' method_35419 exceeds the sum of the world's method_31605 and
            // method_31607; the print is kept either way.
            if(maxY > world.method_31605() + world.method_31607()) {
                class_2561 heightWarning = class_2561.method_43470("")
                        .method_10852(class_2561.method_43470(PrintrMod.getModName() + " ").method_27695(class_124.field_1067, class_124.field_1060))
                        .method_10852(class_2561.method_43470("➜ ").method_27695(class_124.field_1067, class_124.field_1065))
                        .method_10852(class_2561.method_43470("Your print was so high that some or all of it went above the world’s Y limit! Maybe undo and try placing it lower?").method_27695(class_124.field_1061, class_124.field_1056));
                player.method_7353(heightWarning, false);
            }
        }
    }



    /**
     * Sets the flag first, then interrupts the worker and clears the reference, so later
     * isCancelled calls rely on the flag alone. Calling it again only sets the flag again.
     */
    public void cancel() {
        cancelled = true;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    public boolean isCancelled() {
        // An interrupt coming from elsewhere also counts as a cancel, as long as worker is still
        // set.
        return cancelled || (worker != null && worker.isInterrupted());
    }



}
