/*
 * Converts a LAS/LAZ point cloud read through laszip4j into a printr model file at the resolved
 * output path, and does nothing when that file already exists. The header scale factors turn each
 * point's raw coordinates into floats, and the LAZ axis flags reorder them. Each point then goes
 * to ModelWriter with its RGB channels, declared on a 0-65535 scale. Progress stays in the 0.3 to
 * 0.8 band while points stream. The collected ConvertSettings reach the writer only after the last
 * point, once the real count is known.
 */
package app.gltf.loader;

import com.github.mreutegg.laszip4j.LASHeader;
import com.github.mreutegg.laszip4j.LASPoint;
import com.github.mreutegg.laszip4j.LASReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import shop.dream.blockprintr.PrintrMod;
import shop.dream.blockprintr.files.utils.ColorFormat;
import shop.dream.blockprintr.files.utils.ScanType;
import shop.dream.blockprintr.files.utils.SupportedFileType;

public class LasConverter implements FileConverter {

    @Override
    public void convert(File file, String outputPath, Consumer<Double> onProgress) throws IOException {
        LASReader reader = new LASReader(file);
        LASHeader header = reader.getHeader();

        double scaleX = header.getXScaleFactor();
        double scaleY = header.getYScaleFactor();
        double scaleZ = header.getZScaleFactor();

        long totalCount = header.getNumberOfPointRecords();
        long count = 0;

        // Build the absolute output path and skip if it already exists.
        Path destination = PathResolver.printrFile(outputPath);
        // An existing destination ends the call at once, so no progress is reported and nothing is
        // written or overwritten.
        if (Files.exists(destination)) {
            return;
        }

        ConvertSettings settings =  new ConvertSettings();
        settings.setFileType(SupportedFileType.LAZ);
        settings.setScanType(ScanType.POINTS);
        settings.setCompressed(true);
        // The same file-type flags are checked here and again for each point, so the transforms
        // recorded in the settings match those applied to the coordinates.
        if (SupportedFileType.LAZ.isSwapYAxisWithZ()) {
            settings.addTransform(AxisFlip.SwapYAndZ);
        }
        if (SupportedFileType.LAZ.isInvertZAxis()) {
            settings.addTransform(AxisFlip.InvertZ);
        }
        settings.getColorInfo().setColorFormat(ColorFormat.RGB);
        settings.getColorInfo().setRgbScale("0-65535");
        settings.getColorInfo().setGrayscale(false);
        settings.getColorInfo().setUniformColor("UNKNOWN");

        try (ModelWriter writer = new ModelWriter(
                destination,
                SupportedFileType.LAZ,
                0.0f, 1.0f,
                ScanType.POINTS)) {
            onProgress.accept(0.3d);
            for (LASPoint pt : reader.getPoints()) {
                count++;
                float x = (float)(pt.getX() * scaleX);
                float y = (float)(pt.getY() * scaleY);
                float z = (float)(pt.getZ() * scaleZ);
                // The swap runs before the inversion, so with both flags a point (1, 2, 3) becomes
                // (1, 3, -2).
                if (SupportedFileType.LAZ.isSwapYAxisWithZ()) {
                    float tmp = y;
                    y = z;
                    z = tmp;
                }
                if (SupportedFileType.LAZ.isInvertZAxis()) {
                    z = -z;
                }

                writer.writeRawPoint(
                        x, y, z,
                        pt.getRed(), pt.getGreen(), pt.getBlue(),
                        0.0f, 0.0f, 0.0f
                );
                // With a known total the value moves linearly from 0.3 to 0.8; for 1000 records,
                // point 250 reports 0.3 + 0.5 * 0.25 = 0.425.
                if (totalCount > 0) {
                    onProgress.accept(0.3d + (0.5d * ((double)count / totalCount)));
                } else {
                    // Still give some movement
                    if ((count % 50) == 0) {
                        // Without a header count, every 50th point measures progress against a
                        // nominal 500000 points, capped at 0.79 so it stays below the 0.8 sent
                        // after the loop; point 100000 gives 0.4.
                        onProgress.accept(Math.min(0.3d + (0.5d * ((double)count / 500000.0d)), 0.79));
                    }
                }
            }
            onProgress.accept(0.8d);
            // Metadata is set only here because the true count is known only after the loop, and
            // setScanInfo must run before the try-with-resources closes the writer.
            settings.setPointCount(count);
            settings.setHasNormals(false);
            settings.setHasUv(false);
            settings.getColorInfo().setUniformColor("NotUniform");
            writer.setScanInfo(settings);
        } catch (IOException e) {
            ConversionError conversionError = new ConversionError("Failed to convert LAZ file: " + file.getName(), "Exception: " + e.getMessage());
            PrintrMod.getConvertHandler().report(conversionError);
            e.printStackTrace();
        }
    }
}
