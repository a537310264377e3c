package app.gltf.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import shop.dream.blockprintr.PrintrMod;
import shop.dream.blockprintr.files.utils.ColorFormat;
import shop.dream.blockprintr.files.utils.ScanType;
import shop.dream.blockprintr.files.utils.SupportedFileType;

/**
 * Converts an ASCII DXF. The ENTITIES section is read as group-code/value pairs into DxfEntity
 * objects; 3DFACE entities become triangles (two when the fourth corner differs from the third)
 * and POINT entities become points, each in its entity's colour (true colour 420, else the
 * AutoCAD colour index 62). A file with faces is written as a mesh, one with only points as a
 * point cloud.
 */
public class DxfReader implements FileConverter {

    @Override
    public void convert(File inputFile, String outputPath, Consumer<Double> progress) throws IOException {
        Path destination = PathResolver.printrFile(outputPath);
        // An existing output returns before any progress is reported or any input is read.
        if (Files.exists(destination)) {
            return;
        }

        // Each axis flag both adds a transform to the settings and is passed to the converter.
        boolean swapY = SupportedFileType.DXF.isSwapYAxisWithZ();
        boolean flipZ = SupportedFileType.DXF.isInvertZAxis();

        ConvertSettings settings = new ConvertSettings();
        settings.setFileType(SupportedFileType.DXF);
        settings.setCompressed(false);
        if (swapY) {
            settings.addTransform(AxisFlip.SwapYAndZ);
        }
        if (flipZ) {
            settings.addTransform(AxisFlip.InvertZ);
        }
        settings.getColorInfo().setColorFormat(ColorFormat.RGB);
        settings.getColorInfo().setRgbScale("0-255");

        // Progress goes 0.1 before reading, 0.5 after parsing and 1.0 once written; a failure
        // stops before 1.0.
        try {
            progress.accept(0.1d);
            List<DxfEntity> entities = readEntities(inputFile);
            progress.accept(0.5d);

            MeshData faces = new MeshData();
            MeshData points = new MeshData();
            for (DxfEntity entity : entities) {
                if ("3DFACE".equals(entity.name)) {
                    addFace(entity, faces);
                } else if ("POINT".equals(entity.name)) {
                    addPoint(entity, points);
                }
            }

            // Faces take priority: a file with both faces and points is written as a mesh, and its
            // points are dropped.
            if (!faces.vertexIndices.isEmpty()) {
                settings.setScanType(ScanType.TRIANGLES);
                convertTriangles(outputPath, faces, new HashMap<>(), swapY, flipZ, settings);
            } else if (!points.positions.isEmpty()) {
                settings.setScanType(ScanType.POINTS);
                convertPoints(outputPath, points, swapY, flipZ, settings);
            } else {
                throw new IOException("No 3DFACE or POINT entities found.");
            }
            progress.accept(1.0d);
        } catch (IOException | NumberFormatException e) {
            ConversionError conversionError = new ConversionError("Failed to convert DXF file: " + inputFile.getName(), "Exception: " + e.getMessage());
            PrintrMod.getConvertHandler().report(conversionError);
            e.printStackTrace();
        }
    }

