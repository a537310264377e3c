/*
 * Converts a PLY model file, in ASCII or binary of either byte order, into mesh data and hands it
 * to the shared point or triangle writers. The header is scanned first into elements, each with
 * its property lines in file order. The body is then opened again, found past end_header, and read
 * element by element in that order: vertex and face elements are decoded and any others are
 * skipped so the reader stays aligned. Face indices are range-checked against the vertex count
 * before buildMesh fans polygons into triangles and scales colors. A mesh without triangles is
 * written as points, otherwise as triangles, with settings recording axis flips and RGB colors;
 * IOExceptions are reported through the mod's convert handler and rethrown unchecked.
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
import shop.dream.blockprintr.files.utils.ScanType;
import shop.dream.blockprintr.files.utils.ColorFormat;
import shop.dream.blockprintr.files.utils.SupportedFileType;

public class PlyConverter implements FileConverter {

    /**
     * Runs a fixed order: header, body, index validation, mesh building, then writing. The file is
     * opened twice, once by readHeader and again by the body reader, which finds the end of the
     * header on its own. Only IOException is caught here; a NumberFormatException from a malformed
     * number, or the RuntimeException from readFloat or readColor for a mismatched property type,
     * leaves without being reported.
     */
    @Override
    public void convert(File inputFile, String outputPath, Consumer<Double> progressCallback) throws IOException {
        // These flags are not applied to vertices in this class; they are recorded as transforms
        // in the metadata and also passed to the writer.
        boolean flipYZ = SupportedFileType.PLY.isSwapYAxisWithZ();
        boolean flipZ  = SupportedFileType.PLY.isInvertZAxis();

        try {
            // 1) Parse PLY header
            PlyHeader header = readHeader(inputFile);

            // 2) Parse body => store vertices & faces
            List<PlyVertex> vertices = new ArrayList<>();
            // Each face is the raw index list as read, of any length, including lists shorter than
            // three that later stages skip.
            List<int[]> faces        = new ArrayList<>();
            // readHeader lower-cases the format, so an upper-case format name in the file also
            // matches these strings.
            if ("ascii".equals(header.format)) {
                readAsciiBody(inputFile, header, vertices, faces);
            } else if ("binary_little_endian".equals(header.format)) {
                readBinaryBody(inputFile, header, vertices, faces, true);
            } else if ("binary_big_endian".equals(header.format)) {
                readBinaryBody(inputFile, header, vertices, faces, false);
            } else {
                throw new IOException("Unsupported PLY format: " + header.format);
            }

            // Must run before buildMesh, which copies indices unchecked; e.g. with 4 vertices a
            // face [0, 2, 4] throws here, and the catch below reports the IOException.
            validateFaceIndices(faces, vertices.size());

            // 3) Convert faces to triangles => raw MeshData
            MeshData mesh = buildMesh(vertices, faces);

            // Build metadata via ConversionMetadata
            int faceCount = mesh.vertexIndices.size() / 3;
            ConvertSettings meta = new ConvertSettings();
            meta.setFileType(SupportedFileType.PLY);
            // faceCount counts triangles after fan triangulation, not PLY faces: one quad and one
            // triangle give 9 indices, so 3. A file whose faces all have fewer than three indices
            // is written as points.
            meta.setScanType(faceCount > 0 ? ScanType.TRIANGLES : ScanType.POINTS);
            // No UV data is produced, since buildMesh stores -1 for every uv index.
            meta.setHasUv(false);

            if (flipYZ) {
                meta.addTransform(AxisFlip.SwapYAndZ);
            }
            if (flipZ) {
                meta.addTransform(AxisFlip.InvertZ);
            }
            // Colors are described as 0-255 RGB, while buildMesh divides the raw values by 255; a
            // 16-bit value such as 65535 is therefore brought to 255 when read.
            meta.getColorInfo().setColorFormat(ColorFormat.RGB);
            meta.getColorInfo().setRgbScale("0-255");
            meta.getColorInfo().setGrayscale(false);
            meta.getColorInfo().setUniformColor("UNKNOWN");

                // 4) If faceCount==0 => treat as points
                if (faceCount == 0) {
                    // In this branch the index lists are all empty, so only the per-vertex
                    // positions and colors carry data.
                    System.out.println("[PLYReader] => zero faces => streaming points");
                    // Stream point cloud
                    convertPoints(outputPath, mesh,
                            SupportedFileType.PLY.isSwapYAxisWithZ(),
                            SupportedFileType.PLY.isInvertZAxis(),
                            meta);
                    return;
                } else {
                    System.out.println("[PLYReader] => #faces=" + faceCount + " => streaming triangles");

                    // Stream real triangle mesh
                    convertTriangles(
                            outputPath,
                            mesh,
                            new HashMap<>(),
                            SupportedFileType.PLY.isSwapYAxisWithZ(),
                            SupportedFileType.PLY.isInvertZAxis(),
                            meta
                    );
                }

        } catch (IOException e) {
            // The error goes to the mod's convert handler before the rethrow, so callers get both
            // the report and an unchecked exception with the original as its cause.
            ConversionError error = new ConversionError("Failed to convert PLY file: " + inputFile.getName(), "Exception: " + e.getMessage());
            PrintrMod.getConvertHandler().report(error);
            throw new RuntimeException("Error reading PLY: " + e.getMessage(), e);
        }
    }

    /**
     * Vertex attributes are kept in parallel lists with one entry per vertex, so a PLY vertex
     * index addresses its position, normal and color alike. That is why the same i0, i1 and i2 go
     * into the position, normal and color index lists.
     */
    private MeshData buildMesh(List<PlyVertex> verts, List<int[]> faces) {
        MeshData m = new MeshData();

        for (PlyVertex v : verts) {
            // position
            m.positions.add(new float[]{v.x, v.y, v.z});

            // vertex color => [0..1]
            float rF = v.red   / 255f;
            // Each channel is divided by 255, so 255 gives 1.0 and 128 gives about 0.502.
            float gF = v.green / 255f;
            float bF = v.blue  / 255f;
            // Alpha is fixed at 1 because neither body reader reads an alpha property.
            float aF = 1f;
            m.colors.add(new float[]{rF, gF, bF, aF});

            // normal => or default up
            if (v.hasNormal) {
                m.normals.add(new float[]{v.nx, v.ny, v.nz});
            } else {
                // Vertices without a normal get +Y, which keeps the normal list the same length as
                // the position list.
                m.normals.add(new float[]{0, 1, 0});
            }
        }

        // fan-triangulate
        for (int[] poly : faces) {
            // A list of 0, 1 or 2 indices adds no triangle and no material entry.
            if (poly.length < 3) continue;
            // Fans from the first index: an n-gon gives n - 2 triangles, e.g. [4, 5, 6, 7] gives
            // (4, 5, 6) and (4, 6, 7). One material name is added per triangle, so
            // faceTextureNames stays one third the size of vertexIndices.
            for (int i = 1; i < poly.length - 1; i++) {
                int i0 = poly[0];
                int i1 = poly[i];
                int i2 = poly[i+1];
                // position
                m.vertexIndices.add(i0); m.vertexIndices.add(i1); m.vertexIndices.add(i2);
                // normal
                m.normalIndices.add(i0);   m.normalIndices.add(i1);   m.normalIndices.add(i2);
                // uv => none, -1 makes the triangle writer fall back to (0,0)
                m.uvIndices.add(-1);       m.uvIndices.add(-1);       m.uvIndices.add(-1);
                // color
                m.colorIndices.add(i0);    m.colorIndices.add(i1);    m.colorIndices.add(i2);

                // material => single "plyMaterial"
                m.faceTextureNames.add("plyMaterial");
            }
        }

        System.out.println("[PLYReader] => buildMeshData => positions="
                + m.positions.size()
                + ", normals=" + m.normals.size()
                + ", vertexColors=" + m.colors.size()
                + ", #faces=" + (m.vertexIndices.size()/3));
        return m;
    }

    // --------------------------------------------------
    // BELOW: PLY header-sensitive parse logic
    // --------------------------------------------------

    private PlyHeader readHeader(File file) throws IOException {
        // Reads text lines until end_header and records the format and each element with its
        // property lines; comment lines and other keywords are ignored.
        PlyHeader h = new PlyHeader();
        // The reader is closed after the header; the body readers reopen the file and find
        // end_header again, so nothing depends on where this reader stopped.
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    throw new IOException("PLY ended before end_header");
                }
                String t = line.trim();
                // Matching is by prefix of the trimmed line, so keywords are case-sensitive, while
                // the values after them are lower-cased.
                if (t.startsWith("format")) {
                    String[] p = t.split("\\s+");
                    if (p.length >= 2) {
                        h.format = p[1].toLowerCase(Locale.ROOT);
                    }
                } else if (t.startsWith("element")) {
                    // element line => "element vertex 123"
                    String[] p = t.split("\\s+");
                    // Lines with fewer than three tokens are ignored; a count that is not an
                    // integer throws NumberFormatException, which is not an IOException.
                    if (p.length >= 3) {
                        String elemName = p[1].toLowerCase(Locale.ROOT);
                        int count       = Integer.parseInt(p[2]);
                        PlyElement e = new PlyElement(elemName, count);
                        h.elements.add(e);
                        // Later property lines attach to this element until the next element line.
                        h.currentElement = e;
                    }
                } else if (t.startsWith("property")) {
                    // Property lines before the first element have no owner and are dropped.
                    if (h.currentElement != null) {
                        h.currentElement.properties.add(t.trim());
                    }
                } else if (t.startsWith("end_header")) {
                    break;
                }
            }
        }
        // A header that has end_header but no format line is rejected here, so convert never sees
        // a null format.
        if (h.format == null) {
            throw new IOException("No 'format' line found in PLY header.");
        }
        return h;
    }

    /**
     * Elements must be read in header order because each one takes a fixed number of lines from
     * the shared reader. Vertex and face lines are decoded; any other element is passed over at
     * one line per item.
     */
    private void readAsciiBody(File file, PlyHeader h, List<PlyVertex> outVerts, List<int[]> outFaces) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            // skip header
            while (true) {
                String hline = br.readLine();
                if (hline == null) throw new IOException("No end_header found in ASCII PLY.");
                // Uses the same prefix test as readHeader, so both stop at the same line.
                if (hline.trim().startsWith("end_header")) break;
            }
            // parse each element
            for (PlyElement e : h.elements) {
                if ("vertex".equals(e.name)) {
                    readAsciiVertices(br, e, outVerts);
                } else if ("face".equals(e.name)) {
                    readAsciiFaces(br, e, outFaces);
                } else {
                    // skip
                    for (int i = 0; i < e.count; i++) {
                        br.readLine();
                    }
                }
            }
        }
    }

    /**
     * Columns are located through VertexPropertyIndices. A column that is missing or past the end of the
     * line leaves its field at the default.
     */
    private void readAsciiVertices(BufferedReader br, PlyElement e, List<PlyVertex> outVerts) throws IOException {
        // Build a property index map so we know which column => x,y,z, etc.
        VertexPropertyIndices layout = new VertexPropertyIndices(e.properties);

        // read e.count lines
        for (int i = 0; i < e.count; i++) {
            // One line per vertex; the line is trimmed and then split on runs of whitespace, so
            // leading spaces do not shift columns.
            String line = br.readLine();
            if (line == null) {
                throw new IOException("Not enough vertex lines in ASCII PLY.");
            }
            String[] tokens = line.trim().split("\\s+");

            // parse
            PlyVertex v = new PlyVertex();
            // Coordinates are parsed as double and narrowed to float, so "1e-3" and "-2.5" are
            // accepted, while a non-numeric token throws NumberFormatException.
            if (layout.x >= 0 && layout.x < tokens.length) {
                v.x = (float)Double.parseDouble(tokens[layout.x]);
            }
            if (layout.y >= 0 && layout.y < tokens.length) {
                v.y = (float)Double.parseDouble(tokens[layout.y]);
            }
            if (layout.z >= 0 && layout.z < tokens.length) {
                v.z = (float)Double.parseDouble(tokens[layout.z]);
            }

            // color defaults = 255 => near-white
            v.red   = 255;
            v.green = 255;
            v.blue  = 255;

            // parse vertex color if present
            if (layout.red >= 0 && layout.red < tokens.length) {
                // Values are clamped to 0..65535 rather than 0..255, and 16-bit colors are then
                // brought to 0..255. A non-integer token such as "0.5" throws.
                v.red = parseClamped(tokens[layout.red], 0, 65535);
                // colorByte looks up the header line at the same column index, so the layout's
                // column numbers must match positions in e.properties; e.g. "property ushort red"
                // with 65535 gives 65535 / 257 = 255.
                v.red = colorByte(e.properties.get(layout.red), v.red);
            }
            if (layout.green >= 0 && layout.green < tokens.length) {
                v.green = parseClamped(tokens[layout.green], 0, 65535);
                v.green = colorByte(e.properties.get(layout.green), v.green);
            }
            if (layout.blue >= 0 && layout.blue < tokens.length) {
                v.blue = parseClamped(tokens[layout.blue], 0, 65535);
                v.blue = colorByte(e.properties.get(layout.blue), v.blue);
            }

            // parse normal (optional)
            if (layout.nx >= 0 && layout.nx < tokens.length
                    && layout.ny >= 0 && layout.ny < tokens.length
                    && layout.nz >= 0 && layout.nz < tokens.length) {
                // All three normal columns must be present; with only nx and ny the vertex keeps
                // hasNormal false and gets +Y later.
                v.nx = (float)Double.parseDouble(tokens[layout.nx]);
                v.ny = (float)Double.parseDouble(tokens[layout.ny]);
                v.nz = (float)Double.parseDouble(tokens[layout.nz]);
                v.hasNormal = true;
            }

            outVerts.add(v);
        }
    }

    /**
     * The list count is taken from the first token, so any other face property must come after the
     * list. Tokens beyond the n indices, such as trailing face colors, are ignored; e.g. "4 0 1 2
     * 3 255" gives [0, 1, 2, 3].
     */
    private void readAsciiFaces(BufferedReader br, PlyElement e, List<int[]> outFaces) throws IOException {
        // typical => "property list uchar int vertex_indices"
        // that means each face => 1 + n indexes
        // We'll parse lines: first token => n, then that many indexes
        for (int i = 0; i < e.count; i++) {
            String line = br.readLine();
            if (line == null) {
                throw new IOException("Not enough face lines in ASCII PLY.");
            }
            line = line.trim();
            if (line.isEmpty()) {
                // Blank lines are skipped without using up a face, so the loop still reads e.count
                // non-empty lines.
                i--; // attempt again
                continue;
            }
            String[] tokens = line.split("\\s+");
            int n            = Integer.parseInt(tokens[0]);
            // Rejects a negative count or a line with fewer than n indices, e.g. "3 0 1".
            if (n < 0 || tokens.length - 1 < n) {
                throw new IOException("Face line doesn't match list count: " + line);
            }
            int[] idx = new int[n];
            for (int j = 0; j < n; j++) {
                idx[j] = Integer.parseInt(tokens[j + 1]);
            }
            outFaces.add(idx);
        }
    }

    /**
     * Elements are walked in header order from the first body byte; every element, decoded or not,
     * must consume exactly its own bytes or all later data is misread.
     */
    private void readBinaryBody(File file, PlyHeader h,
                                List<PlyVertex> outVerts,
                                List<int[]> outFaces,
                                boolean littleEndian) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // move past "end_header"
            long bodyOffset = findBodyOffset(raf);
            raf.seek(bodyOffset);

            for (PlyElement e : h.elements) {
                if ("vertex".equals(e.name)) {
                    readBinaryVertices(raf, e, outVerts, littleEndian);
                } else if ("face".equals(e.name)) {
                    readBinaryFaces(raf, e, outFaces, littleEndian);
                } else {
                    // skip
                    skipElement(raf, e, littleEndian);
                }
            }
        }
    }

    /**
     * RandomAccessFile.readLine turns each byte into a char and ends a line at \n, \r or \r\n, so
     * after the end_header line the file pointer sits on the first body byte.
     */
    private long findBodyOffset(RandomAccessFile raf) throws IOException {
        raf.seek(0);
        String line;
        while (true) {
            raf.getFilePointer();
            line = raf.readLine(); // reads until \n
            if (line == null) {
                throw new IOException("No end_header in binary PLY.");
            }
            if (line.trim().startsWith("end_header")) {
                // next byte is body
                return raf.getFilePointer();
            }
        }
    }

    /**
     * Every property of a vertex is read in header order, even unused ones, so the record width
     * matches the file; e.g. float x, y, z plus uchar red, green, blue consume 15 bytes per
     * vertex.
     */
    private void readBinaryVertices(RandomAccessFile raf, PlyElement e,
                                    List<PlyVertex> outVerts,
                                    boolean littleEndian) throws IOException {
        // Read each property in the same order it appears in the header;
        // unsupported property types are rejected.

        for (int i = 0; i < e.count; i++) {
            PlyVertex v = new PlyVertex();
            v.red = 255; v.green = 255; v.blue = 255; // default
            // color defaults => near-white

            // parse each property sequentially => read typed data
            for (String propLine : e.properties) {
                // e.g. "property float x" or "property uchar red", etc.
                String[] parts = propLine.split("\\s+");
                // Lines with fewer than three tokens consume no bytes.
                if (parts.length < 3) continue;
                String dataType = parts[1].toLowerCase(Locale.ROOT);
                String propName = parts[2].toLowerCase(Locale.ROOT);

                // read
                int size = typeSize(dataType);
                // A list property in the vertex element also ends here, since typeSize has no size
                // for "list".
                if (size <= 0) {
                    throw new IOException("Unsupported property type: " + dataType);
                }
                byte[] raw = new byte[size];
                // RandomAccessFile.read may return fewer bytes, or -1, at end of file, and both
                // fail this check.
                int bytesRead = raf.read(raw);
                if (bytesRead < size) {
                    throw new IOException("Not enough bytes for binary vertex data.");
                }

                // Positions and normals must use float or double and colors must use integer
                // types; any other pairing makes readFloat or readColor throw a RuntimeException.
                // Only nx sets hasNormal, so a file that declares nx without ny and nz keeps 0 for
                // the missing components.
                switch (propName) {
                    case "x": v.x = readFloat(raw, dataType, littleEndian); break;
                    case "y": v.y = readFloat(raw, dataType, littleEndian); break;
                    case "z": v.z = readFloat(raw, dataType, littleEndian); break;
                    case "red": v.red   = readColor(raw, dataType, littleEndian); break;
                    case "green": v.green = readColor(raw, dataType, littleEndian); break;
                    case "blue": v.blue  = readColor(raw, dataType, littleEndian); break;
                    case "nx": v.nx = readFloat(raw, dataType, littleEndian); v.hasNormal = true; break;
                    case "ny": v.ny = readFloat(raw, dataType, littleEndian); break;
                    case "nz": v.nz = readFloat(raw, dataType, littleEndian); break;
                    // skip others
                }
            }
            outVerts.add(v);
        }
    }

    private void readBinaryFaces(RandomAccessFile raf, PlyElement e,
                                 List<int[]> outFaces,
                                 boolean littleEndian) throws IOException {
        // typically => property list uchar int vertex_indices
        // we find that property => parse n plus n indices

        String listType1   = null;
        String listType2   = null;
        String listProp    = null;

        for (String propLine : e.properties) {
            String[] parts = propLine.split("\\s+");
            // Needs "property list <countType> <indexType> <name>", which is 5 tokens. The first
            // list property found is used, and the face's other properties are skipped around it.
            if (parts.length < 5) continue;
            if ("property".equals(parts[0]) && "list".equals(parts[1])) {
                listType1 = parts[2].toLowerCase(Locale.ROOT);
                listType2 = parts[3].toLowerCase(Locale.ROOT);
                listProp  = propLine;
                break;
            }
        }
        // Both types are set together, so a null in either means no list property was found.
        if (listType1 == null || listType2 == null) {
            throw new IOException("No valid face list property found.");
        }
        // one face's properties before and after the list, e.g. a face colour
        int listAt = e.properties.indexOf(listProp);
        // The non-list properties are split into two one-item elements so skipElement can step
        // over them for each face; e.g. "uchar flags, list uchar int vertex_indices, uchar red"
        // skips 1 byte, reads the list, then skips 1 byte.
        PlyElement before = new PlyElement(e.name, 1);
        PlyElement after  = new PlyElement(e.name, 1);
        before.properties.addAll(e.properties.subList(0, listAt));
        after.properties.addAll(e.properties.subList(listAt + 1, e.properties.size()));

        for (int i = 0; i < e.count; i++) {
            skipElement(raf, before, littleEndian);
            // The count type limits face size, e.g. uchar allows up to 255 indices; a count of 0
            // gives an empty face that later stages skip.
            int n = readListCount(raf, listType1, littleEndian);
            int[] idx = new int[n];
            for (int j = 0; j < n; j++) {
                idx[j] = readIndex(raf, listType2, littleEndian);
            }
            outFaces.add(idx);
            skipElement(raf, after, littleEndian);
        }
    }

    /**
     * Skips e.count records by walking each property line: list entries are skipped one by one
     * after reading their count, and scalars by seeking typeSize bytes.
     */
    private void skipElement(RandomAccessFile raf, PlyElement e, boolean littleEndian) throws IOException {
        // skip e.count of these elements
        for (int i = 0; i < e.count; i++) {
            for (String propLine : e.properties) {
                String[] parts = propLine.split("\\s+");
                if (parts.length < 3) continue;
                if ("list".equalsIgnoreCase(parts[1])) {
                    // list property => read count, then skip each entry
                    String listType1 = parts[2].toLowerCase(Locale.ROOT);
                    String listType2 = parts[3].toLowerCase(Locale.ROOT);
                    int count = readListCount(raf, listType1, littleEndian);
                    for (int x = 0; x < count; x++) {
                        skipScalar(raf, listType2, littleEndian);
                    }
                } else {
                    // normal property => skip typeSize bytes
                    String dt = parts[1].toLowerCase(Locale.ROOT);
                    int size  = typeSize(dt);
                    if (size <= 0) throw new IOException("Unsupported skip property: " + dt);
                    // RandomAccessFile allows seeking past the end of the file, so a truncated
                    // file only shows up at the next read.
                    raf.seek(raf.getFilePointer() + size);
                }
            }
        }
    }

    // -----------------------------------------
    // Some helper methods
    // -----------------------------------------

    private float readFloat(byte[] raw, String type, boolean littleEndian) {
        // The array holds exactly one value in file byte order; doubles are narrowed to float,
        // keeping about seven significant digits.
        ByteBuffer bb = ByteBuffer.wrap(raw);
        bb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        return switch (type) {
            case "float", "float32" -> bb.getFloat();
            case "double", "float64" -> (float)bb.getDouble();
            default -> throw new RuntimeException("Not float/double: " + type);
        };
    }

    /**
     * Integer color types are kept in 0..65535 with no scaling, except 16-bit ones, which are
     * brought to 0..255. For signed 8- and 16-bit types, negative values wrap: int8 -1 becomes
     * 255, and int16 -1 becomes 65535, then 255.
     */
    private int readColor(byte[] raw, String type, boolean littleEndian) {
        // value is kept as read (16-bit values divided by 257), clamped to 0..65535
        ByteBuffer bb = ByteBuffer.wrap(raw);
        bb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);

        switch (type) {
            case "uchar", "uint8": {
                int val = (bb.get() & 0xFF);
                return clamp(val, 0, 65535);
            }
            case "char", "int8": {
                int val = bb.get();
                if (val < 0) val += 256;
                return clamp(val, 0, 65535);
            }
            // 16-bit values are divided by 257, mapping 65535 to 255 and 257 to 1; colorByte
            // applies the same factor to ASCII files.
            case "ushort", "uint16": {
                // read unsigned short
                int val = bb.getShort() & 0xFFFF;
                val /= 257;
                return clamp(val, 0, 65535);
            }
            case "short", "int16": {
                // read signed short => negative values wrap to 0..65535
                short sval = bb.getShort();
                int val    = (sval >= 0) ? sval : (65536 + sval);
                val /= 257;
                return clamp(val, 0, 65535);
            }
            // 32-bit values are clamped but not scaled, e.g. 70000 becomes 65535 and -5 becomes 0.
            case "int", "int32": {
                // signed => clamp 0..65535
                int val = bb.getInt();
                if (val < 0) val = 0;
                if (val > 65535) val = 65535;
                return val;
            }
            case "uint", "uint32": {
                // unsigned => read as 64 bit
                long val = bb.getInt() & 0xFFFFFFFFL;
                if (val > 65535) val = 65535;
                return (int)val;
            }
            default:
                throw new RuntimeException("Not color type: " + type);
        }
    }

    /**
     * Only 8- and 16-bit count types are accepted, and signed ones are read as unsigned, so an
     * int8 count of -1 means 255 entries and an int16 -1 means 65535. A 32-bit count type such as
     * "int" throws IOException.
     */
    private int readListCount(RandomAccessFile raf, String countType, boolean littleEndian) throws IOException {
        // used for face list => "list uchar int vertex_indices" => countType=uchar, indexType=int
        return switch (countType) {
            case "uchar", "uint8" -> {
                // raf.read returns -1 at end of file instead of throwing, hence the explicit
                // check; readByte and readFully throw EOFException themselves.
                int v = raf.read(); // single byte
                if (v < 0) throw new IOException("EOF reading face list count.");
                yield v; // 0..255 if unsigned
            }
            case "char", "int8" -> {
                byte b = raf.readByte();
                // negative => +256
                int v = (b < 0) ? (b + 256) : b;
                yield v;
            }
            case "ushort", "uint16" -> {
                // read 2 bytes => unsigned short
                byte[] tmp = new byte[2];
                raf.readFully(tmp);
                ByteBuffer bb = ByteBuffer.wrap(tmp);
                bb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                int v = (int)(bb.getShort() & 0xFFFF);
                yield v;
            }
            case "short", "int16" -> {
                // signed short => handle negative => +65536
                byte[] tmp = new byte[2];
                raf.readFully(tmp);
                ByteBuffer bb = ByteBuffer.wrap(tmp);
                bb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                short sval = bb.getShort();
                int v = (sval >= 0) ? (int)sval : (65536 + sval);
                yield v;
            }
            default -> throw new IOException("Unsupported face list count: " + countType);
        };
    }


    /**
     * Signed types keep their sign, so a negative index is returned as is and rejected later by
     * validateFaceIndices; uint32 values above Integer.MAX_VALUE are cut to that value, which is
     * likewise out of range for any vertex count.
     */
    private int readIndex(RandomAccessFile raf, String indexType, boolean littleEndian) throws IOException {
        return switch (indexType) {
            case "int", "int32" -> {
                byte[] tmp = new byte[4];
                raf.readFully(tmp);
                ByteBuffer bb = ByteBuffer.wrap(tmp);
                bb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                yield bb.getInt(); // returns signed int
            }
            case "uint", "uint32" -> {
                // read 4 bytes unsigned => promote
                byte[] tmp = new byte[4];
                raf.readFully(tmp);
                ByteBuffer bb = ByteBuffer.wrap(tmp);
                bb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                long val = bb.getInt() & 0xFFFFFFFFL;
                // clip to int range
                if (val > Integer.MAX_VALUE) val = Integer.MAX_VALUE;
                yield (int)val;
            }
            case "short", "int16" -> {
                byte[] tmp = new byte[2];
                raf.readFully(tmp);
                ByteBuffer bb = ByteBuffer.wrap(tmp);
                bb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                short sval = bb.getShort();
                yield (int)sval; // no clamp needed (signed range is < int)
            }
            case "ushort", "uint16" -> {
                byte[] tmp = new byte[2];
                raf.readFully(tmp);
                ByteBuffer bb = ByteBuffer.wrap(tmp);
                bb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                int val = bb.getShort() & 0xFFFF;
                yield val;
            }
            case "uchar", "uint8" -> {
                int v = raf.read();
                if (v < 0) throw new EOFException();
                yield v;
            }
            // readByte is signed, so the byte 0xFF reads as -1 here, unlike readListCount, which
            // turns it into 255.
            case "char", "int8" -> raf.readByte();
            default -> throw new IOException("Unsupported face index type: " + indexType);
        };
    }


    private void skipScalar(RandomAccessFile raf, String type, boolean littleEndian) throws IOException {
        // seek past one value of the given type
        switch (type) {
            case "int","int32","uint","uint32" -> raf.seek(raf.getFilePointer() + 4);
            case "short","int16","ushort","uint16" -> raf.seek(raf.getFilePointer() + 2);
            case "uchar","uint8","char","int8" -> raf.seek(raf.getFilePointer() + 1);
            // Only list entries pass through here; skipElement skips scalar properties with
            // typeSize instead.
            case "double","float64" -> raf.seek(raf.getFilePointer() + 8);
            // Unknown types are assumed to be 4 bytes wide, including "float". A "double" list
            // entry is skipped as 8 bytes above.
            default -> raf.seek(raf.getFilePointer() + 4); // fallback
        }
    }

    /**
     * Uses the same fewer-than-three rule as buildMesh, so short lists are neither checked nor
     * triangulated; the upper bound is exclusive, e.g. vertexCount 10 allows indices 0 through 9.
     */
    private void validateFaceIndices(List<int[]> faces, int vertexCount) throws IOException {
        for (int[] poly : faces) {
            if (poly.length < 3) continue;
            for (int index : poly) {
                if (index < 0 || index >= vertexCount) {
                    throw new IOException("Face index out of range: " + index + " (vertex count " + vertexCount + ")");
                }
            }
        }
    }

    /**
     * Brings a 16-bit color channel to 0..255 as readColor does for binary files, e.g. 65535
     * becomes 255; other channels are kept.
     */
    private int colorByte(String propLine, int value) {
        // parts[1] is the type token of a scalar line such as "property ushort red"; a 1-byte type
        // keeps the value, e.g. 200 stays 200, while a 2-byte 514 becomes 2.
        return typeSize(propLine.split("\\s+")[1].toLowerCase(Locale.ROOT)) == 2 ? value / 257 : value;
    }

    private int parseClamped(String token, int min, int max) {
        // Integer.parseInt rejects decimals, e.g. "128.0" throws NumberFormatException, while "-3"
        // parses and is clamped to 0.
        int v = Integer.parseInt(token);
        if (v < min) v = min;
        if (v > max) v = max;
        return v;
    }

    private int clamp(int val, int min, int max) {
        // E.g. clamp(-4, 0, 65535) gives 0 and clamp(70000, 0, 65535) gives 65535.
        return Math.min(Math.max(val, min), max);
    }

    /**
     * Byte widths of the PLY scalar type names, in both the classic and the sized spellings; -1
     * marks anything else, including "list", and callers treat it as unsupported.
     */
    private int typeSize(String type) {
        switch (type) {
            case "char":
            case "int8":
            case "uchar":
            case "uint8":
                return 1;
            case "short":
            case "int16":
            case "ushort":
            case "uint16":
                return 2;
            case "int":
            case "int32":
            case "uint":
            case "uint32":
            case "float":
            case "float32":
                return 4;
            case "double":
            case "float64":
                return 8;
            default:
                return -1;
        }
    }

}
