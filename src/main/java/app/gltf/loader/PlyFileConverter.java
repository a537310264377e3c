/*
 * Converts a PLY model file, ASCII or binary in either byte order, into an exported point cloud or
 * triangle mesh with per-vertex colours. convert reads the header first to get the format and each
 * element's count and property lines. A format-specific reader then walks the elements in header
 * order to fill the vertex and face lists, because PLY stores element blocks one after another.
 * Face indices are range-checked against the vertex count, then buildMesh fan-triangulates the
 * faces into MeshData whose index lists all point at the same vertex slots. The settings and mesh
 * go to convertPoints when no triangle came out, otherwise to convertTriangles, and an IOException
 * anywhere is reported to the convert handler and rethrown unchecked.
 */
package app.gltf.loader;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
 * Has no fields, so each convert call keeps its parsing state in locals and in the header object
 * it builds.
 */
public class PlyFileConverter implements FileConverter {

    /**
     * Loads an ASCII or binary PLY file and exports it either as a point cloud
     * (no faces) or as a triangle mesh, applying the PLY axis settings.
     */
    @Override
    public void convert(File inputFile, String outputFile, Consumer<Double> progressListener) throws IOException {

        // The axis flags are read once here to choose which transforms are added to the settings
        // below.
        boolean shouldSwapYAxisWithZ = SupportedFileType.PLY.isSwapYAxisWithZ();
        boolean shouldInvertZAxis = SupportedFileType.PLY.isInvertZAxis();

        // Only IOException is caught here. A NumberFormatException from a malformed count or
        // colour token, or a RuntimeException from the binary read helpers, passes through without
        // being reported.
        try {
            // Parse the PLY header
            PlyHeader header = readHeader(inputFile);

            // We'll collect vertex data and face data into these lists:
            List<PlyVertex> vertices = new ArrayList<>();
            List<int[]> facesIndices = new ArrayList<>();

            // Read the vertex/face data based on format
            if ("ascii".equals(header.format)) {
                // The body readers open the file again and skip past end_header themselves; the
                // header object only supplies element order, counts and property lines.
                readAsciiData(inputFile, header, vertices, facesIndices);
            } else if ("binary_little_endian".equals(header.format)) {
                readBinaryData(inputFile, header, vertices, facesIndices, true);
            } else if ("binary_big_endian".equals(header.format)) {
                readBinaryData(inputFile, header, vertices, facesIndices, false);
            } else {
                // Format names were lowercased while parsing, so mixed-case format names also
                // match; any other format string ends here.
                throw new IOException("Unsupported PLY format: " + header.format);
            }
            // Validation runs before buildMesh, so every index copied into the mesh lies in
            // 0..vertexCount-1. Negative signed indices and uint indices clamped to
            // Integer.MAX_VALUE are both rejected here.
            checkFaceIndices(facesIndices, vertices.size());

            // Create a mesh to unify data
            MeshData mesh = buildMesh(vertices, facesIndices);

            // True once at least one face had three or more vertices. A file with no face element,
            // or whose faces all have fewer than three indices, produces no indices and is
            // exported as points.
            boolean hasTriangles = (mesh.vertexIndices.size() / 3) > 0;
            ConvertSettings convertSettings = new ConvertSettings();
            // The file type set here is PLY; the axis flags also come from the PLY
            // settings.
            convertSettings.setFileType(SupportedFileType.PLY);
            // If we have faces, treat as triangles. Otherwise, treat as points only.
            convertSettings.setScanType(hasTriangles ? ScanType.TRIANGLES : ScanType.POINTS);
            // No UVs are declared, which matches the -1 UV indices that buildMesh writes for every
            // triangle corner.
            convertSettings.setHasUv(false);
            if (shouldSwapYAxisWithZ) {
                // When both flags are set, the swap transform is added before the Z inversion.
                convertSettings.addTransform(AxisFlip.SwapYAndZ);
            }
            if (shouldInvertZAxis) {
                convertSettings.addTransform(AxisFlip.InvertZ);
            }
            convertSettings.getColorInfo().setColorFormat(ColorFormat.RGB);
            convertSettings.getColorInfo().setRgbScale("0-255");
            convertSettings.getColorInfo().setGrayscale(false);
            convertSettings.getColorInfo().setUniformColor("UNKNOWN");

            // The same hasTriangles value picks the scan type above and the exporter here, so the
            // two always agree.
            if (!hasTriangles) {
                // If no faces => treat as a point cloud
                convertPoints(outputFile, mesh,
                    SupportedFileType.PLY.isSwapYAxisWithZ(),
                    SupportedFileType.PLY.isInvertZAxis(),
                    convertSettings
                );
            } else {
                // Otherwise, we have faces => export as a mesh with an empty texture map
                convertTriangles(outputFile, mesh, new HashMap<>(),
                    SupportedFileType.PLY.isSwapYAxisWithZ(),
                    SupportedFileType.PLY.isInvertZAxis(),
                    convertSettings

                );
            }

        } catch (IOException exception) {
            // The failure is reported with the input file's name before the rethrow, so the
            // handler sees it even though callers only get a RuntimeException wrapping the
            // original cause.
            ConversionError conversionError = new ConversionError(
                "Failed to convert PLY file: " + inputFile.getName(),
                "Exception: " + exception.getMessage()
            );
            PrintrMod.getConvertHandler().report(conversionError);
            throw new RuntimeException("Error reading PLY: " + exception.getMessage(), exception);
        }
    }

