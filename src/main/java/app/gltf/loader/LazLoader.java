/*
 * Converts a LAZ point cloud into a cached output file named from the given hash, writing each
 * point in one pass as it is read. It returns at once if that file already exists. Otherwise it
 * fills a ConversionMetadata, streams every point through the configured axis swap and inversion
 * into a MeshWriter, and reports progress from 0.30 to 0.80. The metadata is attached before the
 * writer closes. IOExceptions raised inside the writer block are reported and logged, not
 * rethrown.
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
import shop.dream.blockprintr.files.utils.ScanType;
import shop.dream.blockprintr.files.utils.ColorFormat;
import shop.dream.blockprintr.files.utils.SupportedFileType;

/**
 * Single-pass LAZ -> MeshWriter<br>
 * No scanning pass needed. Streams points directly.
 */
public class LazLoader implements FileConverter {
    @Override
    public void convert(File f,
                  String md5,
                  Consumer<Double> onProgress) throws IOException {

        LASReader reader = new LASReader(f);
        LASHeader h = reader.getHeader();
        double sx = h.getXScaleFactor();
        double sy = h.getYScaleFactor();
        double sz = h.getZScaleFactor();
        long total = h.getNumberOfPointRecords(); // may be 0
        long read = 0L;

        Path out = PathResolver.printrFile(md5);
        // The header has already been read here, but a hit returns with no progress calls and no
        // metadata changes.
        if (Files.exists(out)) return; // cache hit

        // Prepare metadata
        ConversionMetadata md = new ConversionMetadata();
        md.setFileFormat(FileFormat.LAZ);
        md.setPrimitiveType(ScanType.POINTS);
        md.setCompressed(true);

        // Recorded in the same order the loop applies them: swap first, then inversion.
        if (SupportedFileType.LAZ.isSwapYAxisWithZ())  md.addTransform(AxisFlip.SwapYAndZ);
        if (SupportedFileType.LAZ.isInvertZAxis()) md.addTransform(AxisFlip.InvertZ);

        md.getColorInformation().setColorFormat(ColorFormat.RGB);
        md.getColorInformation().setRgbScale("0-65535");
        md.getColorInformation().setGrayscale(false);
        md.getColorInformation().setUniformColorValue("UNKNOWN");

        try (MeshWriter mw = new MeshWriter(
                out, FileFormat.LAZ, 0f, 1f, ScanType.POINTS)) {

            onProgress.accept(0.30d); // conversion started

            // Single pass: add points
            for (LASPoint p : reader.getPoints()) {
                // Counted before writing, so once the loop ends, read equals the number of points
                // handed to the writer.
                read++;

                // Each coordinate is only multiplied by its header scale factor.
                float x = (float) (p.getX() * sx);
                float y = (float) (p.getY() * sy);
                float z = (float) (p.getZ() * sz);

                // Axis transforms
                if (SupportedFileType.LAZ.isSwapYAxisWithZ()) {
                    float tmp = y;
                    y = z;
                    z = tmp;
                }
                // Inversion acts after the swap, so it negates the original Y: with both flags,
                // (1, 2, 3) becomes (1, 3, -2).
                if (SupportedFileType.LAZ.isInvertZAxis()) {
                    z = -z;
                }

                // RGB 0-65535
                int r = p.getRed();
                int g = p.getGreen();
                int b = p.getBlue();

                // Add one vertex, the last three values are zero
                mw.writeRawPoint(
                        x, y, z,
                        r, g, b,
                        0f, 0f, 0f
                );

                // With a known total the fraction is exact: 250 of 1000 points gives 0.30 + 0.50 *
                // 0.25 = 0.425.
                if (total > 0) {
                    // 30% + up to 50% based on progress
                    double prog = 0.30d + 0.50d * ((double) read / (double) total);
                    onProgress.accept(prog);
                } else {
                    // Total unknown: give a growing progress, up to ~0.8
                    if ((read % 50L) == 0L) {
                        // Assumes 500000 points for the curve: 100000 points gives 0.40, and the
                        // 0.79 cap keeps this below the 0.80 sent after the loop.
                        double estimated;
                        estimated = 0.30d + 0.50d * Math.min(1.0d, read / 500000.0d);
                        onProgress.accept(Math.min(estimated, 0.79d));
                    }
                }
            }

            onProgress.accept(0.80d); // point cloud written

            // Uses the counted points, not the header count, so a header total of 0 still yields
            // the true number.
            md.setPointCount(read);
            md.setHasNormals(false);
            md.setHasTextureCoordinates(false);

            // We do not compute grayscale/uniform here
            md.getColorInformation().setUniformColorValue("NotUniform");

            // Attached inside the try, before the MeshWriter is closed.
            mw.setMetadata(md);
        } catch (IOException ex) {
            // Reported and printed but not rethrown, so the caller sees a normal return; anything
            // thrown before the try propagates to the caller instead.
            ConversionError err = new ConversionError(
                    "Failed to convert LAZ file: " + f.getName(),
                    "Exception: " + ex.getMessage()
            );
            PrintrMod.getConvertHandler().report(err);
            ex.printStackTrace();
        }
    }
}