    /**
     * Reads the pairs of lines (group code, value) and collects the entities of the ENTITIES
     * section; code 0 ends the current entity and names the next one.
     */
    private List<DxfEntity> readEntities(File file) throws IOException {
        List<DxfEntity> entities = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String section = null;
            boolean sectionNameNext = false;
            DxfEntity current = null;
            String codeLine;
            // Lines are read as code/value pairs; a code with no value line after it ends reading.
            while ((codeLine = br.readLine()) != null) {
                String value = br.readLine();
                if (value == null) {
                    break;
                }
                // Checked on every code line, so a binary file is caught on its first.
                if (codeLine.startsWith("AutoCAD Binary DXF")) {
                    throw new IOException("Binary DXF is not supported.");
                }
                int code = parseInt(codeLine);
                value = value.trim();
                if (code == 0) {
                    // Any code 0 closes the current entity, so values after SECTION or ENDSEC go
                    // to no entity.
                    current = null;
                    if ("SECTION".equals(value)) {
                        sectionNameNext = true;
                    } else if ("ENDSEC".equals(value)) {
                        section = null;
                    } else if ("EOF".equals(value)) {
                        break;
                    } else if ("ENTITIES".equals(section)) {
                        current = new DxfEntity(this, value.toUpperCase(Locale.ROOT));
                        entities.add(current);
                    }
                } else if (code == 2 && sectionNameNext) {
                    section = value.toUpperCase(Locale.ROOT);
                    sectionNameNext = false;
                } else if (current != null) {
                    current.addValue(code, value);
                }
            }
        }
        return entities;
    }

    private void addFace(DxfEntity e, MeshData mesh) {
        float[] c0 = corner(e.x0, e.y0, e.z0);
        float[] c1 = corner(e.x1, e.y1, e.z1);
        float[] c2 = corner(e.x2, e.y2, e.z2);
        // A face missing any of its first three corners is skipped whole.
        if (c0 == null || c1 == null || c2 == null) {
            return;
        }
        float[] c3 = corner(e.x3, e.y3, e.z3);
        float[] color = color(e);
        addTriangle(mesh, color, c0, c1, c2);
        // A fourth corner equal to the third means a triangle, so only a distinct fourth corner
        // adds the second triangle c0, c2, c3.
        if (c3 != null && (c3[0] != c2[0] || c3[1] != c2[1] || c3[2] != c2[2])) {
            addTriangle(mesh, color, c0, c2, c3);
        }
    }

    private void addTriangle(MeshData mesh, float[] color, float[]... corners) {
        for (float[] c : corners) {
            // Vertices are never shared: each corner gets a new position index, and -1 marks no UV
            // or normal.
            mesh.vertexIndices.add(mesh.positions.size());
            mesh.uvIndices.add(-1);
            mesh.normalIndices.add(-1);
            mesh.positions.add(c);
            mesh.colors.add(color);
        }
    }

    private void addPoint(DxfEntity e, MeshData mesh) {
        float[] p = corner(e.x0, e.y0, e.z0);
        if (p != null) {
            mesh.positions.add(p);
            mesh.colors.add(color(e));
        }
    }

    /** The first value of each coordinate list; Z defaults to 0, a missing X or Y gives null. */
    private static float[] corner(List<Float> x, List<Float> y, List<Float> z) {
        if (x.isEmpty() || y.isEmpty()) {
            return null;
        }
        // If a coordinate code repeats, only its first value is used.
        return new float[]{x.get(0), y.get(0), z.isEmpty() ? 0.0f : z.get(0)};
    }

    /** The entity colour as 0..1 RGBA. */
    private static float[] color(DxfEntity e) {
        int[] rgb = e.rgb();
        // Alpha is always 1; for example a channel of 128 gives about 0.502.
        return new float[]{rgb[0] / 255f, rgb[1] / 255f, rgb[2] / 255f, 1.0f};
    }

    static int parseInt(String value) {
        return Integer.parseInt(value.trim());
    }

    static float parseFloat(String value) {
        return Float.parseFloat(value.trim());
    }

    /**
     * AutoCAD Color Index to RGB. 1-9 are the named colours, 10-249 are 24 hues of 15 degrees
     * with five brightness levels each (odd indices half saturated), 250-255 are greys. 0 (by
     * block), 256 (by layer) and anything out of range give the default colour.
     */
    int[] colorIndexToRgb(int index) {
        // a negative index marks a layer that is off; the colour is the same
        index = Math.abs(index);
        switch (index) {
            case 1: return new int[]{255, 0, 0};
            case 2: return new int[]{255, 255, 0};
            case 3: return new int[]{0, 255, 0};
            case 4: return new int[]{0, 255, 255};
            case 5: return new int[]{0, 0, 255};
            case 6: return new int[]{255, 0, 255};
            case 7: return new int[]{255, 255, 255};
            case 8: return new int[]{128, 128, 128};
            case 9: return new int[]{192, 192, 192};
            default: break;
        }
        if (index >= 250 && index <= 255) {
            int[] greys = {51, 91, 132, 173, 214, 255};
            int g = greys[index - 250];
            return new int[]{g, g, g};
        }
        // Index 0 and anything above 255 reach this point.
        if (index < 10 || index > 249) {
            return ColorMath.whiteInt();
        }
        // Integer division steps the hue every ten indices: 10-19 are 0 degrees, 20-29 are 15, up
        // to 240-249 at 345.
        float hue = ((index - 10) / 10) * 15f;
        float[] levels = {255f, 204f, 153f, 127f, 76f};
        // By last digit: 0-1 give 255, 2-3 give 204, 4-5 give 153, 6-7 give 127 and 8-9 give 76.
        float value = levels[(index % 10) / 2];
        // odd indices are the pale variant: the lowest channel is half the highest
        float min = (index % 2 == 1) ? value * 0.5f : 0f;
        float h = hue / 60f;
        // For example index 31 has hue 30, value 255 and min 127.5, so sector 0 with f 0.5 gives
        // 255, 191, 127.
        int sector = (int) Math.floor(h) % 6;
        float f = h - (float) Math.floor(h);
        float rising = min + (value - min) * f;
        float falling = value - (value - min) * f;
        float r, g, b;
        switch (sector) {
            case 0: r = value; g = rising; b = min; break;
            case 1: r = falling; g = value; b = min; break;
            case 2: r = min; g = value; b = rising; break;
            case 3: r = min; g = falling; b = value; break;
            case 4: r = rising; g = min; b = value; break;
            default: r = value; g = min; b = falling; break;
        }
        // Channels are truncated, not rounded.
        return new int[]{(int) r, (int) g, (int) b};
    }
}
