/*
 * Writes converted grid points into an existing .printr file and reads back the converted bounding
 * box, which placeBox and computeBox then move to a world position. Writing goes through
 * ModelWriter: startConverted is called once, then one writeConvertedPoint per grid cluster.
 * Reading first checks the file and its converted section with PcdReader, then takes the box
 * itself from BoxReader. Both placement methods keep the size of the read (and possibly
 * transformed) box and only change its corner, derived from the given center position and the
 * box's bottom-center point.
 */
package app.gltf.loader;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.class_2338;
import net.minecraft.class_3341;

import shop.dream.blockprintr.PrintrMod;

public class PrintrFiles {
    public static final String FILE_EXTENSION = ".printr";

    public static final String EXTENSION = ".printr";

    /**
     * startConverted runs before any point is written, and try-with-resources closes the writer
     * even when a write throws; an IOException is printed and the method returns normally, so
     * callers get no failure signal.
     */
    public static void write(Path printrFile, SampleGrid points, int scale, ConvertedSettings shading) {
        try (ModelWriter mw = ModelWriter.openExisting(printrFile)) {
            mw.startConverted(scale, shading);
            for (Map.Entry en : points.getClusters().entrySet()) {
                // Keys are packed grid coordinates. SampleGrid.decode turns each one back into the
                // x, y, z ints stored per converted point.
                long key = (Long) en.getKey();
                int[] xyz = SampleGrid.decode(key);
                mw.writeConvertedPoint(xyz, points.getColor(key), points.getNormal(key));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null only when the file is missing; a file without a converted section is just
     * logged, and BoxReader is still asked for its bounds.
     */
    public static class_3341 readBounds(String filename) {
        PcdReader reader = new PcdReader(PathResolver.printrFile(filename));
        if (!reader.fileExists()) {
            PrintrMod.LOGGER.warn("File does not exist: " + filename);
            return null;
        }
        if (!reader.hasConvertedSection()) {
            PrintrMod.LOGGER.warn("File does not have a converted section: " + filename);
        }
        class_3341 bounds = BoxReader.readConvertedBounds(PathResolver.printrFile(filename));
        PrintrMod.LOGGER.info("DEBUG: Converted bounding box read from file: " + bounds);
        return bounds;
    }

    /**
     * Follows the same steps as readBounds, and the box is logged through toString before it is
     * returned.
     */
    public static class_3341 readBox(String fileName) {
        PcdReader reader = new PcdReader(PathResolver.printrFile(fileName));
        if (!reader.fileExists()) {
            PrintrMod.LOGGER.warn("File does not exist: " + fileName);
            return null;
        }

        if (!reader.hasConvertedSection()) {
            PrintrMod.LOGGER.warn("File does not have a converted section: " + fileName);
        }

        // Read the converted bounds from the file as a BlockBox.
        class_3341 zeroBox = BoxReader.readConvertedBounds(PathResolver.printrFile(fileName));
        PrintrMod.LOGGER.info("DEBUG: Converted bounding box read from file: " + zeroBox.toString());
        return zeroBox;
    }

    public static class_3341 placeBox(
            String filename, PrintSettings settings, class_2338 centerPosition,
            boolean withView) {
        class_3341 zeroBox = readBounds(filename);
        // With withView, BoxTransform runs on the read box before the null check below, and the
        // transformed box is the one whose size and centroid are used.
        if (withView) {
            zeroBox = BoxTransform.transformBox(zeroBox, settings);
        }
        if (zeroBox == null) {
            return null;
        }

        // The centroid is the box's bottom-center point, so centerPosition marks where the bottom
        // middle of the placed box lands, not its volume center.
        class_2338 centroid = BoxDimensions.originBottomCenter(zeroBox);
        PrintrMod.LOGGER.info("DEBUG: ZeroBox centroid: " + centroid.toString());
        class_2338 placementPos = centerPosition.method_10059(centroid);
        PrintrMod.LOGGER.info("DEBUG: Computed placementPos: " + placementPos.toString());

        // Sizes come from the same box the centroid came from, so the placed box keeps that box's
        // extent and only its corner moves.
        int w = BoxDimensions.sizeX(zeroBox);
        int h = BoxDimensions.sizeY(zeroBox);
        int d = BoxDimensions.sizeZ(zeroBox);

        // Each max coordinate is the corner plus size minus one, matching an inclusive box: a
        // width of 4 with the corner at x = 10 gives maxX = 13, covering x = 10 to 13.
        class_3341 finalBox = new class_3341(
                placementPos.method_10263(),
                placementPos.method_10264(),
                placementPos.method_10260(),
                placementPos.method_10263() + w - 1,
                placementPos.method_10264() + h - 1,
                placementPos.method_10260() + d - 1);
        PrintrMod.LOGGER.info("DEBUG: Final computed BlockBox: " + finalBox.toString());
        return finalBox;
    }

    /**
     * With applyTransform, the transform runs on the read box before the null check below.
     */
    public static class_3341 computeBox(String fileName, PrintSettings settings, class_2338 centerPosition, boolean applyTransform) {
        class_3341 zeroBox = readBox(fileName);
        if (applyTransform) zeroBox = BoxTransform.transformBox(zeroBox, settings);

        if (zeroBox == null ) return null;

        // DEBUG: Log centroid calculation.
        class_2338 centroid = BoxDimensions.originBottomCenter(zeroBox);
        PrintrMod.LOGGER.info("DEBUG: ZeroBox centroid: " + centroid.toString());

        // Compute the corner position so that the converted box is centered at centerPosition.
        class_2338 placementPos = centerPosition.method_10059(centroid);
        PrintrMod.LOGGER.info("DEBUG: Computed placementPos: " + placementPos.toString());

        // Sizes are measured after the optional transform, so a transform that changes the extent
        // also changes the size of the final box.
        int sizeX = BoxDimensions.sizeX(zeroBox);
        int sizeY = BoxDimensions.sizeY(zeroBox);
        int sizeZ = BoxDimensions.sizeZ(zeroBox);

        // Construct the final BlockBox using the computed placement and the original size.
        class_3341 finalBox = new class_3341(placementPos.method_10263(),
                                        placementPos.method_10264(),
                                        placementPos.method_10260(),
                                        placementPos.method_10263() + sizeX - 1,
                                        placementPos.method_10264() + sizeY - 1,
                                        placementPos.method_10260() + sizeZ - 1);

        PrintrMod.LOGGER.info("DEBUG: Final computed BlockBox: " + finalBox.toString());
        return finalBox;
    }
}
