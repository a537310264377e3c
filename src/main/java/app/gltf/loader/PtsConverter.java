/*
 * Converts a PTS text point cloud into a printr model file, and does nothing when the destination
 * already exists. The first line gives the point count, and exactly that many non-blank lines are
 * then parsed as X Y Z with optional trailing RGB. Each point is adjusted by the PTS axis flags
 * and written one at a time. While reading, the code tracks the first point's color and whether
 * every point is gray. Those findings and the declared count go into ConvertSettings, which are
 * passed to the writer after the last point. IOExceptions raised while reading are reported to the
 * convert handler and then surface as RuntimeException.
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
import shop.dream.blockprintr.files.utils.ColorFormat;
import shop.dream.blockprintr.files.utils.ScanType;
import shop.dream.blockprintr.files.utils.SupportedFileType;

public class PtsConverter implements FileConverter {
    @Override
    public void convert(File file, String outputPath, Consumer<Double> onProgress) throws IOException {
        Path destination = PathResolver.printrFile(outputPath);
        // An existing destination skips the whole conversion without touching the file.
        if (Files.exists(destination)) {
            return;
        }

        ConvertSettings settings = new ConvertSettings();
        settings.setFileType(SupportedFileType.PTS);
        settings.setScanType(ScanType.POINTS);
        settings.setCompressed(false);
        if (SupportedFileType.PTS.isSwapYAxisWithZ()) {
            settings.addTransform(AxisFlip.SwapYAndZ);
        }
        if (SupportedFileType.PTS.isInvertZAxis()) {
            settings.addTransform(AxisFlip.InvertZ);
        }
        settings.getColorInfo().setColorFormat(ColorFormat.RGB);
        settings.getColorInfo().setRgbScale("0-255");
        settings.getColorInfo().setGrayscale(false);
        settings.getColorInfo().setUniformColor("UNKNOWN");

        try (ModelWriter writer = new ModelWriter(
                destination,
                SupportedFileType.PTS,
                1.0f, 1.0f,
                ScanType.POINTS)) {
            // The reader is nested inside the writer's try, so it closes before the writer does,
            // and any IOException in this block is handled by the inner catch.
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                // First line is # of points
                String firstLine = reader.readLine();
                if (firstLine == null) {
                    throw new IOException("Empty .pts file (no first line for point count).");
                }
                firstLine = firstLine.trim();
                int pointCount;
                try {
                    // Only a plain integer is accepted; a header such as "1200 points" or "1.2e3"
                    // aborts the conversion.
                    pointCount = Integer.parseInt(firstLine);
                } catch (NumberFormatException ex) {
                    throw new IOException("First line of .pts must be an integer (# of points), got: " + firstLine);
                }
                // A zero or negative count is rejected, which guarantees the loop below runs at
                // least once.
                if (pointCount < 1) {
                    throw new IOException("Invalid point count in .pts: " + pointCount);
                }

                float[] pointColor = null;
                int colorCount = 1;
                boolean grayscale = true;
                float EPSILON = 0.01f;
                // Then read exactly pointCount non-empty lines of data
                for (int i = 0; i < pointCount; i++) {
                    String line = reader.readLine();
                    if (line == null) {
                        throw new IOException("Not enough lines in .pts (expected " + pointCount + " total).");
                    }
                    line = line.trim();
                    if (line.isEmpty()) {
                        // skip empty
                        i--;
                        continue;
                    }
                    String[] parts = line.split("\\s+");
                    if (parts.length < 3) {
                        throw new IOException("Each point line must have at least X, Y, Z. Found: " + line);
                    }
                    // Coordinates that do not parse as double throw NumberFormatException, which
                    // neither catch here handles, so it leaves convert without being reported.
                    float x = (float) Double.parseDouble(parts[0]);
                    float y = (float) Double.parseDouble(parts[1]);
                    float z = (float) Double.parseDouble(parts[2]);
                    // As in the other converters, the swap precedes the inversion, so (1, 2, 3)
                    // becomes (1, 3, -2) when both flags are set.
                    if (SupportedFileType.PTS.isSwapYAxisWithZ()) {
                        float tmp = y;
                        y = z;
                        z = tmp;
                    }
                    if (SupportedFileType.PTS.isInvertZAxis()) {
                        z = -z;
                    }

                    // Defaults if no color info
                    int colorX = 255;
                    int colorY = 255;
                    int colorZ = 255;

                    // Check if color info present
                    int extra = parts.length - 3;
                    // Colors are read only when there are six or more columns, and always from the
                    // last three, so middle columns such as an intensity value are skipped; four
                    // or five columns keep white.
                    if (extra >= 3) {
                        // We assume the last 3 are R, G, B
                        try {
                            // Blue is parsed first, then green, then red, so a failure keeps the
                            // channels already parsed: in "1 2 3 x 20 30" blue is 30 and green 20,
                            // but red stays 255.
                            colorZ = BoxDimensions.clamp255(Integer.parseInt(parts[parts.length - 1]));
                            colorY = BoxDimensions.clamp255(Integer.parseInt(parts[parts.length - 2]));
                            colorX = BoxDimensions.clamp255(Integer.parseInt(parts[parts.length - 3]));
                        } catch (NumberFormatException ignored) {
                            // If color is malformed, keep the remaining defaults
                        }
                    }

                    // This normalized copy feeds only the color statistics; the writer still
                    // receives the integer channels.
                    float[] color = new float[]{
                            colorX / 255f,
                            colorY / 255f,
                            colorZ / 255f,
                            1
                    };

                    // The first point's color becomes the reported uniform color; later colors
                    // differing by more than 0.01 only bump colorCount.
                    if (pointColor == null) {
                        pointColor = color;
                    } else if (Math.abs(pointColor[0] - color[0]) > EPSILON
                            || Math.abs(pointColor[1] - color[1]) > EPSILON
                            || Math.abs(pointColor[2] - color[2]) > EPSILON) {
                        colorCount++; // New color detected
                    }
                    // A point counts as gray when its channels lie within 0.01 of each other:
                    // (100, 102, 101)/255 differ by at most 0.008 and pass, while (100, 103, 100)
                    // differ by 0.012 and clear the flag for the whole file.
                    if (!((Math.abs(color[0] - color[1]) < EPSILON) && (Math.abs(color[1] - color[2]) < EPSILON))) {
                        grayscale = false;
                    }

                    writer.writeRawPoint(
                            x, y, z,
                            colorX, colorY,colorZ,
                            0.0f, 0.0f, 0.0f
                    );
                }
                // The header count is stored directly, which is safe because the loop throws
                // unless it reads exactly that many data lines.
                settings.setPointCount(pointCount);
                settings.setHasNormals(false);
                settings.setHasUv(false);
                // pointColor is always set by now, since at least one point was read; a first
                // point of 255, 128, 0 is recorded as R:1.00, G:0.50, B:0.00, A:1.00.
                if (pointColor != null) {
                    settings.getColorInfo().setUniformColor(String.format("R:%.2f, G:%.2f, B:%.2f, A:%.2f", pointColor[0], pointColor[1], pointColor[2], pointColor[3]));
                } else {
                    settings.getColorInfo().setUniformColor("UNKNOWN");
                }
                settings.getColorInfo().setGrayscale(grayscale);
                writer.setScanInfo(settings);
            } catch (IOException e) {
                ConversionError conversionError = new ConversionError("Failed to convert PTS file: " + file.getName(), "Exception: " + e.getMessage());
                PrintrMod.getConvertHandler().report(conversionError);
                // Wrapping the exception in RuntimeException keeps the outer IOException catch
                // from seeing it, so the failure is reported only once.
                throw new RuntimeException(e);
            }
        } catch (IOException e) {
            // Reached for IOExceptions from creating or closing the writer, which are reported and
            // logged but not rethrown.
            ConversionError conversionError = new ConversionError("Failed to convert PTS file: " + file.getName(), "Exception: " + e.getMessage());
            PrintrMod.getConvertHandler().report(conversionError);
            e.printStackTrace();
        }
    }
}