    // ----------------- MESH BUILDING -----------------

    /**
     * Build a MeshData from the loaded PLY data (vertices & faces).
     */
    private MeshData buildMesh(List<PlyVertex> vList, List<int[]> fList) {
        // MeshData is filled as per-vertex lists (positions, colours, normals) plus per-corner
        // index lists that point back into them.
        MeshData md = new MeshData();

        // Store positions, colors (0..1) and normals (up vector when missing)
        for (PlyVertex v : vList) {
            // Each PLY vertex adds exactly one entry to each per-vertex list, so the three lists
            // stay index-aligned and one face index can address all of them.
            md.positions.add(new float[]{v.x, v.y, v.z});
            // Colors are scaled by 255 regardless of source type; a ushort value of 65535 becomes
            // 255 when read, so 1.0 here.
            float r = v.red / 255.0f;
            float g = v.green / 255.0f;
            float b = v.blue / 255.0f;
            // Alpha is always 1. For example, a uchar red of 128 gives 128/255 ≈ 0.502.
            md.colors.add(new float[]{r, g, b, 1.0f});
            if (v.hasNormal) {
                md.normals.add(new float[]{v.nx, v.ny, v.nz});
            } else {
                // Filling in a default keeps the normal list the same length as the position list,
                // so normal indices equal to position indices stay valid.
                md.normals.add(new float[]{0.0f, 1.0f, 0.0f});
            }
        }

        // Triangulate every face with at least 3 vertices
        for (int[] face : fList) {
            // Faces with zero, one or two indices add nothing, and hasTriangles in convert counts
            // only what is added here.
            if (face.length < 3) {
                // Not enough verts, skip
                continue;
            }
            // Basic fan triangulation
            // e.g. if 4 => tri1: (0,1,2), tri2: (0,2,3)
            for (int i = 1; i < face.length - 1; i++) {
                // For example, a five-index face {4,7,9,2,5} runs i = 1..3 and gives triangles
                // (4,7,9), (4,9,2) and (4,2,5), that is, the face length minus two.
                int i0 = face[0];
                int i1 = face[i];
                int i2 = face[i + 1];

                // Each triangle appends three entries to every index list and one name to
                // faceTextureNames, so each index list stays exactly three times the length of the
                // names list.
                md.vertexIndices.add(i0);
                md.vertexIndices.add(i1);
                md.vertexIndices.add(i2);
                // No UVs: -1 makes the triangle writer fall back to (0,0)
                md.uvIndices.add(-1);
                md.uvIndices.add(-1);
                md.uvIndices.add(-1);

                // Normals and colors share the position index
                md.normalIndices.add(i0);
                md.normalIndices.add(i1);
                md.normalIndices.add(i2);

                md.colorIndices.add(i0);
                md.colorIndices.add(i1);
                md.colorIndices.add(i2);

                // One name is added per triangle, not per PLY face, so a quad contributes two
                // "plyMaterial" entries.
                md.faceTextureNames.add("plyMaterial");
            }
        }

        return md;
    }

