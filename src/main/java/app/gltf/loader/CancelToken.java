/*
 * Tracks one print job: its name, origin, settings, owner id, progress and status, and a cancel
 * flag that the placement stages check between steps. startPlacement posts a stop link in chat and
 * starts a worker thread. If the structure file has no converted section, the worker voxelizes the
 * model with streamBlocks and writes the grid back, then calls placeConverted. placeConverted
 * computes bounds, may snapshot the region, writes and loads chunk sections, and queues block
 * placement on the server thread; registerPlacement then records the place and sends chat
 * messages. The worker writes progress and status, and render draws them as a bar.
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
import net.minecraft.class_2338;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3218;
import net.minecraft.class_332;
import net.minecraft.class_3341;
import net.minecraft.class_3545;
import net.minecraft.class_5250;
import net.minecraft.class_746;

import shop.dream.blockprintr.saves.SavedPlace;
import shop.dream.blockprintr.PrintrMod;

public class CancelToken {
    private final String name;
    private final String safeName;
    /**
     * When set and the print size is 750 or less, placeConverted takes no snapshot and reports
     * "Skipping Snapshot" at progress 0.45.
     */
    public boolean skipSnapshot = false;
    private final class_2338 origin;
    /**
     * Null until bounds have been computed, either by the server task in place or by
     * placeConverted; after that it is the anchor passed to block placement.
     */
    private class_2338 minCorner;
    public class_2338 lastPosition;
    /**
     * Read from PrintrFiles.readBounds in placeConverted and passed to writeSections together with
     * bounds.
     */
    public class_3341 fullBox;
    public PrintSettings printSettings;
    /**
     * Set by place or placeConverted; registerPlacement reads it without a null check, so a
     * placement has to set it first.
     */
    public class_3341 bounds;
    private final PrintSettings settings;
    /**
     * Keys the chunk and save folders for this job, and identifies its saved place:
     * registerPlacement removes earlier places with the same id before adding the new one.
     */
    public UUID ownerId;
    /**
     * Fraction from 0 to 1, written by the worker or server thread and read by render; volatile so
     * the drawing side sees the latest value. streamBlocks covers 0 to 0.25, and placeConverted
     * ends at 1.0.
     */
    public volatile double progress;
    public String status;
    /**
     * The thread started by startPlacement; cancel interrupts it and clears the reference.
     */
    private volatile Thread worker;
    private volatile boolean cancelled;
    /**
     * Only identity and settings are fixed here; minCorner, bounds and fullBox stay null until a
     * placement path computes them.
     */
    public CancelToken(String name, class_2338 origin, PrintSettings settings, UUID uuid) {
        this.cancelled = false;
        this.progress = 0;
        this.worker = null;
        this.status = "";
        this.name = name;
        this.safeName = PathResolver.removePrintrExtension(name);
        this.origin = origin;
        this.settings = settings;
        this.ownerId = uuid;
    }
    public String name(){
        return name;
    }
    public String safeName(){
        return safeName;
    }
    public class_2338 origin(){
        return origin;
    }
    public class_2338 minCorner(){
        return minCorner;
    }
    public class_3341 fullBox(){
        return fullBox;
    }
    public class_2338 lastPosition(){
        return lastPosition;
    }
    public class_3341 bounds(){
        return bounds;
    }
    public PrintSettings settings(){
        return settings;
    }
    /**
     * Draws a 150 by 10 bar centred horizontally at y 30, with the label centred 15 pixels above
     * it. The fill width truncates: progress 0.25 gives 150 * 0.25 = 37.5, which is drawn as 37
     * pixels.
     */
    public void render(class_332 context) {
        int width = 150;
        int height = 10;
        int x = ModContext.client.method_22683().method_4486() / 2 - width / 2;
        int y = 30;

        // Background bar
        context.method_25294(x-1, y-1, x + width + 1, y + height + 1, 0xFF000000);

        // Filled portion
        int fillWidth = (int)(width * progress);
        // Drawn after the background so the fill covers it; progress 0 draws a zero-width
        // rectangle.
        context.method_25294(x, y, x + fillWidth, y + height, 0xFF00FF00);

        // Label above bar
        String label = "Placing " + safeName + (!status.isEmpty() ? " -> " : "...") + status;
        int labelWidth = ModContext.client.field_1772.method_1727(label);
        // The label is centred using its measured width, so its x position moves as the status
        // text changes.
        int labelX = ModContext.client.method_22683().method_4486() / 2 - labelWidth / 2;
        int labelY = y - 15; // above the bar

        context.method_25303(ModContext.client.field_1772, label, labelX, labelY, 0xFFFFFF00);
    }


    /**
     * Resolves the integrated server, the player and the player's world, and returns with a log
     * line at the first one missing. The rest runs as a server task. With place false, the task
     * only computes bounds and minCorner and does not place or register anything.
     */
    public void place(boolean place){
        class_1132 server = ModContext.client.method_1576();
        if (server == null) {
            PrintrMod.LOGGER.info("No server found");
            return;
        }

        class_746 player = ModContext.client.field_1724;
        if (player == null) {
            PrintrMod.LOGGER.info("No player found");
            return;
        }
        class_3218 world = server.method_3847(player.method_37908().method_27983());
        if (world == null) {
            PrintrMod.LOGGER.info("No world found");
            return;
        }

        PrintrMod.LOGGER.info("Loading template...");

                // Bounds, placement and registration all run inside this queued task on the
                // server, not on the calling thread.
                server.execute(() -> {
                    PrintrMod.LOGGER.info("Computing bounding box...");
                    // A null result ends the task before minCorner is set, so nothing is placed or
                    // registered.
                    bounds = StructureBounds.computeBounds(name, origin);
                        if (bounds == null) {
                            PrintrMod.LOGGER.info("Invalid bounding box");
                            return;
                        }
                        minCorner = new class_2338(bounds.method_35415(), bounds.method_35416(), bounds.method_35417());
                        PrintrMod.LOGGER.info("FINISHED Computing bounding box...");
                        PrintrMod.LOGGER.info("Starting Placing...");
                        if(place){
                        PrintrMod.notify("Placing " + name + "...");
                            // When canPlace refuses, only a log line is written and the placement
                            // is not registered.
                            if (StructureLoader.canPlace(name, server, world)) {
                                StructureLoader.placeStructure(name, server, world, minCorner);

                                // Register placement
                                registerPlacement(world);
                                PrintrMod.LOGGER.info("Finished placing...");

                            } else {
                                PrintrMod.LOGGER.info("Invalid placement position");
                            }
                        }
                });
    }


    /**
     * Voxelizes the structure file into a SampleGrid so that its largest side spans about
     * getSize() voxels. This phase covers only the first quarter of the progress bar. A read
     * error returns null, and a non-positive extent returns the estimator with no samples.
     */
    public SampleGrid streamBlocks(Path structureFile, PrintSettings settings) {
        SampleGrid est = new SampleGrid();

        // Opened with false here but true in placeConverted. Try-with-resources closes the reader
        // on every exit, including the early return for bad dimensions.
        try (ConvertedSectionReader reader = new ConvertedSectionReader(structureFile, false)) {

            float bboxW = reader.getBoundsMaxX() - reader.getBoundsMinX();
            float bboxH = reader.getBoundsMaxY() - reader.getBoundsMinY();
            float bboxD = reader.getBoundsMaxZ() - reader.getBoundsMinZ();

            if (bboxW <= 0 || bboxH <= 0 || bboxD <= 0) {
                PrintrMod.LOGGER.info("Invalid dimensions: {} {} {}", bboxW, bboxH, bboxD);
                return est;
            }

            // The largest extent sets the scale. For example, extents of 2 by 1 by 0.5 with size
            // 100 give a scale of 50 and a grid of 100, 50 and 25, which becomes 101, 51 and 26
            // after the increment below.
            float maxSpan = Math.max(bboxW, Math.max(bboxH, bboxD));
            // The check above only rejects non-positive extents, so a positive but tiny span could
            // still make the scale blow up; replacing it with 1 keeps the division finite.
            if (maxSpan < 1e-9) maxSpan = 1.0f; // prevent NaN

            PrintrMod.LOGGER.info("MAX DIM: {}", maxSpan);

            float scale = settings.getSize() / maxSpan;

            // new dimensions in voxel-space
            int newW = Math.max(1, (int) Math.ceil(bboxW * scale));
            int newH = Math.max(1, (int) Math.ceil(bboxH * scale));
            int newD = Math.max(1, (int) Math.ceil(bboxD * scale));
            // The grid runs 0..size on each axis, as the corner samples do, so the far faces stay.
            newW++; newH++; newD++;
            PrintrMod.LOGGER.info("SCALE: {} QUALITY: {}", scale, settings.getSize());
            float rgbScale = reader.getScaleX();
            PrintrMod.LOGGER.info("RGBScale: {}", rgbScale);
            // Voxelization owns the first quarter of the progress bar, so every progress value
            // written here is scaled by this factor.
            double percent = 0.25;
            int blocksPlaced = 0;
            // Used as the divisor for progress. With 200 of 1000 items read, progress becomes 0.2
            // * 0.25 = 0.05.
            int totalBlocks = reader.getTotalCount();

            // POINT CLOUD BRANCH
            if (reader.isPoints()) {
                // Point-cloud input: each point is scaled and added as one sample in its cell. The
                // indices are not clamped to the grid, unlike the triangle branch.
                while (reader.hasNextRawPoint()) {
                    RawPoint p = reader.readNextRawPoint();

                    // rescale
                    float x = p.x * scale;
                    float y = p.y * scale;
                    float z = p.z * scale;

                    int ix = (int)BoxDimensions.floor(x);
                    int iy = (int)BoxDimensions.floor(y);
                    int iz = (int)BoxDimensions.floor(z);
                    est.addSample(ix, iy, iz, p.getColor(), p.getNormal());
                    blocksPlaced++;
                    // Progress is updated only every 50 items to limit writes to the shared
                    // volatile field.
                    if(blocksPlaced % 50 ==0){
                        this.progress = ((double)blocksPlaced / totalBlocks) * percent;
                    }
                }
                this.progress = percent;
                return est;
            }

            // TRIANGLE BRANCH
            while (reader.hasNextRawPoint()) {
                BlockSamples t = reader.readNextRawTriangle();

                // rescale vertices
                float ax = t.first.x * scale, ay = t.first.y * scale, az = t.first.z * scale;
                float bx = t.second.x * scale, by = t.second.y * scale, bz = t.second.z * scale;
                float cx = t.third.x * scale, cy = t.third.y * scale, cz = t.third.z * scale;

                float[] A = new float[]{ax, ay, az};
                float[] B = new float[]{bx, by, bz};
                float[] C = new float[]{cx, cy, cz};

                // integer bounding box
                int minX = (int) Math.floor(Math.min(A[0], Math.min(B[0], C[0])));
                int maxX = (int) Math.ceil (Math.max(A[0], Math.max(B[0], C[0])));
                int minY = (int) Math.floor(Math.min(A[1], Math.min(B[1], C[1])));
                int maxY = (int) Math.ceil (Math.max(A[1], Math.max(B[1], C[1])));
                int minZ = (int) Math.floor(Math.min(A[2], Math.min(B[2], C[2])));
                int maxZ = (int) Math.ceil (Math.max(A[2], Math.max(B[2], C[2])));

                // The box is clamped to the grid from 0 to size - 1; a triangle lying completely
                // outside the grid ends up with min greater than max and is skipped below.
                if (maxX >= newW) maxX = newW - 1;
                if (maxY >= newH) maxY = newH - 1;
                if (maxZ >= newD) maxZ = newD - 1;
                if (minX < 0) minX = 0;
                if (minY < 0) minY = 0;
                if (minZ < 0) minZ = 0;

                if (minX > maxX ||
                        minY > maxY ||
                        minZ > maxZ) {
                    continue;
                }

                float[] AB = new float[]{B[0] - A[0], B[1] - A[1], B[2] - A[2]};
                float[] AC = new float[]{C[0] - A[0], C[1] - A[1], C[2] - A[2]};
                float[] cross = BoxDimensions.cross(AB, AC);
                // This length is twice the triangle's area; it is only compared against 1e-12 to
                // detect degenerate triangles.
                float area = BoxDimensions.length(cross);


                // vertex normals/colors
                float[] n0 = t.first.getNormal(), c0 = t.first.getColor();
                float[] n1 = t.second.getNormal(), c1 = t.second.getColor();
                float[] n2 = t.third.getNormal(), c2 = t.third.getColor();

                // The three corners are sampled before the area check, so a zero-area triangle
                // still contributes its vertices. A triangle skipped above for an empty box
                // contributes nothing.
                est.addSample((int)BoxDimensions.floor(A[0]), (int)BoxDimensions.floor(A[1]), (int)BoxDimensions.floor(A[2]), c0, n0);
                est.addSample((int)BoxDimensions.floor(B[0]), (int)BoxDimensions.floor(B[1]), (int)BoxDimensions.floor(B[2]), c1, n1);
                est.addSample((int)BoxDimensions.floor(C[0]), (int)BoxDimensions.floor(C[1]), (int)BoxDimensions.floor(C[2]), c2, n2);

                if (area < 1e-12) continue; // still register endpoints

                // iterate bounding box
                for (int x = minX; x <= maxX; x++) {
                    for (int y = minY; y <= maxY; y++) {
                        for (int z = minZ; z <= maxZ; z++) {

                            // voxel center
                            float px = x + 0.5f;
                            float py = y + 0.5f;
                            float pz = z + 0.5f;

                            float[] bc = BoxDimensions.barycentric(px, py, pz, A, B, C);
                            if (bc == null) continue; // degenerate

                            float u = bc[0], v = bc[1], w = bc[2];

                            // must be inside triangle
                            if (u < 0 || v < 0 || w < 0) continue;
                            if (u > 1 || v > 1 || w > 1) continue;

                            // interpolate normal
                            float nx = u * n0[0] + v * n1[0] + w * n2[0];
                            float ny = u * n0[1] + v * n1[1] + w * n2[1];
                            float nz = u * n0[2] + v * n1[2] + w * n2[2];
                            float[] nor = new float[]{nx, ny, nz};

                            // interpolate color (fallback to flat if invalid)
                            float[] color;
                            // If any vertex colour fails isNonZero, blending is skipped and the
                            // first vertex colour that passes is used, or white if none passes.
                            boolean useFlat = !BoxDimensions.isNonZero(c0) || !BoxDimensions.isNonZero(c1) || !BoxDimensions.isNonZero(c2);

                            if (useFlat) {

                                if (BoxDimensions.isNonZero(c0)) color = c0;
                                else if (BoxDimensions.isNonZero(c1)) color = c1;
                                else if (BoxDimensions.isNonZero(c2)) color = c2;
                                else color = ColorMath.whiteFloat();

                            } else {
                                // The blended colour is scaled to unit length when its magnitude
                                // is above 1e-6. For example, (0.3, 0.4, 0) becomes (0.6, 0.8, 0),
                                // while (0.6, 0.8, 0) stays the same.
                                float cxv = u * c0[0] + v * c1[0] + w * c2[0];
                                float cyv = u * c0[1] + v * c1[1] + w * c2[1];
                                float czv = u * c0[2] + v * c1[2] + w * c2[2];
                                float mag = (float)Math.sqrt(cxv*cxv + cyv*cyv + czv*czv);
                                if (mag > 1e-6) {
                                    cxv /= mag;
                                    cyv /= mag;
                                    czv /= mag;
                                }
                                color = new float[]{cxv, cyv, czv};
                            }
                            // x, y and z are already integer loop indices, so these floor calls
                            // leave them unchanged.
                            est.addSample(
                                    (int)BoxDimensions.floor(x),
                                    (int)BoxDimensions.floor(y),
                                    (int)BoxDimensions.floor(z),
                                    color,
                                    nor
                            );
                        }
                    }
                }
                // Triangles skipped by either continue above are not counted. Progress is set to
                // 0.25 after the loop regardless of this count.
                blocksPlaced++;
                if(blocksPlaced % 50 ==0){
                    this.progress = ((double)blocksPlaced / totalBlocks) * percent;
                }
            }
            this.progress = percent;

        } catch (IOException e) {
            ModContext.client.field_1724.method_7353(class_2561.method_30163("Error streaming structure asynchronously:"), false);
            PrintrMod.LOGGER.error("Error streaming structure asynchronously: ", e);
            return null;
        }

        return est;
    }
    /**
     * Builds a position from the box's three coordinate accessors, the same way place builds
     * minCorner.
     */
    public class_2338 toBlockPos(class_3341 bounds) {
        return new class_2338(
                bounds.method_35415(),
                bounds.method_35416(),
                bounds.method_35417()
        );
    }
    /**
     * Runs on the worker thread when called from startPlacement. Its stages run in a fixed order,
     * with cancel checks between them: bounds, optional snapshot, section writing, chunk loading,
     * then a server task that places the blocks.
     */
    public void placeConverted(List<ArtFlagSetting> palette) {
        class_1132 server = ModContext.client.method_1576();
        if (server == null) {
            PrintrMod.LOGGER.info("No server found");
            return;
        }

        class_746 player = ModContext.client.field_1724;
        if (player == null) {
            PrintrMod.LOGGER.info("No player found");
            return;
        }

        class_3218 world = server.method_3847(player.method_37908().method_27983());
        if (world == null) {
            PrintrMod.LOGGER.info("No overworld found");
            return;
        }
        // A working folder for the chunk sections, removed by a server task queued at the end of
        // this method.
        Path chunkFolder = PathResolver.chunkFolder(safeName(), ownerId,true);
        bounds = PrintrFiles.placeBox(name, settings, origin, true);
        fullBox = PrintrFiles.readBounds(name);
        // This check comes after both bounds calls, so cancelling during them still stops the job
        // before anything is written.
        if(isCancelled()){
            return;
        }

            /* Validate bounding box */
        if (bounds == null) {
            ModContext.client.field_1724.method_7353(
                    class_2561.method_30163("Invalid bounding box"), false
            );
            return;
        }

        minCorner = toBlockPos(bounds);

            /* Open input structure */
        Path structure = PathResolver.printrFile(name);

        try (ConvertedSectionReader reader =
                     new ConvertedSectionReader(structure, true)) {

            if (!reader.hasConvertedSection()) {
                PrintrMod.LOGGER.info("No converted data found, aborting.");
                return;
            }
            // Helpers report (fraction, text) pairs through this consumer, which copies them into
            // the progress and status fields that render draws.
            Consumer<class_3545<Double, String>> log = progress -> {
                this.progress = progress.method_15442();
                this.status = progress.method_15441();
            };
            ChunkEntryCache snapshot;
            Path snapshotFile;
            // For sizes over 750 the player gets a red chat warning, no snapshot is taken, and the
            // writer thread below skips its write.
            if(settings.getSize() > 750){
                ModContext.client.field_1724.method_7353(class_2561.method_43470("Print may be too big to undo after placement. Placing process will continue.").method_27692(class_124.field_1061), false);
                snapshotFile = null;

                snapshot = null;

                log.accept(new class_3545<>(0.45, "Skipping Snapshot"));
            } else {
                if(!skipSnapshot){
                    snapshotFile = PathResolver.saveFolder(safeName(), ownerId, false);

                    // Captured here, before any blocks change, because block placement only
                    // happens later in the server task.
                    snapshot = ChunkSnapshotter.createSnapshot(world, bounds, log);

                } else {
                    snapshotFile = null;

                    snapshot = null;

                    log.accept(new class_3545<>(0.45, "Skipping Snapshot"));
                }
            }
            if(isCancelled()){
                return;
            }

            float rgbScale = reader.getScaleX();
            // Sections have to be written into chunkFolder before loadChunks reads them back into
            // a placement list.
            ChunkSnapshotter.writeSections(world, settings, reader, chunkFolder, minCorner, bounds, fullBox);
            // after placing sections, plan the blocks
            if(isCancelled()){
                return;
            }
            List placements = ChunkSnapshotter.loadChunks(world, chunkFolder, bounds, rgbScale, settings.getShading(), palette, 200, log, this);

            // A shared counter handed to placeBlocks along with the placement list.
            AtomicInteger index = new AtomicInteger(0);
            if(isCancelled()){
                return;
            }
            // The finally block always resumes ticks, sets progress to 1.0 and registers the
            // placement, even after an exception in placeBlocks.
            server.execute(() -> {
                try {
                    ChunkSnapshotter.placeBlocks(this, world, placements, bounds, index, log, settings);
                } catch (Exception e){
                    PrintrMod.notify("Error placing blocks: " + e.getMessage());
                    PrintrMod.LOGGER.error("Error placing blocks: ", e);
                } finally {
                    Preloader.resumeTicks();
                    log.accept(new class_3545<>(1.0, "Done placing blocks."));
                    PrintrMod.LOGGER.info("Finished PLACING converted section");
                    registerPlacement(world);
                }
            });


                // Queued on the server after the placement task, so the chunk folder is deleted
                // from the server side.
                server.execute(()->{
                    PathResolver.deleteRecursively(chunkFolder);
                });

            // The snapshot is written on its own thread so the file write does not hold up this
            // method; it is skipped when the size is over 750.
            new Thread(()->{
                if(settings.getSize() <= 750) ChunkSnapshotter.writeSnapshot(snapshot, snapshotFile);
            }).start();
        } catch (IOException e) {
            PrintrMod.LOGGER.error("Error reading structure for printing: ", e);
        }

    }

