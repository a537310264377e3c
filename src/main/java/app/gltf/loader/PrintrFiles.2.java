package app.gltf.loader;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.class_2338;
import net.minecraft.class_3341;

import shop.dream.blockprintr.PrintrMod;

/**
 * Reads and appends the converted section of .printr files and derives world placement boxes from
 * the converted bounds stored in them.
 */
public class PrintrFiles {

    public static final String EXTENSION = ".printr";

    /**
     * Reopens an existing file, so the raw section must already end in RAWEND. Any IOException is
     * only printed, so callers cannot tell whether the converted section was written.
     */
    public static void write(Path savedFile_Path, PointMap points, int scale, ConvertedSettings id) {
        try (ModelWriter mw = ModelWriter.openExisting(savedFile_Path)) {
            mw.startConverted(scale, id);
            for (Map.Entry en : points.getPoints().entrySet()) {
                // Keys are packed grid coordinates. PointMap.unpack turns each one back into the
                // x, y, z ints stored per converted point.
                long key = (Long) en.getKey();
                int[] xyz = PointMap.unpack(key);
                mw.writeConvertedPoint(xyz, points.getColor(key), points.getNormal(key));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing. A file without a converted section is only warned
     * about, and its bounds are still read.
     */
    public static class_3341 readBox(String fileName) {
        PcdReader reader = new PcdReader(FilePaths.resolve(fileName));
        if (!reader.fileExists()) {
            PrintrMod.LOGGER.warn("File does not exist: " + fileName);
            return null;
        }

        if (!reader.hasConvertedSection()) {
            PrintrMod.LOGGER.warn("File does not have a converted section: " + fileName);
        }

        // Read the converted bounds from the file as a BlockBox.
        class_3341 zeroBox = BoxReader.readConvertedBounds(FilePaths.resolve(fileName));
        PrintrMod.LOGGER.info("DEBUG: Converted bounding box read from file: " + zeroBox.toString());
        return zeroBox;
    }

    /**
     * With keepDiffs, the transform runs on the read box before the null check below.
     */
    public static class_3341 computeBox(String fileName, PrintSettings settings, class_2338 mainRegPos, boolean keepDiffs) {
        class_3341 zeroBox = readBox(fileName);
        if (keepDiffs) zeroBox = BoxTransform.apply(zeroBox, settings);

        if (zeroBox == null ) return null;

        // DEBUG: Log centroid calculation.
        class_2338 centroid = BoxDimensions.getCentroid(zeroBox);
        PrintrMod.LOGGER.info("DEBUG: ZeroBox centroid: " + centroid.toString());

        // Compute the corner position so that the converted box is centered at mainRegPos.
        class_2338 placementPos = mainRegPos.method_10059(centroid);
        PrintrMod.LOGGER.info("DEBUG: Computed placementPos: " + placementPos.toString());

        int sizeX = BoxDimensions.getSizeX(zeroBox);
        int sizeY = BoxDimensions.getSizeY(zeroBox);
        int sizeZ = BoxDimensions.getSizeZ(zeroBox);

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
