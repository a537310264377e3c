/*
 * Converts a PTS text file into the cached output file named from the hash, skipping the work if
 * that file exists. The file's first line gives the point count, and each later non-blank line
 * gives one point. Each position goes through the configured axis swap and Z inversion. Its colour
 * comes from the last three fields, clamped, or is white when they are absent, and it is written
 * with the position to a MeshWriter. While reading, it tracks the first point's colour and whether
 * every point is grey, then stores both with the count in metadata attached before the writer
 * closes. Read errors are reported and rethrown wrapped; writer errors are reported and logged
 * only.
 */
package app.gltf.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import shop.dream.blockprintr.PrintrMod;
import shop.dream.blockprintr.files.utils.ScanType;
import shop.dream.blockprintr.files.utils.ColorFormat;
import shop.dream.blockprintr.files.utils.SupportedFileType;

public class PtsLoader implements FileConverter {
    @Override
    public void convert(File srcFile,
                  String md5,
                  Consumer<Double> onProgress) throws IOException {

        Path out = PathResolver.printrFile(md5);
        // A hit returns without reading the source or reporting progress.
        if (Files.exists(out))
            return; // cache hit

        // Prepare metadata
        ConversionMetadata md = new ConversionMetadata();
        md.setFileFormat(FileFormat.PTS);
        md.setPrimitiveType(ScanType.POINTS);
        md.setCompressed(false);

        // Listed in the order the loop applies them: swap, then inversion.
        if (SupportedFileType.PTS.isSwapYAxisWithZ()) {
            md.addTransform(AxisFlip.SwapYAndZ);
        }
        if (SupportedFileType.PTS.isInvertZAxis()) {
            md.addTransform(AxisFlip.InvertZ);
        }

        md.getColorInformation().setColorFormat(ColorFormat.RGB);
        md.getColorInformation().setRgbScale("0-255");
        md.getColorInformation().setGrayscale(false);
        md.getColorInformation().setUniformColorValue("UNKNOWN");

        // Open MeshWriter
        try (MeshWriter mw = new MeshWriter(
                out,
                FileFormat.PTS,
                1.0f,
                1.0f,
                ScanType.POINTS)) {

            // Read all points
            try (BufferedReader br = new BufferedReader(new FileReader(srcFile))) {
                // The count line is required; a missing, non-integer or below-1 count fails the
                // whole file before any point is written.
                String line = br.readLine();
                if (line == null) {
                    throw new IOException("Empty .pts file (no first line for point count).");
                }
                String trimmed = line.trim();
                int expectedCount;
                try {
                    // parseInt rejects decimals and values outside int range, so "12.0" or
                    // "3000000000" fail here.
                    expectedCount = Integer.parseInt(trimmed);
                } catch (NumberFormatException e) {
                    throw new IOException("First line of .pts must be an integer (# of points), got: " + trimmed);
                }
                if (expectedCount < 1) {
                    throw new IOException("Invalid point count in .pts: " + expectedCount);
                }

                float[] firstColor = null;
                boolean allSame = true;
                boolean grayscale = true;
                // 0.01 on the 0..1 scale is about 2.55 out of 255: channels 2 apart compare equal,
                // while 3 apart do not (3 / 255 is about 0.0118).
                float tol = 0.01f;

                // Exactly expectedCount points are written and any later lines are never read, so
                // the header count stored below equals the points written.
                for (int i = 0; i < expectedCount; i++) {
                    line = br.readLine();
                    if (line == null) {
                        throw new IOException("Not enough lines in .pts (expected " + expectedCount + " total).");
                    }
                    String t = line.trim();
                    if (t.isEmpty()) {
                        // Blank lines do not use up a point slot; decrementing i repeats the
                        // iteration.
                        i--;
                        continue;
                    }
                    String[] parts = t.split("\\s+");
                    if (parts.length < 3) {
                        // Only the first three fields are positions; a malformed one makes
                        // Double.parseDouble throw NumberFormatException, which neither catch
                        // handles, so it leaves convert unreported.
                        throw new IOException("Each point line must have at least X, Y, Z. Found: " + t);
                    }

                    // Parse position
                    float x = (float) Double.parseDouble(parts[0]);
                    float y = (float) Double.parseDouble(parts[1]);
                    float z = (float) Double.parseDouble(parts[2]);

                    // Axis transforms
                    if (SupportedFileType.PTS.isSwapYAxisWithZ()) {
                       float tmp = y;
                        y = z;
                        z = tmp;
                    }
                    if (SupportedFileType.PTS.isInvertZAxis()) {
                        // Applied after the swap, so with both flags (1, 2, 3) becomes (1, 3, -2).
                        z = -z;
                    }

                    // RGB defaults
                    int r8 = 255, g8 = 255, b8 = 255;
                    // A colour needs at least six fields; with seven, such as position, one extra
                    // value and RGB, the middle field is ignored.
                    int extraCount = parts.length - 3; // possible leftover fields
                    if (extraCount >= 3) {
                        // Parses blue, then green, then red; a failure keeps 255 for the failing
                        // channel and those after it, so "... 10 x 30" yields blue 30 but green
                        // and red 255.
                        try {
                            // The last three fields are RGB
                            int rawB = Integer.parseInt(parts[parts.length - 1]);
                            b8 = BoxDimensions.clamp255(rawB);
                            int rawG = Integer.parseInt(parts[parts.length - 2]);
                            g8 = BoxDimensions.clamp255(rawG);
                            int rawR = Integer.parseInt(parts[parts.length - 3]);
                            r8 = BoxDimensions.clamp255(rawR);
                        } catch (NumberFormatException ignore) {
                            // Unparsed channels keep 255
                        }
                    }

                    // Alpha is fixed at 1.0; e.g. 255, 128, 0 becomes 1.0, about 0.502, 0.0.
                    float[] rgbNorm = new float[]{r8 / 255f, g8 / 255f, b8 / 255f, 1.0f};
                    if (firstColor == null) {
                        firstColor = rgbNorm; // store first for uniform color
                    } else {
                        if (Math.abs(firstColor[0] - rgbNorm[0]) > tol
                                || Math.abs(firstColor[1] - rgbNorm[1]) > tol
                                || Math.abs(firstColor[2] - rgbNorm[2]) > tol) {
                            allSame = false;
                        }
                    }

                    // Check grayscale (r = g = b within tolerance)
                    if (!(Math.abs(rgbNorm[0] - rgbNorm[1]) < tol) ||
                            !(Math.abs(rgbNorm[1] - rgbNorm[2]) < tol)) {
                        // One non-grey point clears the flag for the whole file, and it is never
                        // set again.
                        grayscale = false;
                    }

                    // Write one vertex, the last three values are zero
                    mw.writeRawPoint(
                            x, y, z,
                            r8, g8, b8,
                            0.0f, 0.0f, 0.0f
                    );
                }             

                // Store total points read
                md.setPointCount(expectedCount);
                md.setHasNormals(false);
                md.setHasTextureCoordinates(false);

                // If firstColor is non-null, store it as the uniform color value
                if (firstColor != null) {
                    // Formatted with two decimals in the default locale, e.g. 255, 128, 0 gives
                    // R:1.00, G:0.50, B:0.00, A:1.00.
                    md.getColorInformation().setUniformColorValue(
                            String.format("R:%.2f, G:%.2f, B:%.2f, A:%.2f",
                                    firstColor[0], firstColor[1], firstColor[2], firstColor[3]));
                } else {
                    md.getColorInformation().setUniformColorValue("UNKNOWN");
                }

                // If only (r == g == b) was true throughout => grayscale
                md.getColorInformation().setGrayscale(grayscale);

                // Set inside both try blocks, so any failure above leaves the metadata unattached.
                mw.setMetadata(md);
            } catch (IOException ex) {
                ConversionError err = new ConversionError(
                        "Failed to convert PTS file: " + srcFile.getName(),
                        "Exception: " + ex.getMessage());
                PrintrMod.getConvertHandler().report(err);
                // The wrapped exception is not an IOException, so the outer catch lets it pass;
                // try-with-resources still closes the writer, and the error is reported once.
                throw new RuntimeException(ex);
            }
        } catch (IOException ex) {
            ConversionError err = new ConversionError(
                    "Failed to convert PTS file: " + srcFile.getName(),
                    "Exception: " + ex.getMessage());
            PrintrMod.getConvertHandler().report(err);
            // Reached for failures creating or closing the MeshWriter; these are reported and
            // printed, and convert returns normally.
            ex.printStackTrace();
        }
    }
}
