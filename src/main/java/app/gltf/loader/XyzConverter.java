/*
 * Converts a headerless XYZ text point cloud into a printr model file, and leaves an existing
 * destination untouched. Each non-blank line is split on commas or whitespace into X Y Z with
 * optional trailing RGB, adjusted by the XYZ axis flags and written immediately. The stored point
 * count is therefore the number of lines accepted. The first color and a running grayscale flag
 * are collected as in the PTS path, and the resulting ConvertSettings go to the writer after the
 * last line. Read failures, including a short line, are wrapped in RuntimeException without being
 * reported through the convert handler.
 */
package app.gltf.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import shop.dream.blockprintr.files.utils.ColorFormat;
import shop.dream.blockprintr.files.utils.ScanType;
import shop.dream.blockprintr.files.utils.SupportedFileType;

public class XyzConverter implements FileConverter {

    @Override
    public void convert(File file, String outputPath, Consumer<Double> onProgress) throws IOException {
        Path destination = PathResolver.printrFile(outputPath);
        // An existing destination skips the conversion entirely.
        if (Files.exists(destination)) {
            return;
        }

        ConvertSettings settings = new ConvertSettings();
        settings.setFileType(SupportedFileType.XYZ);
        settings.setScanType(ScanType.POINTS);
        settings.setCompressed(false);
        if (SupportedFileType.XYZ.isSwapYAxisWithZ()) {
            settings.addTransform(AxisFlip.SwapYAndZ);
        }
        if (SupportedFileType.XYZ.isInvertZAxis()) {
            settings.addTransform(AxisFlip.InvertZ);
        }
        settings.getColorInfo().setColorFormat(ColorFormat.RGB);
        settings.getColorInfo().setRgbScale("0-255");
        settings.getColorInfo().setGrayscale(false);
        settings.getColorInfo().setUniformColor("UNKNOWN");

        try (ModelWriter writer = new ModelWriter(
                destination,
                SupportedFileType.XYZ,
                1.0f, 1.0f,
                ScanType.POINTS)) {

            // Counts only written points, because blank lines skip the increment; the total
            // becomes the stored point count.
            int lineCount = 0;
            float[] pointColor = null;
            int colorCount = 1;
            boolean grayscale = true;
            float EPSILON = 0.01f;

            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) {
                        continue;
                    }

                    // Split on commas or whitespace
                    String[] parts = line.split("[,\\s]+");
                    if (parts.length < 3) {
                        throw new IOException("XYZ line has fewer than 3 columns: " + line);
                    }

                    float x = (float) Double.parseDouble(parts[0]);
                    float y = (float) Double.parseDouble(parts[1]);
                    float z = (float) Double.parseDouble(parts[2]);
                    if (SupportedFileType.XYZ.isSwapYAxisWithZ()) {
                        float tmp = y;
                        y = z;
                        z = tmp;
                    }
                    if (SupportedFileType.XYZ.isInvertZAxis()) {
                        z = -z;
                    }

                    // Default color if none present
                    int colorX = 255;
                    int colorY = 255;
                    int colorZ = 255;

                    // Six or more columns means the last three are read as RGB regardless of any
                    // columns in between; three to five columns keep white.
                    if (parts.length >= 6) {
                        // Attempt to parse last three items as R,G,B
                        try {
                            // Blue, green and red are parsed in that order, so in "1 2 3 9 x 40"
                            // blue becomes 40 while green and red keep 255.
                            colorZ = BoxDimensions.clamp255(Integer.parseInt(parts[parts.length - 1]));
                            colorY = BoxDimensions.clamp255(Integer.parseInt(parts[parts.length - 2]));
                            colorX = BoxDimensions.clamp255(Integer.parseInt(parts[parts.length - 3]));
                        } catch (NumberFormatException ignored) {
                            // malformed color values -> use defaults
                        }
                    }

                    float[] color = new float[]{
                            colorX / 255f,
                            colorY / 255f,
                            colorZ / 255f,
                            1
                    };

                    if (pointColor == null) {
                        pointColor = color;
                    } else if (Math.abs(pointColor[0] - color[0]) > EPSILON
                            || Math.abs(pointColor[1] - color[1]) > EPSILON
                            || Math.abs(pointColor[2] - color[2]) > EPSILON) {
                        colorCount++; // New color detected
                    }
                    // The grayscale flag clears once any point has two channels more than 0.01
                    // apart, for example (100, 103, 100)/255, which differ by about 0.012.
                    if (!((Math.abs(color[0] - color[1]) < EPSILON) && (Math.abs(color[1] - color[2]) < EPSILON))) {
                        grayscale = false;
                    }

                    writer.writeRawPoint(
                            x, y, z,
                            colorX, colorY,colorZ,
                            0.0f, 0.0f, 0.0f
                    );

                    lineCount++;
                }
            } catch (IOException e) {
                // The wrapped exception skips all reporting and propagates through the writer's
                // try-with-resources, which still closes the writer on the way out.
                throw new RuntimeException(e);
            }

            settings.setPointCount(lineCount);
            settings.setHasNormals(false);
            settings.setHasUv(false);
            // For an empty or all-blank file no color was seen, so the count is 0 and the uniform
            // color stays "UNKNOWN".
            if (pointColor != null) {
                settings.getColorInfo().setUniformColor(String.format("R:%.2f, G:%.2f, B:%.2f, A:%.2f", pointColor[0], pointColor[1], pointColor[2], pointColor[3]));
            } else {
                settings.getColorInfo().setUniformColor("UNKNOWN");
            }
            settings.getColorInfo().setGrayscale(grayscale);
            // setScanInfo runs after every line is written and before the writer closes
            // automatically at the end of the try block.
            writer.setScanInfo(settings);
        }
    }
}
