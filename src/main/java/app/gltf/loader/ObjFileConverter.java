/*
 * Turns a Wavefront OBJ and the MTL libraries it names into a .printr file, unless that output
 * already exists. readObj reads the OBJ in one pass, reading each MTL file as soon as its mtllib
 * line arrives, and fills a MeshData whose positions and colours stay index-aligned. parseCorner
 * resolves each face corner and meshVertex turns it into a mesh index. convert then writes
 * triangles when faces exist and points otherwise. Any IOException from reading or writing is
 * reported to the convert handler instead of being thrown.
 */
package app.gltf.loader;

import java.awt.image.BufferedImage;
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
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import shop.dream.blockprintr.PrintrMod;
import shop.dream.blockprintr.files.utils.ColorFormat;
import shop.dream.blockprintr.files.utils.ScanType;
import shop.dream.blockprintr.files.utils.SupportedFileType;

/**
 * Converts a Wavefront .obj with its .mtl libraries. A corner takes its vertex colour when the
 * "v" line has one, else the diffuse colour (Kd) of the face's material; a material with a
 * diffuse texture (map_Kd) is sampled at the corner's UV instead. An .obj without faces is
 * written as a point cloud.
 */
public class ObjFileConverter implements FileConverter {

    /**
     * Progress is reported as 0.1 before reading, 0.5 after reading and 1.0 after writing. An
     * existing destination returns before any of these, so a second call for the same output does
     * nothing.
     */
    @Override
    public void convert(File inputFile, String outputPath, Consumer<Double> progress) throws IOException {
        Path destination = PathResolver.printrFile(outputPath);
        if (Files.exists(destination)) {
            return;
        }

        // Both axis options come from the OBJ file type. Each one is recorded as a transform in
        // the header settings and is also passed to the writer below.
        boolean swapY = SupportedFileType.OBJ.isSwapYAxisWithZ();
        boolean flipZ = SupportedFileType.OBJ.isInvertZAxis();

        ConvertSettings settings = new ConvertSettings();
        settings.setFileType(SupportedFileType.OBJ);
        settings.setCompressed(false);
        if (swapY) {
            settings.addTransform(AxisFlip.SwapYAndZ);
        }
        if (flipZ) {
            settings.addTransform(AxisFlip.InvertZ);
        }
        // The header declares RGB on a 0-255 scale, while the mesh itself holds 0..1 colours, as
        // meshVertex builds them.
        settings.getColorInfo().setColorFormat(ColorFormat.RGB);
        settings.getColorInfo().setRgbScale("0-255");

        try {
            progress.accept(0.1d);
            MeshData mesh = new MeshData();
            mesh.file = inputFile;
            // readMtl fills this with each loaded diffuse texture keyed by material name, the same
            // name faceTextureNames records for each triangle.
            Map<String, BufferedImage> textures = new HashMap<>();
            readObj(inputFile, mesh, textures, settings);
            progress.accept(0.5d);

            // An empty or comment-only file lands here and is reported as a failed conversion
            // rather than written as an empty print.
            if (mesh.positions.isEmpty()) {
                throw new IOException("No vertices found.");
            } else if (mesh.vertexIndices.size() >= 3) {
                settings.setScanType(ScanType.TRIANGLES);
                convertTriangles(outputPath, mesh, textures, swapY, flipZ, settings);
            } else {
                settings.setScanType(ScanType.POINTS);
                convertPoints(outputPath, mesh, swapY, flipZ, settings);
            }
            progress.accept(1.0d);
        } catch (IOException e) {
            ConversionError conversionError = new ConversionError("Failed to convert OBJ file: " + inputFile.getName(), "Exception: " + e.getMessage());
            PrintrMod.getConvertHandler().report(conversionError);
            e.printStackTrace();
        }
    }