/**
 * Checks for the server, player and world, posts a chat line whose click runs /stopprint, then
 * does all loading and conversion on a new worker thread so the calling thread is not blocked.
 */
public void startPlacement(List<ArtFlagSetting> palette) {
    class_1132 server = ModContext.client.method_1576();
    if (server == null) {
        PrintrMod.LOGGER.info("No server found");
        return;
    }

    class_746 player = ModContext.client.field_1724;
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
    PrintrMod.notify("Placing " + name + "...");
    // The message is built from the mod name, an arrow and a clickable "Click to stop placing"
    // part that has hover text.
    class_5250 canceltext = class_2561.method_43470("")
            .method_10852(class_2561.method_43470(PrintrMod.getModName() + " ").method_27695(new class_124[]{class_124.field_1067, class_124.field_1060}))
            .method_10852(class_2561.method_43470("\u279c ").method_27695(new class_124[]{class_124.field_1067, class_124.field_1065}))
            .method_10852(class_2561.method_43470("Click to stop placing")
                    .method_27692(class_124.field_1054)
                    .method_27694(style -> style
                            .method_10958(new class_2558(class_2558.class_2559.field_11750, "/stopprint"))
                            .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Stop current place")))));
    player.method_7353(canceltext, false);
    // Reads the structure file, converts it if it has no converted section, then runs
    // placeConverted on this same thread.
    this.worker = new Thread(()-> {
        Path structureFile = PathResolver.printrFile(this.name);
        int quality = this.settings.getSize();
        PcdReader structure = new PcdReader(structureFile);
        // PcdReader is used here only to check that the file exists and whether it already holds
        // converted data.
        if(!structure.fileExists()){
            ModContext.client.field_1724.method_7353(
                    class_2561.method_30163("File does not exist"), false
            );
            return;
        }
        if(isCancelled()){
            return;
        }
        if(!structure.hasConvertedSection()){
            SampleGrid grid = streamBlocks(structureFile, settings);
            // A read error gives no grid: nothing is written, so a later print reads the model again.
            if (grid == null) return;
            // Writes the grid with the chosen size and shading into the structure file, so
            // placeConverted can find the converted section.
            PrintrFiles.write(structureFile, grid, quality, settings.getShading());

        }
        PrintrMod.LOGGER.info("Finished writing converted section");

        // Cancellation takes effect only at checks like this one and inside helpers that receive
        // this token.
        if (this.isCancelled()) {
            return;
        }


        placeConverted(palette);
    });
    this.worker.start();
}

    /**
     * Replaces any saved place with this job's ownerId by a new record, then sends chat messages
     * for the result and for undo. bounds must already be set.
     */
    public void registerPlacement(class_3218 world){
        class_746 player = ModContext.client.field_1724;
        if (player == null) {
            PrintrMod.LOGGER.info("No player found");
            return;
        }
        ArrayList<SavedPlace> structures = PrintrMod.getPrintHandler().getPlacesForCurrentServer();
        // When the current server has no list, nothing is removed and the new place is still
        // added.
        if(structures!=null) structures.removeIf(t -> t.getId().equals(ownerId));

        // The record stores origin, not minCorner, together with bounds and settings.
        SavedPlace ps = new SavedPlace(name, world, origin, bounds, ownerId, settings);
        PrintrMod.getPrintHandler().addPlace(null, ps);
        if (ModContext.client.field_1724 != null) {
            PrintrMod.LOGGER.info(bounds.toString());
            PrintrMod.notify(ps.getName() + " placed!");
            // Formats the origin as "x, y, z" for the chat line.
            String placePos = origin.method_10263() + ", " + origin.method_10264() + ", " + origin.method_10260();
            class_5250 base =
                    class_2561.method_43470("")
                            .method_10852(class_2561.method_43470(PrintrMod.getModName() +" ").method_27695(new class_124[]{class_124.field_1067, class_124.field_1060}))
                            .method_10852(class_2561.method_43470("\u279c ").method_27695(new class_124[]{class_124.field_1067, class_124.field_1065}))
                            .method_10852(class_2561.method_43470("Placed ").method_27692(class_124.field_1060))
                            .method_10852(class_2561.method_43470(ps.getName()).method_27692(class_124.field_1054))
                            .method_10852(class_2561.method_43470(" at ").method_27692(class_124.field_1060))
                            .method_10852(class_2561.method_43470(placePos).method_27692(class_124.field_1054));

            player.method_7353(base, false);

            class_5250 detail =
                    class_2561.method_43470("")
                            .method_10852(class_2561.method_43470(PrintrMod.getModName() +" ").method_27695(new class_124[]{class_124.field_1067, class_124.field_1060}))
                            .method_10852(class_2561.method_43470("\u279c ").method_27695(new class_124[]{class_124.field_1067, class_124.field_1065}))
                            .method_10852(class_2561.method_43470("If there's missing parts/holes in your structure, you can regenerate at a lower level of detail or take a more detailed scan.")
                                    .method_27692(class_124.field_1054));

            player.method_7353(detail, false);

            // Clicking this line runs /undoprint with this place's id.
            class_5250 undo =
                    class_2561.method_43470("")
                            .method_10852(class_2561.method_43470(PrintrMod.getModName() +" ").method_27695(new class_124[]{class_124.field_1067, class_124.field_1060}))
                            .method_10852(class_2561.method_43470("\u279c ").method_27695(new class_124[]{class_124.field_1067, class_124.field_1065}))
                            .method_10852(class_2561.method_43470("Click to remove")
                                    .method_27694(style -> style
                                            .method_10977(class_124.field_1061)
                                            .method_10982(true)
                                            .method_10958(new class_2558(class_2558.class_2559.field_11750,
                                                    "/undoprint " + ps.getId()))));

            player.method_7353(undo, false);

            // The height warning is sent only when this bound of the box is greater than the sum
            // of the two world values compared here.
            if( bounds.method_35419() > world.method_31605() + world.method_31607()){
                class_5250 warning =
                        class_2561.method_43470("")
                                .method_10852(class_2561.method_43470(PrintrMod.getModName() +" ").method_27695(new class_124[]{class_124.field_1067, class_124.field_1060}))
                                .method_10852(class_2561.method_43470("\u279c ").method_27695(new class_124[]{class_124.field_1067, class_124.field_1065}))
                                .method_10852(class_2561.method_43470("Your print was so high that some or all of it went above the world\u2019s Y limit! Maybe undo and try placing it lower?")
                                        .method_27695(new class_124[]{class_124.field_1061, class_124.field_1056}));

                player.method_7353(warning, false);
            }
        }
    }
    /**
     * Sets the flag and interrupts the worker, then drops the reference, so later checks rely on
     * the flag.
     */
    public void cancel() {
        this.cancelled = true;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    /**
     * True once cancel has run, or while the worker thread is marked as interrupted.
     */
    public boolean isCancelled() {
        return cancelled || (worker != null && worker.isInterrupted());
    }
}
