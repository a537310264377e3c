/*
 * Converts an XYZ text file into the cached output file named from the hash, skipping the work if
 * that file exists. The file has one point per non-blank line and no count header. Fields may be
 * separated by commas, whitespace or both. Positions pass through the configured axis swap and Z
 * inversion, and an RGB triple is read from the last three fields when a line has six or more. The
 * loop counts points, keeps the first colour and tracks whether all points are grey, then records
 * these in metadata attached before the writer closes. Unlike the PTS path nothing is reported:
 * read errors escape as RuntimeException and writer errors as IOException.
 */
package app.gltf.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import shop.dream.blockprintr.files.utils.ScanType;
import shop.dream.blockprintr.files.utils.ColorFormat;
import shop.dream.blockprintr.files.utils.SupportedFileType;

public class XyzLoader implements FileConverter {
    @Override
    public void convert(
            File srcFile,
            String md5,
            Consumer<Double> onProgress
    ) throws IOException {

        Path out = PathResolver.printrFile(md5);
        // A hit returns without touching the source file.
        if (Files.exists(out)) return; // cache hit

        ConversionMetadata md = new ConversionMetadata();
        md.setFileFormat(FileFormat.XYZ);
        md.setPrimitiveType(ScanType.POINTS);
        md.setCompressed(false);

        if (SupportedFileType.XYZ.isSwapYAxisWithZ()) {
            md.addTransform(AxisFlip.SwapYAndZ);
        }
        if (SupportedFileType.XYZ.isInvertZAxis()) {
            md.addTransform(AxisFlip.InvertZ);
        }
        md.getColorInformation().setColorFormat(ColorFormat.RGB);
        md.getColorInformation().setRgbScale("0-255");
        md.getColorInformation().setGrayscale(false);
        md.getColorInformation().setUniformColorValue("UNKNOWN");

        try (MeshWriter mw = new MeshWriter(
                out,
                FileFormat.XYZ,
                1.0f,
                1.0f,
                ScanType.POINTS
        )) {
            // Counts only lines that produced a point, so blank lines do not add to the total.
            int read = 0;
            float[] firstColor = null;
            boolean allSame = true;
            boolean grayscale = true;
            float tol = 0.01f;

            try (BufferedReader br = new BufferedReader(new FileReader(srcFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    String t = line.trim();
                    // Only whitespace is trimmed, so a line like ",1,2,3" splits into an empty
                    // first field and parseDouble throws NumberFormatException.
                    if (t.isEmpty()) continue;

                    // "1, 2, 3" and "1 2 3" both give three fields, because a run of commas and
                    // spaces counts as one separator.
                    String[] parts = t.split("[,\\s]+");
                    if (parts.length < 3) {
                        // One short line aborts the whole file; the catch below wraps this
                        // IOException and rethrows it.
                        throw new IOException("XYZ line has fewer than 3 columns: " + t);
                    }

                    float x = (float) Double.parseDouble(parts[0]);
                    float y = (float) Double.parseDouble(parts[1]);
                    float z = (float) Double.parseDouble(parts[2]);
                    if (SupportedFileType.XYZ.isSwapYAxisWithZ()) {
                        float tmp = y;
                        y = z;
                        z = tmp;
                    }
                    // After the swap, so with both flags (1, 2, 3) becomes (1, 3, -2).
                    if (SupportedFileType.XYZ.isInvertZAxis()) {
                        z = -z;
                    }
                    // RGB defaults (white)
                    int r8 = 255, g8 = 255, b8 = 255;
                    // Six fields is the shortest line that carries a colour; longer lines still
                    // take the last three and ignore anything between.
                    if (parts.length >= 6) {
                        // Blue is parsed first; a failure leaves the failing channel and those
                        // after it white, e.g. "1 2 3 10 x 30" gives blue 30 but green and red
                        // 255.
                        try {
                            // Assume last three are R, G, B
                            int rawB = Integer.parseInt(parts[parts.length - 1]);
                            b8 = BoxDimensions.clamp255(rawB);
                            int rawG = Integer.parseInt(parts[parts.length - 2]);
                            g8 = BoxDimensions.clamp255(rawG);
                            int rawR = Integer.parseInt(parts[parts.length - 3]);
                            r8 = BoxDimensions.clamp255(rawR);
                        } catch (NumberFormatException ignore) {
                            // Unparsed channels stay white
                        }
                    }

                    float[] rgbNorm = new float[]{
                            r8 / 255f, g8 / 255f, b8 / 255f, 1.0f
                    };
                    if (firstColor == null) {
                        firstColor = rgbNorm;
                    } else {
                        if (Math.abs(firstColor[0] - rgbNorm[0]) > tol
                                || Math.abs(firstColor[1] - rgbNorm[1]) > tol
                                || Math.abs(firstColor[2] - rgbNorm[2]) > tol) {
                            allSame = false;
                        }
                    }
                    // Uses a tolerance of 0.01 on the 0..1 scale: 100, 102, 101 stays grey, while
                    // 100, 103, 100 does not.
                    if (!(Math.abs(rgbNorm[0] - rgbNorm[1]) < tol)
                            || !(Math.abs(rgbNorm[1] - rgbNorm[2]) < tol)) {
                        grayscale = false;
                    }
                    mw.writeRawPoint(
                            x, y, z,
                            r8, g8, b8,
                            0.0f, 0.0f, 0.0f
                    );
                    read++;
                }
            } catch (IOException ex) {
                // Not reported; the RuntimeException leaves the writer's try, which still closes
                // the MeshWriter.
                throw new RuntimeException(ex);
            }

            // An empty file gives a count of 0, and grayscale stays true because no point cleared
            // it.
            md.setPointCount(read);
            md.setHasNormals(false);
            md.setHasTextureCoordinates(false);

            // Formatted in the default locale, e.g. 255, 128, 0 gives R:1.00, G:0.50, B:0.00,
            // A:1.00.
            if (firstColor != null) {
                md.getColorInformation().setUniformColorValue(
                        String.format("R:%.2f, G:%.2f, B:%.2f, A:%.2f",
                                firstColor[0], firstColor[1], firstColor[2], firstColor[3])
                );
            } else {
                md.getColorInformation().setUniformColorValue("UNKNOWN");
            }
            md.getColorInformation().setGrayscale(grayscale);

            mw.setMetadata(md);
        }
    }
}