    /**
     * Throws on the first out-of-range index, while an empty list or empty faces pass. With a
     * vertex count of 0, any index at all fails.
     */
    private void checkFaceIndices(List<int[]> faces, int vertexCount) throws IOException {
        for (int[] face : faces) {
            for (int idx : face) {
                if (idx < 0 || idx >= vertexCount) {
                    throw new IOException("Face references invalid vertex index: " + idx);
                }
            }
        }
    }

    // ------------- PLY HEADER + DATA PARSING -------------

    private PlyHeader readHeader(File inputFile) throws IOException {
        PlyHeader header = new PlyHeader();
        // The loop returns at end_header, so lines after it, including any binary body, are never
        // parsed as header keywords.
        try (BufferedReader br = new BufferedReader(new FileReader(inputFile))) {
            String line;
            boolean headerEnd = false;
            // Lines are matched by prefix only, so comment, obj_info and any other keyword lines
            // fall through and are ignored.
            while (!headerEnd) {
                line = br.readLine();
                if (line == null) {
                    throw new IOException("PLY ended before end_header");
                }
                line = line.trim();
                if (line.startsWith("format")) {
                    // e.g. "format ascii 1.0"
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 2) {
                        // For example, "format binary_little_endian 1.0" stores
                        // "binary_little_endian"; the version token is not checked.
                        header.format = parts[1].toLowerCase(Locale.ROOT);
                    }
                } else if (line.startsWith("element")) {
                    // e.g. "element vertex 6"
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 3) {
                        String elementName = parts[1].toLowerCase(Locale.ROOT);
                        // Integer.parseInt throws NumberFormatException for a non-numeric count,
                        // and that exception is not an IOException.
                        int count = Integer.parseInt(parts[2]);
                        PlyElement element = new PlyElement(elementName, count);
                        header.elements.add(element);
                        // currentElement tracks the most recent element so the following property
                        // lines attach to it; a property line before any element line is dropped.
                        header.currentElement = element;
                    }
                } else if (line.startsWith("property")) {
                    if (header.currentElement != null) {
                        // The whole trimmed line is kept, e.g. "property uchar red". The readers
                        // split it again to find type and name at tokens 1 and 2, or the count and
                        // index types at tokens 2 and 3 for lists.
                        header.currentElement.properties.add(line.trim());
                    }
                } else if (line.startsWith("end_header")) {
                    headerEnd = true;
                }
            }
        }
        // A missing format line, or one holding only the keyword, leaves format null and stops the
        // conversion here.
        if (header.format == null) {
            throw new IOException("No 'format' line found in PLY header.");
        }
        return header;
    }

    private void readAsciiData(File inputFile, PlyHeader header,
                               List<PlyVertex> vp,
                               List<int[]> fi) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(inputFile))) {
            // skip header lines until we find end_header
            String line;
            // This uses the same prefix test as readHeader, so the reader sits on the first data
            // line when the element loop starts.
            do {
                line = br.readLine();
                if (line == null) {
                    throw new IOException("No end_header found in ASCII PLY.");
                }
            } while (!line.trim().startsWith("end_header"));
            // parse data lines
            for (PlyElement element : header.elements) {
                // Elements must be read in header order, because each one consumes its own count
                // of lines from the shared reader.
                if ("vertex".equals(element.name)) {
                    readAsciiVertices(br, element, vp);
                } else if ("face".equals(element.name)) {
                    readAsciiFaces(br, element, fi);
                } else {
                    // skip
                    for (int i = 0; i < element.count; i++) {
                        // Other elements are assumed to take one line per item, and their contents
                        // are discarded. A file that ends early just yields null here without an
                        // error.
                        br.readLine();
                    }
                }
            }
        }
    }

    private void readAsciiVertices(BufferedReader br, PlyElement vertexEl, List<PlyVertex> out) throws IOException {
        // Build index map for property order
        VertexPropertyIndices propIndices = new VertexPropertyIndices(vertexEl.properties);
        for (int i = 0; i < vertexEl.count; i++) {
            String line = br.readLine();
            if (line == null) {
                throw new IOException("Not enough vertex lines in ASCII PLY.");
            }
            // Splitting gives one token per scalar property. On an empty line the single token is
            // "", so a property at position 0 reaches Double.parseDouble("") and throws.
            String[] tokens = line.trim().split("\\s+");
            PlyVertex v = new PlyVertex();
            // default color white
            v.red = 255; v.green = 255; v.blue = 255;

            // parse each property
            if (propIndices.x >= 0 && propIndices.x < tokens.length) {
                // The bound checks also tolerate short lines: a coordinate whose token is missing
                // is left unset rather than failing.
                v.x = (float) Double.parseDouble(tokens[propIndices.x]);
            }
            if (propIndices.y >= 0 && propIndices.y < tokens.length) {
                v.y = (float) Double.parseDouble(tokens[propIndices.y]);
            }
            if (propIndices.z >= 0 && propIndices.z < tokens.length) {
                v.z = (float) Double.parseDouble(tokens[propIndices.z]);
            }
            if (propIndices.red >= 0 && propIndices.red < tokens.length) {
                // Integer.parseInt rejects decimal tokens such as 0.5 with a
                // NumberFormatException. Out-of-range integers are clamped first, e.g. -3 to 0 and
                // 70000 to 65535.
                v.red = parseClamped(tokens[propIndices.red], 0, 65535);
                // The property line is looked up with the same index as the token, which assumes
                // each vertex property takes exactly one token.
                v.red = colorByte(vertexEl.properties.get(propIndices.red), v.red);
            }
            if (propIndices.green >= 0 && propIndices.green < tokens.length) {
                v.green = parseClamped(tokens[propIndices.green], 0, 65535);
                v.green = colorByte(vertexEl.properties.get(propIndices.green), v.green);
            }
            if (propIndices.blue >= 0 && propIndices.blue < tokens.length) {
                v.blue = parseClamped(tokens[propIndices.blue], 0, 65535);
                v.blue = colorByte(vertexEl.properties.get(propIndices.blue), v.blue);
            }
            // Normals are taken only when all three components are present; otherwise hasNormal
            // stays false and buildMesh substitutes (0,1,0).
            if (propIndices.nx >= 0 && propIndices.nx < tokens.length
                    && propIndices.ny >= 0 && propIndices.ny < tokens.length
                    && propIndices.nz >= 0 && propIndices.nz < tokens.length) {
                v.nx = (float) Double.parseDouble(tokens[propIndices.nx]);
                v.ny = (float) Double.parseDouble(tokens[propIndices.ny]);
                v.nz = (float) Double.parseDouble(tokens[propIndices.nz]);
                v.hasNormal = true;
            }
            // Colour channels absent from the header leave the vertex white, which buildMesh turns
            // into (1,1,1).
            out.add(v);
        }
    }

    /**
     * Brings a 16 bit colour channel to 0..255 as readColor does for binary files, e.g. 65535
     * becomes 255; other channels are kept.
     */
    private int colorByte(String propLine, int value) {
        // Token 1 of the property line is its type. For example, "property ushort red" has size 2,
        // so 32768 becomes 32768/257 = 127 by integer division, while uchar and int channels
        // return unchanged.
        return typeSize(propLine.split("\\s+")[1].toLowerCase(Locale.ROOT)) == 2 ? value / 257 : value;
    }

    /**
     * Both bounds are inclusive, so parseClamped("300", 0, 65535) returns 300. A non-integer
     * string throws before any clamping.
     */
    private int parseClamped(String s, int minVal, int maxVal) {
        int v = Integer.parseInt(s);
        if (v < minVal) {
            v = minVal;
        }
        if (v > maxVal) {
            v = maxVal;
        }
        return v;
    }

    private void readAsciiFaces(BufferedReader br, PlyElement faceEl, List<int[]> out) throws IOException {
        for (int i = 0; i < faceEl.count; i++) {
            String line = br.readLine();
            if (line == null) {
                throw new IOException("Not enough face lines in ASCII PLY.");
            }
            line = line.trim();
            // Blank lines do not count toward the face count, so the loop still reads the full
            // number of non-empty lines.
            if (line.isEmpty()) {
                // skip empty lines
                i--;
                continue;
            }
            String[] tokens = line.split("\\s+");
            // The first token is the list length, and tokens after the listed indices, such as
            // per-face colours, are ignored. For example, "3 0 1 2 255 0 0" gives {0,1,2}.
            int countInList = Integer.parseInt(tokens[0]);
            // A count of zero passes and yields an empty face, which buildMesh later skips.
            if (countInList < 0 || tokens.length - 1 < countInList) {
                throw new IOException("Face line doesn't match list count: " + line);
            }
            int[] face = new int[countInList];
            for (int j = 0; j < countInList; j++) {
                face[j] = Integer.parseInt(tokens[j + 1]);
            }
            out.add(face);
        }
    }

    private void readBinaryData(File inputFile, PlyHeader header,
                                List<PlyVertex> vp, List<int[]> fi,
                                boolean littleEndian) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(inputFile, "r")) {
            // The header was parsed with a character reader, so the body start is found again here
            // as a byte position within the same file.
            long dataOffset = findBodyOffset(raf);
            raf.seek(dataOffset);
            // Elements are consumed back to back from the file pointer, so any element before the
            // vertex or face block must be skipped by its exact size for the later blocks to line
            // up.
            for (PlyElement element : header.elements) {
                if ("vertex".equals(element.name)) {
                    readBinaryVertices(raf, element, vp, littleEndian);
                } else if ("face".equals(element.name)) {
                    readBinaryFaces(raf, element, fi, littleEndian);
                } else {
                    skipBinaryElement(raf, element, littleEndian);
                }
            }
        }
    }

    private long findBodyOffset(RandomAccessFile raf) throws IOException {
        raf.seek(0);
        String line;
        while (true) {
            long pos = raf.getFilePointer();
            // RandomAccessFile.readLine reads bytes up to \n, \r or \r\n, so after the end_header
            // line the pointer sits on the first byte of binary data.
            line = raf.readLine();
            if (line == null) {
                throw new IOException("No end_header in binary PLY.");
            }
            if (line.trim().startsWith("end_header")) {
                return raf.getFilePointer();
            }
        }
    }

    private void readBinaryVertices(RandomAccessFile raf, PlyElement element, List<PlyVertex> out,
                                    boolean littleEndian) throws IOException {
        VertexPropertyIndices propIndices = new VertexPropertyIndices(element.properties);
        for (int i = 0; i < element.count; i++) {
            PlyVertex v = new PlyVertex();
            // Same white default as the ASCII reader, so a binary file without colour properties
            // exports white vertices.
            v.red = 255; v.green = 255; v.blue = 255; // defaults

            // Every declared property is consumed in order, including names that are not used, so
            // the file pointer stays aligned for the next property and the next vertex.
            for (String propLine : element.properties) {
                String[] toks = propLine.split("\\s+");
                // typical: property float x
                if (toks.length < 3) {
                    // Lines with fewer than three tokens are passed over without consuming any
                    // bytes.
                    continue;
                }
                String type = toks[1].toLowerCase(Locale.ROOT);
                String propName = toks[2].toLowerCase(Locale.ROOT);

                // A list property in the vertex element has type "list", which has no size, so the
                // read stops with an IOException.
                int size = typeSize(type);
                if (size <= 0) {
                    throw new IOException("Unsupported property type: " + type);
                }
                byte[] buf = new byte[size];
                // raf.read may return fewer bytes than requested near end of file, and the vertex
                // data is then treated as truncated.
                if (raf.read(buf) < size) {
                    throw new IOException("Not enough bytes for binary vertex data.");
                }

                switch (propName) {
                    // Coordinates go through readFloat, which accepts only float and double types.
                    // An integer-typed coordinate throws a RuntimeException there.
                    case "x" -> v.x = readFloat(buf, type, littleEndian);
                    case "y" -> v.y = readFloat(buf, type, littleEndian);
                    case "z" -> v.z = readFloat(buf, type, littleEndian);
                    case "red" -> v.red = readColor(buf, type, littleEndian);
                    case "green" -> v.green = readColor(buf, type, littleEndian);
                    case "blue" -> v.blue = readColor(buf, type, littleEndian);
                    // The normal is marked present from nx alone; ny and nz are filled only if
                    // they are declared too.
                    case "nx" -> {
                        v.nx = readFloat(buf, type, littleEndian);
                        v.hasNormal = true;
                    }
                    case "ny" -> v.ny = readFloat(buf, type, littleEndian);
                    case "nz" -> v.nz = readFloat(buf, type, littleEndian);
                }
            }
            out.add(v);
        }
    }

    private void readBinaryFaces(RandomAccessFile raf, PlyElement element, List<int[]> out,
                                 boolean littleEndian) throws IOException {
        // Typically there's 1 property list for faces: e.g. property list uchar int vertex_indices
        // We look for that
        String listCountType = null;
        String listIndexType = null;
        String listProp = null;
        for (String prop : element.properties) {
            // e.g. "property list uchar int vertex_indices"
            // or  "property list uchar uint vertex_indices"
            String[] toks = prop.split("\\s+");
            // Only lines with at least five tokens can have the form "property list <countType>
            // <indexType> <name>".
            if (toks.length < 5) {
                continue;
            }
            if ("property".equals(toks[0]) && "list".equals(toks[1])) {
                // format: property list uchar int vertex_indices
                listCountType = toks[2].toLowerCase(Locale.ROOT);
                listIndexType = toks[3].toLowerCase(Locale.ROOT);
                listProp = prop;
                // Only the first list is read; any other property in the face element would leave
                // the pointer misaligned, so those are skipped around it below.
                break; // we only handle 1 list
            }
        }
        // An element with only scalar properties has no list to read faces from.
        if (listCountType == null || listIndexType == null) {
            // No list property found => cannot read faces
            throw new IOException("No valid face list property found.");
        }
        // One face's properties before and after the list, e.g. a face colour
        int listAt = element.properties.indexOf(listProp);
        // listProp is the very string taken from this list, so indexOf finds its position. Each
        // helper has a count of 1, so one skip call steps over one face's other properties; for
        // example, a uchar property declared before the list skips one byte before each count.
        PlyElement before = new PlyElement(element.name, 1);
        PlyElement after = new PlyElement(element.name, 1);
        // The subList views are copied into each helper's own property list.
        before.properties.addAll(element.properties.subList(0, listAt));
        after.properties.addAll(element.properties.subList(listAt + 1, element.properties.size()));

        for (int i = 0; i < element.count; i++) {
            // For each face, the order is: the scalars declared before the list, the count, the
            // indices, then the properties after the list, following the declaration order in the
            // file.
            skipBinaryElement(raf, before, littleEndian);
            // read 1st element => how many are in this list
            int listCount = readFaceCount(raf, listCountType, littleEndian);
            // A uchar count caps a face at 255 indices.
            int[] faceIndices = new int[listCount];
            for (int j = 0; j < listCount; j++) {
                int idx = readFaceIndex(raf, listIndexType, littleEndian);
                faceIndices[j] = idx;
            }
            out.add(faceIndices);
            skipBinaryElement(raf, after, littleEndian);
        }
    }

    /**
     * Consumes data without storing it. It is used both for whole unneeded elements and for the
     * one-face property slices in readBinaryFaces.
     */
    private void skipBinaryElement(RandomAccessFile raf, PlyElement element, boolean littleEndian) throws IOException {
        // For each item in this element, we skip each property
        for (int i = 0; i < element.count; i++) {
            for (String prop : element.properties) {
                String[] toks = prop.split("\\s+");
                if (toks.length < 3) {
                    continue;
                }
                if ("list".equalsIgnoreCase(toks[1])) {
                    // e.g. property list uchar int vertex_indices
                    String countType = toks[2].toLowerCase(Locale.ROOT);
                    String indexType = toks[3].toLowerCase(Locale.ROOT);
                    // Reading the list length lets the variable-length data be stepped over. The
                    // count goes through readFaceCount, so only 8 and 16 bit count types are
                    // accepted here.
                    int countInList = readFaceCount(raf, countType, littleEndian);
                    // skip that many scalars
                    for (int c = 0; c < countInList; c++) {
                        skipScalar(raf, indexType, littleEndian);
                    }
                } else {
                    // e.g. property float x
                    String type = toks[1].toLowerCase(Locale.ROOT);
                    int size = typeSize(type);
                    if (size <= 0) {
                        throw new IOException("Unsupported skip property: " + type);
                    }
                    // Scalars are skipped by seeking; for example, a double property advances 8
                    // bytes.
                    raf.seek(raf.getFilePointer() + size);
                }
            }
        }
    }

    /**
     * reading helpers to handle float, color, and face indices
     */
    private float readFloat(byte[] buf, String type, boolean littleEndian) {
        // buf holds exactly this property's bytes, so the byte order set next decides how they
        // combine.
        ByteBuffer bb = ByteBuffer.wrap(buf);
        bb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        return switch (type) {
            case "float", "float32" -> bb.getFloat();
            // Doubles are narrowed to float, so precision beyond float's is lost.
            case "double", "float64" -> (float) bb.getDouble();
            default -> throw new RuntimeException("Not float/double: " + type);
        };
    }

    private int readColor(byte[] buf, String type, boolean littleEndian) {
        ByteBuffer bb = ByteBuffer.wrap(buf);
        bb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        switch (type) {
            case "uchar", "uint8" -> {
                // 8 bit values are already 0..255, so clamp leaves them unchanged.
                int val = bb.get() & 0xFF;
                return clamp(val, 0, 65535);
            }
            case "char", "int8" -> {
                int val = bb.get();
                // Signed bytes are reinterpreted as unsigned, e.g. -1 becomes 255.
                if (val < 0) {
                    val += 256;
                }
                return clamp(val, 0, 65535);
            }
            case "ushort", "uint16" -> {
                int val = bb.getShort() & 0xFFFF;
                // 16 bit channels are brought to 0..255, e.g. 65535 becomes 255
                val /= 257;
                return clamp(val, 0, 65535);
            }
            case "short", "int16" -> {
                int val = bb.getShort();
                // Negative shorts are reinterpreted as unsigned before scaling, e.g. -1 becomes
                // 65535 and then 255.
                if (val < 0) {
                    val += 65536;
                }
                val /= 257;
                return clamp(val, 0, 65535);
            }
            case "uint", "uint32" -> {
                // 32 bit channels are not scaled, only capped at 65535. A uint value of 200 stays
                // 200, and 1000 stays 1000.
                long val = bb.getInt() & 0xFFFFFFFFL;
                return (int) Math.min(val, 65535);
            }
            case "int", "int32" -> {
                int val = bb.getInt();
                if (val < 0) {
                    val = 0;
                }
                if (val > 65535) {
                    val = 65535;
                }
                return val;
            }
            default -> throw new RuntimeException("Not color type: " + type);
        }
    }

    private int readFaceCount(RandomAccessFile raf, String type, boolean littleEndian) throws IOException {
        switch (type) {
            case "uchar", "uint8" -> {
                // read returns -1 at end of file instead of throwing, so that case is checked
                // here. The other branches use readByte and readFully, which throw EOFException
                // themselves.
                int b = raf.read();
                if (b < 0) {
                    throw new IOException("EOF reading face list count.");
                }
                return b;
            }
            case "char", "int8" -> {
                int b = raf.readByte();
                // For example, a count byte of -1 is read as 255.
                return b < 0 ? b + 256 : b;
            }
            case "ushort", "uint16" -> {
                byte[] buf = new byte[2];
                raf.readFully(buf);
                ByteBuffer bb = ByteBuffer.wrap(buf);
                bb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                int val = bb.getShort() & 0xFFFF;
                return val;
            }
            case "short", "int16" -> {
                byte[] buf = new byte[2];
                raf.readFully(buf);
                ByteBuffer bb = ByteBuffer.wrap(buf);
                bb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                // For example, -2 becomes 65534.
                int val = bb.getShort();
                if (val < 0) {
                    val += 65536;
                }
                return val;
            }
            // 32 bit count types are not accepted, either for faces or for lists stepped over in
            // skipBinaryElement.
            default -> throw new IOException("Unsupported face list count: " + type);
        }
    }

    private int readFaceIndex(RandomAccessFile raf, String type, boolean littleEndian) throws IOException {
        switch (type) {
            case "int", "int32" -> {
                byte[] buf = new byte[4];
                raf.readFully(buf);
                ByteBuffer bb = ByteBuffer.wrap(buf);
                bb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                // Signed index types can return negative values; checkFaceIndices rejects them
                // before they reach the mesh.
                return bb.getInt();
            }
            case "uint", "uint32" -> {
                byte[] buf = new byte[4];
                raf.readFully(buf);
                ByteBuffer bb = ByteBuffer.wrap(buf);
                bb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                // The mask makes the value unsigned, so values above 2^31-1 stay positive before
                // the clamp.
                long val = bb.getInt() & 0xFFFFFFFFL;
                // Clamp to the int range
                if (val > Integer.MAX_VALUE) {
                    val = Integer.MAX_VALUE;
                }
                return (int) val;
            }
            case "short", "int16" -> {
                byte[] buf = new byte[2];
                raf.readFully(buf);
                ByteBuffer bb = ByteBuffer.wrap(buf);
                bb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                return bb.getShort();
            }
            case "ushort", "uint16" -> {
                byte[] buf = new byte[2];
                raf.readFully(buf);
                ByteBuffer bb = ByteBuffer.wrap(buf);
                bb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                int val = bb.getShort() & 0xFFFF;
                return val;
            }
            case "uchar", "uint8" -> {
                int val = raf.read();
                if (val < 0) {
                    throw new EOFException();
                }
                return val;
            }
            case "char", "int8" -> {
                // readByte throws EOFException at end of file, matching the explicit check in the
                // uchar branch.
                return raf.readByte();
            }
            default -> throw new IOException("Unsupported face index type: " + type);
        }
    }

    private void skipScalar(RandomAccessFile raf, String type, boolean littleEndian) throws IOException {
        switch (type) {
            // For the listed types, these sizes match typeSize.
            case "int", "int32", "uint", "uint32" -> raf.seek(raf.getFilePointer() + 4);
            case "short", "int16", "ushort", "uint16" -> raf.seek(raf.getFilePointer() + 2);
            case "uchar", "uint8", "char", "int8" -> raf.seek(raf.getFilePointer() + 1);
            case "double", "float64" -> raf.seek(raf.getFilePointer() + 8);
            // Unknown types, including float, are skipped as 4 bytes.
            default -> raf.seek(raf.getFilePointer() + 4);
        }
    }

    /**
     * Returns minVal when val is below it, maxVal when val is above it, and val otherwise.
     */
    private int clamp(int val, int minVal, int maxVal) {
        return Math.min(Math.max(val, minVal), maxVal);
    }

    /**
     * Returns -1 for unknown names, including "list"; callers treat any size of zero or less as
     * unsupported.
     */
    private int typeSize(String type) {
        return switch (type) {
            case "char", "int8", "uchar", "uint8" -> 1;
            case "short", "int16", "ushort", "uint16" -> 2;
            case "int", "int32", "uint", "uint32", "float", "float32" -> 4;
            case "double", "float64" -> 8;
            default -> -1;
        };
    }
}
