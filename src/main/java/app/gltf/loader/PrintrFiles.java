package app.gltf.loader;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.class_2338;
import net.minecraft.class_3341;

public class PrintrFiles {
    public static final String FILE_EXTENSION = ".printr";

    public static void write(
            Path path,
            ColorEstimator colorEstimator,
            int settingsVersion, ColorSettings colorSettings) {
        try (MeshWriter writer = MeshWriter.open(path)) {
            writer.writeHeader(settingsVersion, colorSettings);
            // Writes one point for each cluster key, as the writer stores them: position unpacked
            // from the long key, with its estimated colour and normal. IOException is printed and
            // not passed on.
            for (Map.Entry entry : colorEstimator.getClusters().entrySet()) {
                long key = (Long) entry.getKey();
                writer.writePoint(
                        ColorEstimator.unpackPosition(key),
                        colorEstimator.getColor(key),
                        colorEstimator.getNormal(key));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static class_3341 readBounds(String filename) {
        SectionFile sectionFileE = new SectionFile(PathResolver.resolve(filename));
        if (!sectionFileE.exists()) {
            Logger2.LOGGER.warn("File does not exist: " + filename);
            return null;
        }
        // The missing converted section is only logged; readBox then returns null for such files.
        if (!sectionFileE.hasConvertedSection()) {
            Logger2.LOGGER.warn("File does not have a converted section: " + filename);
        }
        class_3341 bounds = ConvertedSectionReader.readBox(PathResolver.resolve(filename));
        Logger2.LOGGER.info("DEBUG: Converted bounding box read from file: " + bounds);
        return bounds;
    }

    public static class_3341 placeBox(
            String filename, ImageSettings settings, class_2338 centerPosition,
            boolean withView) {
        class_3341 zeroBox = readBounds(filename);
        // The transform runs before the null check, so it is given a null box when no bounds were
        // read.
        if (withView) {
            zeroBox = BlockTransformer.transform(zeroBox, settings);
        }
        if (zeroBox == null) {
            return null;
        }

        class_2338 centroid = BoxGeometry.centroid(zeroBox);
        Logger2.LOGGER.info("DEBUG: ZeroBox centroid: " + centroid.toString());
        // Offsets the box so its centroid lands on centerPosition. The final box keeps the source
        // size, with inclusive max corners, hence the minus one: width 10 from x 5 gives 5..14.
        class_2338 placementPos = centerPosition.method_10059(centroid);
        Logger2.LOGGER.info("DEBUG: Computed placementPos: " + placementPos.toString());

        int w = BoxGeometry.width(zeroBox);
        int h = BoxGeometry.height(zeroBox);
        int d = BoxGeometry.depth(zeroBox);

        class_3341 finalBox = new class_3341(
                placementPos.method_10263(),
                placementPos.method_10264(),
                placementPos.method_10260(),
                placementPos.method_10263() + w - 1,
                placementPos.method_10264() + h - 1,
                placementPos.method_10260() + d - 1);
        Logger2.LOGGER.info("DEBUG: Final computed BlockBox: " + finalBox.toString());
        return finalBox;
    }

}