    /**
     * Fills the mesh. Faces are fan-triangulated; each distinct (vertex, colour source) pair of a
     * corner becomes one position of the mesh, so colours can stay paired with positions.
     */
    private void readObj(File objFile, MeshData mesh, Map<String, BufferedImage> textures, ConvertSettings settings) throws IOException {
        // filePositions and fileColors run parallel, one entry per "v" line, with a null colour
        // where the line has none. Both are indexed by the resolved 0-based OBJ vertex index.
        List<float[]> filePositions = new ArrayList<>();
        List<float[]> fileColors = new ArrayList<>();
        Map<String, Material> materials = new HashMap<>();
        // Maps a corner key built by meshVertex to its index in mesh.positions, so repeated
        // corners share one mesh vertex.
        Map<String, Integer> cornerIndex = new HashMap<>();
        // Holds the name from the latest usemtl line; it is null until one appears and after a
        // bare usemtl.
        String currentMaterial = null;

        try (BufferedReader br = new BufferedReader(new FileReader(objFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Splits on any run of whitespace; toks[0] is the keyword, and an unknown keyword
                // falls to default.
                String[] toks = line.split("\\s+");
                switch (toks[0]) {
                    case "v" -> {
                        // A short v line fails the whole file, since the IOException reaches the
                        // catch in convert.
                        if (toks.length < 4) {
                            throw new IOException("Vertex needs x, y and z: " + line);
                        }
                        filePositions.add(new float[]{parse(toks[1]), parse(toks[2]), parse(toks[3])});
                        // "v x y z r g b" carries a 0..1 vertex colour
                        fileColors.add(toks.length >= 7
                                ? new float[]{parse(toks[4]), parse(toks[5]), parse(toks[6]), 1.0f}
                                : null);
                    }
                    // A vt line with only u gets v = 0. The list keeps file order, so resolved vt
                    // indices point into it.
                    case "vt" -> mesh.uvs.add(new float[]{parse(toks[1]), toks.length > 2 ? parse(toks[2]) : 0.0f});
                    case "vn" -> mesh.normals.add(new float[]{parse(toks[1]), parse(toks[2]), parse(toks[3])});
                    case "mtllib" -> {
                        // the file name may contain spaces
                        String name = line.substring(toks[0].length()).trim();
                        // The library is resolved against the OBJ's folder and read immediately,
                        // so its materials exist for the usemtl lines that follow it.
                        readMtl(new File(objFile.getParentFile(), name), name, materials, textures, settings);
                    }
                    // The name is the rest of the line with spaces kept, matching how readMtl
                    // takes newmtl names.
                    case "usemtl" -> currentMaterial = toks.length > 1 ? line.substring(toks[0].length()).trim() : null;
                    case "f" -> {
                        // n is the corner count; a face with fewer than three corners is skipped
                        // without error.
                        int n = toks.length - 1;
                        if (n < 3) {
                            continue;
                        }
                        int[][] corners = new int[n][];
                        for (int i = 0; i < n; i++) {
                            // Counts are taken at this point, so a negative index counts back from
                            // the entries read so far.
                            corners[i] = parseCorner(toks[i + 1], filePositions.size(), mesh.uvs.size(), mesh.normals.size());
                        }
                        // A name with no matching newmtl gives a null material, which meshVertex
                        // colours white unless the vertex has its own colour.
                        Material mat = currentMaterial != null ? materials.get(currentMaterial) : null;
                        // Fan triangulation: n corners give n-2 triangles that all share corner 0,
                        // so the quad f 1 2 3 4 becomes (1,2,3) and (1,3,4).
                        for (int i = 1; i < n - 1; i++) {
                            int[][] tri = {corners[0], corners[i], corners[i + 1]};
                            for (int[] c : tri) {
                                mesh.vertexIndices.add(meshVertex(c[0], mat, currentMaterial, filePositions, fileColors, cornerIndex, mesh));
                                // uv and normal indices are stored per corner as resolved, -1
                                // where the corner omits them, kept parallel to vertexIndices.
                                mesh.uvIndices.add(c[1]);
                                mesh.normalIndices.add(c[2]);
                            }
                            // One name is added per triangle, so faceTextureNames has a third as
                            // many entries as vertexIndices; usemtl-less faces get "default".
                            mesh.faceTextureNames.add(currentMaterial != null ? currentMaterial : "default");
                        }
                    }
                    default -> {
                        // o, g, s, l, p and the rest carry nothing the print needs
                    }
                }
            }
        }

        // This runs only when no face was read. Otherwise positions hold just the vertices that
        // faces use, because only meshVertex adds them.
        if (mesh.vertexIndices.isEmpty()) {
            // no faces: the vertices themselves are the points
            for (int i = 0; i < filePositions.size(); i++) {
                mesh.positions.add(filePositions.get(i));
                // A vertex without its own colour becomes opaque white.
                mesh.colors.add(fileColors.get(i) != null ? fileColors.get(i) : new float[]{1.0f, 1.0f, 1.0f, 1.0f});
            }
        }
    }

    /**
     * Index in mesh.positions of an OBJ vertex coloured by the given material, added on first use.
     */
    private int meshVertex(int v, Material mat, String matName, List<float[]> filePositions, List<float[]> fileColors,
                           Map<String, Integer> cornerIndex, MeshData mesh) {
        // A vertex with its own colour gets the same key under every material. Otherwise the
        // material name joins the key: vertex 2 used under materials a and b gives keys "2/a" and
        // "2/b" and two mesh positions, and with no usemtl the key is "2/null".
        boolean ownColor = fileColors.get(v) != null;
        String key = ownColor ? v + "" : v + "/" + matName;
        Integer index = cornerIndex.get(key);
        if (index == null) {
            float[] color;
            if (ownColor) {
                color = fileColors.get(v);
            } else if (mat != null) {
                // Material keeps Kd on 0..255, so it is scaled back: Kd 1 0 0, stored as 255,0,0,
                // becomes 1,0,0.
                color = new float[]{mat.r / 255f, mat.g / 255f, mat.b / 255f, 1.0f};
            } else {
                color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
            }
            // The new index is the list size before the add, which keeps positions and colours
            // aligned.
            index = mesh.positions.size();
            // The same float[] from filePositions is added, not a copy, so duplicated vertices
            // share one array.
            mesh.positions.add(filePositions.get(v));
            mesh.colors.add(color);
            cornerIndex.put(key, index);
        }
        return index;
    }

    /**
     * "v", "v/vt", "v//vn" or "v/vt/vn", 1-based or negative (relative to the end); gives 0-based
     * {v, vt, vn} with -1 for a missing part.
     */
    private int[] parseCorner(String corner, int vCount, int vtCount, int vnCount) throws IOException {
        // The -1 limit keeps empty trailing parts, so "5//7" splits to "5", "", "7" and the empty
        // vt becomes -1.
        String[] parts = corner.split("/", -1);
        int v = resolveIndex(parts[0], vCount);
        // A vertex index outside 1..vCount or -vCount..-1 ends the conversion; a literal 0
        // resolves to -1 and fails too.
        if (v < 0 || v >= vCount) {
            throw new IOException("Face references invalid vertex: " + corner);
        }
        int vt = parts.length > 1 ? resolveIndex(parts[1], vtCount) : -1;
        int vn = parts.length > 2 ? resolveIndex(parts[2], vnCount) : -1;
        return new int[]{v, vt, vn};
    }

    /**
     * An empty part means absent (-1). A positive OBJ index i maps to i-1 and a negative one to
     * count+i, so with 4 entries both 4 and -1 give 3.
     */
    private int resolveIndex(String s, int count) throws IOException {
        if (s.isEmpty()) {
            return -1;
        }
        try {
            int i = Integer.parseInt(s);
            return i < 0 ? count + i : i - 1;
        } catch (NumberFormatException e) {
            // Wrapped as IOException so convert reports it like any other read error.
            throw new IOException("Bad face index: " + s);
        }
    }

    /**
     * Reads the materials of an .mtl: the diffuse colour (Kd) and the diffuse texture (map_Kd).
     * The library and every texture are recorded as external files, present or missing.
     */
    private void readMtl(File mtlFile, String name, Map<String, Material> materials, Map<String, BufferedImage> textures,
                         ConvertSettings settings) throws IOException {
        // Recorded before the existence check, so a missing library still appears in the header
        // with its present flag false.
        settings.addExternalFile(new MtlReference(name, "MTL", mtlFile.isFile()));
        if (!mtlFile.isFile()) {
            return;
        }
        try (BufferedReader br = new BufferedReader(new FileReader(mtlFile))) {
            String line;
            Material current = null;
            String currentName = null;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] toks = line.split("\\s+");
                // Keywords match case-insensitively, so Kd, KD and kd all count.
                String key = toks[0].toLowerCase(Locale.ROOT);
                if ("newmtl".equals(key)) {
                    currentName = line.substring(toks[0].length()).trim();
                    // A new material starts white until a Kd line sets it; a repeated name
                    // replaces the earlier map entry.
                    current = new Material(255.0f, 255.0f, 255.0f);
                    materials.put(currentName, current);
                } else if (current == null) {
                    // Lines before the first newmtl have no material to apply to and are ignored.
                    continue;
                } else if ("kd".equals(key) && toks.length >= 4) {
                    // Kd components given on 0..1 are stored multiplied by 255.
                    current.r = parse(toks[1]) * 255f;
                    current.g = parse(toks[2]) * 255f;
                    current.b = parse(toks[3]) * 255f;
                } else if ("map_kd".equals(key) && toks.length >= 2) {
                    // options such as "-s 1 1 1" come first; the file name is last
                    String texName = toks[toks.length - 1];
                    // The texture is resolved against the .mtl's folder, not the OBJ's.
                    File texFile = new File(mtlFile.getParentFile(), texName);
                    // ImageIO.read returns null for a file no installed reader understands, so an
                    // unreadable image is recorded as missing just like an absent one.
                    BufferedImage image = texFile.isFile() ? ImageIO.read(texFile) : null;
                    settings.addExternalFile(new MtlReference(texName, "Texture", image != null));
                    if (image != null) {
                        current.image = image;
                        // Keyed by material name; a material with no loaded image keeps only its
                        // Kd colour.
                        textures.put(currentName, image);
                    }
                }
            }
        }
    }

    /**
     * Number errors become IOException, so a malformed value fails the file through the report
     * path in convert.
     */
    private static float parse(String s) throws IOException {
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            throw new IOException("Bad number: " + s);
        }
    }
}
