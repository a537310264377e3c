/*
 * Converts a binary glTF (GLB) file into a triangle model written through a ModelWriter, and
 * records summary metadata about the result. convert builds the ConvertSettings from the GLB axis
 * flags, opens the writer and hands off to convertGlb. convertGlb splits the file into its JSON
 * and binary chunks and loads every buffer and image. It then walks each mesh primitive drawn as
 * triangles, strips or fans, reading positions, colors, normals and UVs through accessors.
 * emitPrimitive expands each primitive into single triangles for emitTriangle to write, and the
 * triangle count, normal/UV presence and color statistics end up in setScanInfo.
 */
package app.gltf.loader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import shop.dream.blockprintr.PrintrMod;
import shop.dream.blockprintr.files.utils.ScanType;
import shop.dream.blockprintr.files.utils.ColorFormat;
import shop.dream.blockprintr.files.utils.SupportedFileType;

/**
 * Holds no fields, so all per-conversion state lives in locals and arguments passed between the
 * methods below.
 */
public class GlbConverter implements FileConverter {

    /**
     * Entry point: resolves the output path, returns at once if that file already exists, and
     * otherwise prepares metadata and runs the conversion inside a writer that is closed on every
     * exit path.
     */
    @Override
    public void convert(File sourceFile, String convertedPath, Consumer<Double> progressUpdater) throws IOException {

        // The same two flags are recorded as transforms in the metadata and passed down to
        // emitTriangle, so the recorded transforms match the transform actually applied to each
        // vertex.
        boolean Swap_YZ = SupportedFileType.GLB.isSwapYAxisWithZ();
        boolean InvertZ = SupportedFileType.GLB.isInvertZAxis();
        Path outputPath = PathResolver.printrFile(convertedPath);

        // skip if exists
        if (Files.exists(outputPath)) {
            return;
        }

        ConvertSettings convMetadata = new ConvertSettings();
        convMetadata.setFileType(SupportedFileType.GLB);
        convMetadata.setScanType(ScanType.TRIANGLES);
        convMetadata.setCompressed(false);
        if (Swap_YZ) {
            convMetadata.addTransform(AxisFlip.SwapYAndZ);
        }
        if (InvertZ) {
            convMetadata.addTransform(AxisFlip.InvertZ);
        }
        // Placeholder color info; convertGlb overwrites grayscale and uniform color after walking
        // the meshes, but only on a fully successful pass.
        convMetadata.getColorInfo().setColorFormat(ColorFormat.RGB);
        convMetadata.getColorInfo().setRgbScale("0-255");
        convMetadata.getColorInfo().setGrayscale(false);
        convMetadata.getColorInfo().setUniformColor("UNKNOWN");

        // Try-with-resources closes the writer even when convertGlb throws a non-IO exception,
        // such as a JSON parsing error, that its own catch does not handle.
        try (ModelWriter writer = new ModelWriter(outputPath, SupportedFileType.GLB, 1.0f, 1.0f, ScanType.TRIANGLES))
        {
            // If convertGlb returns early (missing components or a caught IOException),
            // setScanInfo is never called before the writer closes.
            convertGlb(sourceFile, writer, Swap_YZ, InvertZ, convMetadata);
        }
    }

    /**
     * Reads the GLB, parses its JSON, loads buffers and images, then emits every triangle-type
     * primitive of every mesh while collecting statistics for the metadata; IOExceptions are
     * reported and swallowed here rather than thrown to convert.
     */
    void convertGlb(File sourceFile, ModelWriter writer, boolean Swap_YZ, boolean InvertZ, ConvertSettings convMetadata) throws IOException {
        // Opened read-only and closed when the method leaves this block, including through the
        // catch below.
        try (RandomAccessFile raf = new RandomAccessFile(sourceFile, "r")) {

            GlbContent chunks = readChunks(raf);

            // org.json throws its own unchecked exception on malformed JSON, which is not an
            // IOException and so passes through the catch below.
            JSONObject gltf = new JSONObject(chunks.json);
            JSONArray accessors = gltf.optJSONArray("accessors");
            JSONArray bufferViews = gltf.optJSONArray("bufferViews");
            JSONArray images = gltf.optJSONArray("images");
            JSONArray textures = gltf.optJSONArray("textures");
            JSONArray materialsJ = gltf.optJSONArray("materials");
            JSONArray meshes = gltf.optJSONArray("meshes");
            JSONArray buffers = gltf.optJSONArray("buffers");

            // Only these three arrays are required; images, textures, materials and meshes may be
            // absent, in which case their steps are skipped.
            if (accessors == null || bufferViews == null || buffers == null) {
                ConversionError err = new ConversionError("GLB File missing necessary components.", "The file is missing accessors, bufferViews, or buffers.");
                PrintrMod.getConvertHandler().report(err);
                return;
            }

            // Buffer bytes are keyed by buffer index; the source file's directory is the base for
            // relative buffer and image URIs.
            Map<Integer, byte[]> bufferData = loadBuffers(gltf, chunks.data, sourceFile.getParentFile());
            Map<Integer, BufferedImage> imageMap = new HashMap<>();
            if (images != null) {
                loadImages(images, bufferViews, bufferData, imageMap, sourceFile.getParentFile());
            }

            // Statistics gathered across all primitives: allColorsSame and grayscaleSeen start
            // true and are only ever cleared, so one differing primitive makes the whole model
            // mixed or non-grayscale.
            int triCount = 0;
            boolean hasNormals = false;
            boolean hasUvs = false;
            float[] firstColor = null;
            boolean allColorsSame = true;
            boolean grayscaleSeen = true;

            if (meshes != null) {
                for (int meshIndex = 0; meshIndex < meshes.length(); meshIndex++) {
                    JSONObject meshObj = meshes.getJSONObject(meshIndex);
                    JSONArray primitives = meshObj.optJSONArray("primitives");
                    if (primitives == null) continue;
                    for (int primIndex = 0; primIndex < primitives.length(); primIndex++) {
                        JSONObject prim = primitives.getJSONObject(primIndex);
                        // A missing mode means TRIANGLES (4); only triangles (4), strips (5) and
                        // fans (6) are kept, so point and line primitives are skipped entirely.
                        int mode = prim.optInt("mode", 4);
                        if (!(mode == 4 || mode == 5 || mode == 6)) {
                            continue;
                        }

                        JSONObject attributes = prim.optJSONObject("attributes");
                        // A primitive without POSITION has no geometry to emit, so it contributes
                        // neither triangles nor statistics.
                        if (attributes == null || !attributes.has("POSITION")) {
                            continue;
                        }

                        // readAccessor throws on a bad accessor index, which aborts the whole
                        // conversion through the catch at the end.
                        Accessor posAcc = readAccessor(accessors, bufferViews, bufferData, attributes.getInt("POSITION"), "[POSITION]");
                        List<float[]> positions = new ArrayList<>(posAcc.count);
                        // The position list always has exactly posAcc.count entries, because
                        // unreadable slots are filled with the origin rather than dropped.
                        for (int i = 0; i < posAcc.count; i++) {
                            float[] pos = readVec3(posAcc, i);
                            // if position missing, place at origin
                            if (pos == null) pos = new float[]{0f, 0f, 0f};
                            positions.add(pos);
                        }

                        // A primitive with no material gets index -1, the name "material_-1" and
                        // the white default below.
                        int materialIndex = prim.optInt("material", -1);
                        String materialName = "material_" + materialIndex;
                        // Material channels are on the 0-255 scale; 255 in each channel is the
                        // white fallback when no baseColorFactor is found.
                        Material mat = new Material(255.0f, 255.0f, 255.0f);
                        if (materialsJ != null && materialIndex >= 0 && materialIndex < materialsJ.length()) {
                            JSONObject matObj = materialsJ.getJSONObject(materialIndex);
                            readMaterial(matObj, textures, imageMap, mat, "[mesh=" + meshIndex + ",prim=" + primIndex + "]");
                            materialName = matObj.optString("name", materialName);
                        }

                        BufferedImage texture = mat.image;

                        // Vertex colors are kept as RGBA floats in the 0..1 range, one per
                        // color-accessor element, or one per position when the material color is
                        // used.
                        List<float[]> vertexColors = new ArrayList<>(posAcc.count);
                        if (attributes.has("COLOR_0")) {
                            Accessor colorAcc = readAccessor(accessors, bufferViews, bufferData, attributes.getInt("COLOR_0"), "[COLOR_0]");
                            for (int i = 0; i < colorAcc.count; i++) {
                                float[] c = readColor(colorAcc, i);
                                // Unreadable entries become opaque white, and three-component
                                // colors are padded with alpha 1 so every entry has four
                                // components.
                                if (c == null) c = new float[]{1f, 1f, 1f, 1f};
                                if (c.length == 3) {
                                    c = new float[]{c[0], c[1], c[2], 1f};
                                }
                                vertexColors.add(c);
                            }
                        } else {
                            // fallback: material base color
                            float cr = mat.r / 255f;
                            float cg = mat.g / 255f;
                            float cb = mat.b / 255f;
                            float ca = 1.0f;
                            for (int i = 0; i < posAcc.count; i++) {
                                vertexColors.add(new float[]{cr, cg, cb, ca});
                            }
                        }

                        // NORMALS
                        List<float[]> normals = new ArrayList<>();
                        if (attributes.has("NORMAL")) {
                            Accessor normalAcc = readAccessor(accessors, bufferViews, bufferData, attributes.getInt("NORMAL"), "[NORMAL]");
                            for (int i = 0; i < normalAcc.count; i++) {
                                float[] n = readNormal(normalAcc, i);
                                // An unreadable normal becomes the up vector (0, 1, 0).
                                if (n == null) n = new float[]{0f, 1f, 0f};
                                normals.add(n);
                            }
                        }
                        if (!normals.isEmpty()) {
                            hasNormals = true;
                        }

                        // UVs
                        List<float[]> uvs = new ArrayList<>();
                        // The material's baseColorTexture texCoord picks the UV set, e.g. texCoord
                        // 1 looks for TEXCOORD_1; otherwise set 0 is tried.
                        int preferredSet = 0;
                        if (mat != null && mat.texCoord != 0) preferredSet = mat.texCoord;
                        // try to read preferred set, else first available
                        Accessor uvAcc = findTexCoord(attributes, gltf, bufferData, preferredSet);
                        if (uvAcc == null) {
                            // When the preferred set is absent or unreadable, the first readable
                            // set among TEXCOORD_0 to TEXCOORD_3 is used instead.
                            uvAcc = findFirstTexCoord(attributes, gltf, bufferData);
                        }
                        if (uvAcc != null) {
                            for (int i = 0; i < uvAcc.count; i++) {
                                float[] uv = readUv(uvAcc, i);
                                if (uv == null) uv = new float[]{0f, 0f};
                                // flip V
                                uv[1] = 1f - uv[1];
                                uvs.add(uv);
                            }
                            if (!uvs.isEmpty()) hasUvs = true;
                        }

                        // SIMPLE COLOR STATISTICS
                        float[] prim_c = null;
                        if (attributes.has("COLOR_0")) {
                            float[] c0 = scale(vertexColors.get(0), 255.0f);
                            prim_c = new float[]{c0[0], c0[1], c0[2], vertexColors.get(0)[3] * 255.0f};
                        } else if (texture == null) {
                            prim_c = new float[]{ mat.r, mat.g, mat.b, 255f };
                        } else {
                            // A textured primitive without COLOR_0 has texel colors that vary, so
                            // the model can no longer be reported as one uniform color.
                            prim_c = new float[]{mat.r, mat.g, mat.b, 255f };
                            allColorsSame = false;
                        }

                        if (prim_c != null) {
                            if (firstColor == null) firstColor = prim_c;
                            else {
                                // Only RGB is compared, with a tolerance of 1 on the 0-255 scale:
                                // 200 against 201 stays uniform, 200 against 201.5 marks the model
                                // mixed.
                                if (Math.abs(firstColor[0] - prim_c[0]) > 1f ||
                                    Math.abs(firstColor[1] - prim_c[1]) > 1f ||
                                    Math.abs(firstColor[2] - prim_c[2]) > 1f) {
                                    allColorsSame = false;
                                }
                            }

                            // Grayscale means R, G and B are each within 1 of their neighbour:
                            // (128, 128.5, 128.9) passes, (128, 130, 128) clears the flag.
                            float eps = 1f;
                            // Grayscale check
                            if (!(Math.abs(prim_c[0] - prim_c[1]) < eps &&
                                  Math.abs(prim_c[1] - prim_c[2]) < eps)) {
                                grayscaleSeen = false;
                            }

                        }

                        // With no indices the array stays null, and emitPrimitive then uses the
                        // vertices in their stored order.
                        int[] indices = null;
                        if (prim.has("indices")) {
                            int indicesIndex = prim.optInt("indices", -1);
                            if (indicesIndex >= 0) {
                                Accessor indicesAcc = readAccessor(accessors, bufferViews, bufferData, indicesIndex, "[INDICES]");
                                indices = readIndices(indicesAcc);
                            }
                        }

                        // Adds the count emitPrimitive derives from the vertex or index total,
                        // which becomes the point count recorded in the metadata.
                        triCount += emitPrimitive(
                                positions,
                                uvs,
                                vertexColors,
                                normals,
                                indices,
                                mode,
                                materialName,
                                texture,
                                writer,
                                Swap_YZ,
                                InvertZ
                        );
                    }
                }
            }

            // The point count stored here is the total triangle count across all emitted
            // primitives.
            convMetadata.setPointCount(triCount);
            convMetadata.setHasNormals(hasNormals);
            convMetadata.setHasUv(hasUvs);
            convMetadata.getColorInfo().setColorFormat(ColorFormat.RGB);
            convMetadata.getColorInfo().setRgbScale("0-255");
            convMetadata.getColorInfo().setGrayscale(grayscaleSeen);
            // The uniform color is printed with no decimals, e.g. {255, 127.5, 0, 255} gives
            // "R:255, G:128, B:0, A:255"; with no contributing primitive, or any mismatch, it is
            // "MIXED".
            if (firstColor != null && allColorsSame) {
                convMetadata.getColorInfo().setUniformColor(
                        String.format("R:%.0f, G:%.0f, B:%.0f, A:%.0f", firstColor[0], firstColor[1], firstColor[2], firstColor[3])
                );
            } else {
                convMetadata.getColorInfo().setUniformColor("MIXED");
            }

            // Metadata reaches the writer only when every primitive was processed without an
            // IOException.
            writer.setScanInfo(convMetadata);

        } catch (IOException ex) {
            // The failure is reported and printed but not rethrown, so convert returns normally
            // and its writer is still closed.
            ConversionError err = new ConversionError("Failed to convert GLB file: " + sourceFile.getName(), "Exception: " + ex);
            PrintrMod.getConvertHandler().report(err);
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Turns one primitive into individual triangles for emitTriangle and returns the triangle
     * count computed from the vertex or index total; modes other than 4, 5 and 6 emit nothing.
     */
    private int emitPrimitive(
            List<float[]> positions,
            List<float[]> uvs,
            List<float[]> colors,
            List<float[]> normals,
            int[] indices,
            int mode,
            String materialName,
            BufferedImage texture,
            ModelWriter writer,
            boolean Swap_YZ,
            boolean InvertZ
    ) throws IOException {
        int triCount = 0;
        // Without indices, vertices are consumed in list order.
        if (indices == null) {
            int vertexCount = positions.size();
            switch (mode) {
                case 4: // TRIANGLES
                    // Integer division drops leftovers, e.g. 8 vertices give 2 triangles and
                    // vertices 6 and 7 are ignored.
                    triCount = vertexCount / 3;
                    for (int t = 0; t < triCount; t++) {
                        emitTriangle(
                                t * 3,
                                t * 3 + 1,
                                t * 3 + 2,
                                positions,
                                uvs,
                                colors,
                                normals,
                                texture,
                                writer,
                                Swap_YZ,
                                InvertZ
                        );
                    }
                    break;
                case 5: // TRIANGLE_STRIP
                    // A strip of n vertices gives n - 2 triangles; Math.max keeps the count at 0
                    // for fewer than 2 vertices.
                    triCount = Math.max(0, vertexCount - 2);
                    for (int i = 2; i < vertexCount; i++) {
                        int ia = i - 2;
                        int ib = i - 1;
                        int ic = i;
                        // On odd i the first two vertices are swapped so every strip triangle
                        // keeps the same winding, e.g. i = 3 emits (2, 1, 3) instead of (1, 2, 3).
                        if ((i & 1) == 1) {
                            int temp = ia;
                            ia = ib;
                            ib = temp;
                        }
                        emitTriangle(
                                ia,
                                ib,
                                ic,
                                positions,
                                uvs,
                                colors,
                                normals,
                                texture,
                                writer,
                                Swap_YZ,
                                InvertZ
                        );
                    }
                    break;
                case 6: // TRIANGLE_FAN
                    triCount = Math.max(0, vertexCount - 2);
                    // Every fan triangle shares vertex 0, e.g. 5 vertices emit (0,1,2), (0,2,3)
                    // and (0,3,4).
                    for (int i = 2; i < vertexCount; i++) {
                        emitTriangle(
                                0,
                                i - 1,
                                i,
                                positions,
                                uvs,
                                colors,
                                normals,
                                texture,
                                writer,
                                Swap_YZ,
                                InvertZ
                        );
                    }
                    break;
                // Modes outside 4-6 emit nothing and the returned count stays 0.
                default:
                    break;
            }
            return triCount;
        }

        if (mode == 4) {
            // Indexed triangles use consecutive triples, so 10 indices give 3 triangles and the
            // last index is ignored.
            triCount = indices.length / 3;
            for (int t = 0; t < triCount; t++) {
                int ia = indices[t * 3];
                int ib = indices[t * 3 + 1];
                int ic = indices[t * 3 + 2];
                emitTriangle(
                        ia,
                        ib,
                        ic,
                        positions,
                        uvs,
                        colors,
                        normals,
                        texture,
                        writer,
                        Swap_YZ,
                        InvertZ
                );
            }
            return triCount;
        }

        // Computed once for both strip and fan, e.g. 6 indices give 4 triangles.
        triCount = Math.max(0, indices.length - 2);
        if (mode == 5) {
            for (int i = 2; i < indices.length; i++) {
                int ia = indices[i - 2];
                int ib = indices[i - 1];
                int ic = indices[i];
                // Same parity swap as the non-indexed strip, applied by position in the index
                // array rather than by vertex number.
                if ((i & 1) == 1) {
                    int temp = ia;
                    ia = ib;
                    ib = temp;
                }
                emitTriangle(
                        ia,
                        ib,
                        ic,
                        positions,
                        uvs,
                        colors,
                        normals,
                        texture,
                        writer,
                        Swap_YZ,
                        InvertZ
                );
            }
        } else if (mode == 6) {
            for (int i = 2; i < indices.length; i++) {
                emitTriangle(
                        indices[0],
                        indices[i - 1],
                        indices[i],
                        positions,
                        uvs,
                        colors,
                        normals,
                        texture,
                        writer,
                        Swap_YZ,
                        InvertZ
                );
            }
        }
        return triCount;
    }

    /**
     * Writes one triangle: fetches its three positions, applies the axis flags, picks colors from
     * either vertex colors or the texture, and attaches per-vertex normals.
     */
    private void emitTriangle(
            int ia,
            int ib,
            int ic,
            List<float[]> positions,
            List<float[]> uvs,
            List<float[]> colors,
            List<float[]> normals,
            BufferedImage texture,
            ModelWriter writer,
            boolean Swap_YZ,
            boolean InvertZ
    ) throws IOException {
        float[] p0 = positions.get(ia);
        float[] p1 = positions.get(ib);
        float[] p2 = positions.get(ic);

        // Apply axis transform
        float[] v0 = transform(p0[0], p0[1], p0[2], Swap_YZ, InvertZ);
        float[] v1 = transform(p1[0], p1[1], p1[2], Swap_YZ, InvertZ);
        float[] v2 = transform(p2[0], p2[1], p2[2], Swap_YZ, InvertZ);

        float[] c0, c1, c2;

        // Untextured triangles use the 0..1 vertex colors passed through scale with 255; textured
        // triangles ignore vertex colors and sample the image instead.
        if (texture == null) {
        	c0 = scale(colors.get(ia), 255.0f);
        	c1 = scale(colors.get(ib), 255.0f);
        	c2 = scale(colors.get(ic), 255.0f);
        } else {
            // UV fetch
            float[] uv0 = uvs.size() > ia ? uvs.get(ia) : new float[]{0f, 0f};
            float[] uv1 = uvs.size() > ib ? uvs.get(ib) : new float[]{0f, 0f};
            float[] uv2 = uvs.size() > ic ? uvs.get(ic) : new float[]{0f, 0f};

            int argb0 = sampleColor(texture, uv0[0], uv0[1]);
            int argb1 = sampleColor(texture, uv1[0], uv1[1]);
            int argb2 = sampleColor(texture, uv2[0], uv2[1]);
            c0 = unpackColor(argb0);
            c1 = unpackColor(argb1);
            c2 = unpackColor(argb2);
        }

        // Vertices beyond the end of the normal list, including every vertex when no NORMAL
        // attribute exists, receive ColorMath.whiteFloat() as their normal.
        writer.writeRawTriangle(v0, c0, normals != null && normals.size() > ia ? normals.get(ia) : ColorMath.whiteFloat(),
                        v1, c1, normals != null && normals.size() > ib ? normals.get(ib) : ColorMath.whiteFloat(),
                        v2, c2, normals != null && normals.size() > ic ? normals.get(ic) : ColorMath.whiteFloat());
    }

    /* ---------------------------
       Readers
       --------------------------- */



    GlbContent readChunks(RandomAccessFile raf) throws IOException {
        // Anything shorter cannot hold the header; the problem is reported here and the thrown
        // IOException is reported again by convertGlb's catch.
        if (raf.length() < 12) {
            ConversionError err = new ConversionError("GLB File is too small. Missing necessary components.", "The file does not contain any information, must be an invalid file.");
            PrintrMod.getConvertHandler().report(err);
            throw new IOException("File too small for GLB");
        }
        raf.seek(0);
        // skip the 12-byte header (magic, version, total length)
        raf.skipBytes(12);
        // RandomAccessFile.readInt is big-endian while GLB lengths are little-endian, hence the
        // reverseBytes below; bytes 10 00 00 00 read as 0x10000000 and reverse to 16.
        int jsonLength = raf.readInt();
        // chunk type
        raf.readInt();
        jsonLength = Integer.reverseBytes(jsonLength);
        byte[] jsonBytes = new byte[jsonLength];
        // A single read may return fewer bytes than requested, and any shortfall is treated as a
        // truncated chunk.
        int bytesRead = raf.read(jsonBytes);
        if (bytesRead < jsonLength) {
            ConversionError err = new ConversionError("GLB File has an incomplete chunk.", "The GLB conversion failed because a JSON Chunk was smaller than expected. " + bytesRead + "/" + jsonLength);
            PrintrMod.getConvertHandler().report(err);
            throw new IOException("JSON chunk incomplete => " + bytesRead + "/" + jsonLength);
        }
        String jsonStr = new String(jsonBytes, "UTF-8");

        byte[] binBuf = new byte[0];
        // Read binary chunk if present
        if (raf.length() - raf.getFilePointer() >= 8) {
            int binLength = raf.readInt();
            // chunk type
            raf.readInt();
            binLength = Integer.reverseBytes(binLength);
            if (binLength > 0) {
                binBuf = new byte[binLength];
                bytesRead = raf.read(binBuf);
                if (bytesRead < binLength) {
                    ConversionError err = new ConversionError("GLB File has an incomplete chunk.", "The GLB conversion failed because a JSON Chunk was smaller than expected. " + bytesRead + "/" + binLength);
                    PrintrMod.getConvertHandler().report(err);
                    throw new IOException("BIN chunk incomplete => " + bytesRead + "/" + binLength);
                }
            }
        }
        GlbContent chunks = new GlbContent();
        chunks.json = jsonStr;
        chunks.data = binBuf;
        return chunks;
    }

    /**
     * Maps each buffer index to its bytes: buffers with no URI get the GLB binary chunk, data URIs
     * are decoded in memory, and other URIs are read from files under the source directory.
     */
    private Map<Integer, byte[]> loadBuffers(JSONObject gltf, byte[] binBuf, File baseDir) throws IOException {
        Map<Integer, byte[]> map = new HashMap<>();
        JSONArray buffers = gltf.optJSONArray("buffers");
        // With no buffers array, index 0 still maps to the binary chunk so bufferView lookups of
        // buffer 0 find data.
        if (buffers == null || buffers.length() == 0) {
            map.put(0, binBuf);
            return map;
        }
        for (int i = 0; i < buffers.length(); i++) {
            JSONObject bObj = buffers.getJSONObject(i);
            int byteLen = bObj.optInt("byteLength", 0);
            String uri = bObj.optString("uri", null);
            if (uri == null || uri.isEmpty()) {
                map.put(i, binBuf);
                continue;
            }
            if (uri.startsWith("data:")) {
                byte[] decoded = decodeDataUri(uri);
                map.put(i, decoded);
            } else {
                // resolveInside returns null for a URI that leads outside the base directory,
                // which is handled the same as a missing file and aborts the conversion.
                File externalBin = resolveInside(baseDir, uri);
                if (externalBin != null && externalBin.exists()) {
                    byte[] data = readAllBytes(externalBin);
                    map.put(i, data);
                } else {
                    throw new IOException("Buffer file not found: " + uri);
                }
            }
        }
        return map;
    }

    /**
     * Decodes each image into outMap under its image index, trying its URI first and its
     * bufferView second; images that cannot be decoded are absent from the map, so materials
     * referring to them stay untextured.
     */
    private void loadImages(JSONArray images, JSONArray bufferViews,
                            Map<Integer, byte[]> bufferDatas,
                            Map<Integer, BufferedImage> outMap,
                            File baseDir)
            throws IOException {
        for (int i = 0; i < images.length(); i++) {
            JSONObject imgObj = images.getJSONObject(i);
            String uri = imgObj.optString("uri", null);

            // URI: data URI or file path; falls back to the bufferView if it yields no image
            if (uri != null && !uri.isEmpty()) {
                if (uri.startsWith("data:")) {
                    // decode base64
                    byte[] imgBytes = decodeDataUri(uri);
                    try (ByteArrayInputStream bais = new ByteArrayInputStream(imgBytes)) {
                        // ImageIO.read returns null when no registered reader understands the
                        // bytes, in which case the bufferView fallback below is tried.
                        BufferedImage bi = ImageIO.read(bais);
                        if (bi != null) {
                            outMap.put(i, bi);
                            continue;
                        }
                    }
                } else {
                    // treat as file path
                    File imgFile = resolveInside(baseDir, uri);
                    if (imgFile != null && imgFile.exists()) {
                        try (FileInputStream fis = new FileInputStream(imgFile)) {
                            BufferedImage bi = ImageIO.read(fis);
                            if (bi != null) {
                                outMap.put(i, bi);
                                continue;
                            }
                        }
                    }
                }
            }

            // or embedded in bufferView?
            int bufViewId = imgObj.optInt("bufferView", -1);
            // The bufferView index is bounds-checked, and the slice is decoded only if offset plus
            // length fits inside the buffer; otherwise the image is silently skipped.
            if (bufViewId >= 0 && bufViewId < bufferViews.length()) {
                JSONObject bufView = bufferViews.getJSONObject(bufViewId);
                int bufIndex = bufView.optInt("buffer", -1);
                if (bufferDatas.containsKey(bufIndex)) {
                    byte[] data = bufferDatas.get(bufIndex);
                    int offset = bufView.optInt("byteOffset", 0);
                    int length = bufView.getInt("byteLength");
                    // slice them
                    if (offset + length <= data.length) {
                        byte[] imgBytes = Arrays.copyOfRange(data, offset, offset + length);
                        try (ByteArrayInputStream bais = new ByteArrayInputStream(imgBytes)) {
                            BufferedImage bi = ImageIO.read(bais);
                            if (bi != null) {
                                outMap.put(i, bi);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds an Accessor whose offset is absolute within the buffer's byte array: accessor
     * byteOffset 12 on a view with byteOffset 1000 gives 1012. A stride of 0 means elements are
     * tightly packed.
     */
    private Accessor readAccessor(JSONArray accessors,
                                  JSONArray bufferViews,
                                  Map<Integer, byte[]> bufferDatas,
                                  int accessorIndex,
                                  String contextLabel) throws IOException {
        // The index is reported and thrown here; callers that read TEXCOORD sets catch this and
        // carry on.
        if (accessorIndex < 0 || accessorIndex >= accessors.length()) {
            ConversionError err = new ConversionError("GLB File's accessor index is out of range.", "Accessor index out of range: " + accessorIndex);
            PrintrMod.getConvertHandler().report(err);
            throw new IOException("[parseAccessor] => out of range index=" + accessorIndex);
        }
        JSONObject a = accessors.getJSONObject(accessorIndex);
        Accessor accessor = new Accessor();
        accessor.count = a.getInt("count");
        accessor.componentType = a.getInt("componentType");
        accessor.type = a.getString("type");
        JSONObject bufferViewObj = bufferViews.getJSONObject(a.getInt("bufferView"));
        accessor.offset = a.optInt("byteOffset", 0) + bufferViewObj.optInt("byteOffset", 0);
        accessor.stride = bufferViewObj.optInt("byteStride", 0);
        accessor.length = bufferViewObj.getInt("byteLength");
        accessor.data = bufferDatas.get(bufferViewObj.getInt("buffer"));
        return accessor;
    }

    /**
     * Element i starts at offset + i * (stride, or 3 * component size when packed); e.g. packed
     * floats at offset 1012, index 2 starts at 1036 and needs bytes up to 1048, checked against
     * the end of the whole buffer array.
     */
    private float[] readVec3(Accessor a, int index) {
        int compSize = componentSize(a.componentType);
        int numComps = 3;
        long pos = a.offset + (long) index * (a.stride == 0 ? numComps * compSize : a.stride);
        if (pos + numComps * compSize > a.data.length) {
            return null;
        }
        // glTF binary data is little-endian, so each wrapped buffer is switched from Java's
        // default big-endian order.
        ByteBuffer bb = ByteBuffer.wrap(a.data).order(ByteOrder.LITTLE_ENDIAN);
        bb.position((int) pos);
        float x = readFloatComponent(bb, a.componentType);
        float y = readFloatComponent(bb, a.componentType);
        float z = readFloatComponent(bb, a.componentType);
        return new float[]{x, y, z};
    }

    private float[] readColor(Accessor a, int index) {
        int compSize = componentSize(a.componentType);
        // VEC4 colors carry alpha; any other type is read as three components and padded with
        // alpha by the caller.
        int numComps = "VEC4".equals(a.type) ? 4 : 3;
        long pos = a.offset + (long) index * (a.stride == 0 ? numComps * compSize : a.stride);
        if (pos + numComps * compSize > a.data.length) {
            return null;
        }
        float[] rgb = new float[numComps];
        ByteBuffer bb = ByteBuffer.wrap(a.data).order(ByteOrder.LITTLE_ENDIAN);
        bb.position((int) pos);
        // Float components are taken as stored; integer components go through readNormalized.
        if (isFloat(a.componentType)) {
            // Already floats in [0..1]
            for (int i = 0; i < numComps; i++) {
                rgb[i] = bb.getFloat();
            }
        } else {
            // Integers, normalized
            for (int i = 0; i < numComps; i++) {
                rgb[i] = readNormalized(bb, a.componentType);
            }
        }
        return rgb;
    }

    /**
     * Same addressing and bounds rule as readVec3; integer-encoded normals are normalized instead
     * of read as floats.
     */
    private float[] readNormal(Accessor a, int index) {
        int compSize = componentSize(a.componentType);
        int numComps = 3;
        long pos = a.offset + (long) index * (a.stride == 0 ? numComps * compSize : a.stride);
        if (pos + numComps * compSize > a.data.length) {
            return null;
        }

        float[] n = new float[3];
        ByteBuffer bb = ByteBuffer.wrap(a.data).order(ByteOrder.LITTLE_ENDIAN);
        bb.position((int) pos);
        if (isFloat(a.componentType)) {
            for (int i = 0; i < 3; i++) {
                n[i] = bb.getFloat();
            }
        } else {
            for (int i = 0; i < 3; i++) {
                n[i] = readNormalized(bb, a.componentType);
            }
        }
        return n;
    }

    /**
     * Two components per element with the same addressing; the V flip happens in convertGlb, not
     * here.
     */
    private float[] readUv(Accessor a, int index) {
        int compSize = componentSize(a.componentType);
        int numComps = 2;
        long pos = a.offset + (long) index * (a.stride == 0 ? numComps * compSize : a.stride);
        if (pos + numComps * compSize > a.data.length) {
            return null;
        }
        float[] uv = new float[2];
        ByteBuffer bb = ByteBuffer.wrap(a.data).order(ByteOrder.LITTLE_ENDIAN);
        bb.position((int) pos);
        if (isFloat(a.componentType)) {
            uv[0] = bb.getFloat();
            uv[1] = bb.getFloat();
        } else {
            uv[0] = readNormalized(bb, a.componentType);
            uv[1] = readNormalized(bb, a.componentType);
        }
        return uv;
    }

    /**
     * Reads the index list packed, ignoring byteStride, and caps the count by the bytes left after
     * the offset: 100 bytes from offset 40 with 2-byte indices allows at most 30.
     */
    private int[] readIndices(Accessor a) throws IOException {
        int compSize = componentSize(a.componentType);
        int maxCount = (a.data.length - a.offset) / compSize;
        int finalCount = Math.min(a.count, maxCount);
        int[] out = new int[finalCount];
        ByteBuffer bb = ByteBuffer.wrap(a.data).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < finalCount; i++) {
            bb.position(a.offset + i * compSize);
            out[i] = readIndex(bb, a.componentType);
        }
        return out;
    }

    /* ---------------------------
       Utilities
       --------------------------- */

    private static byte[] decodeDataUri(String dataUri) {
        // Everything after the first comma is decoded as Base64, without checking the media type;
        // a URI with no comma yields an empty array, and invalid Base64 makes the decoder throw
        // IllegalArgumentException.
        int commaIdx = dataUri.indexOf(',');
        if (commaIdx < 0) {
            return new byte[0];
        }
        String b64 = dataUri.substring(commaIdx + 1).trim();
        return Base64.getDecoder().decode(b64);
    }

    /**
     * Canonicalizes both paths so "..", "." and symbolic links are resolved before comparing;
     * Path.startsWith compares whole name elements, so "../x.bin" or a sibling folder "/a/bc"
     * against base "/a/b" returns null. A null base means the current working directory.
     */
    private static File resolveInside(File baseDir, String uri) throws IOException {
        File base = (baseDir != null ? baseDir : new File("")).getCanonicalFile();
        File target = new File(base, uri).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            return null;
        }
        return target;
    }

    /**
     * Reads the whole file into memory in 8 KB blocks.
     */
    private static byte[] readAllBytes(File f) throws IOException {
        try (FileInputStream fis = new FileInputStream(f)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = fis.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            return baos.toByteArray();
        }
    }

    /**
     * Try to find the texcoord accessor of the preferred set; null if it is absent or unreadable.
     */
    private Accessor findTexCoord(JSONObject attributes, JSONObject gltfJson, Map<Integer, byte[]> bufferDatas, int preferredSet) {
        // Any exception, including readAccessor's out-of-range IOException, is swallowed so the
        // caller falls back to another set; readAccessor still reports its error before throwing.
        String key = "TEXCOORD_" + preferredSet;
        if (attributes.has(key)) {
            try {
                int accessorIndex = attributes.getInt(key);
                return readAccessor(gltfJson.getJSONArray("accessors"), gltfJson.getJSONArray("bufferViews"), bufferDatas, accessorIndex, "[" + key + "]");
            } catch (Exception ex) {
                // ignore
            }
        }
        return null;
    }

    private Accessor findFirstTexCoord(JSONObject attributes, JSONObject gltfJson, Map<Integer, byte[]> bufferDatas) {
        // Checks TEXCOORD_0 to TEXCOORD_3 in order and returns the first readable one;
        // higher-numbered sets are never considered.
        for (int s = 0; s < 4; s++) {
            String key = "TEXCOORD_" + s;
            if (attributes.has(key)) {
                try {
                    int accessorIndex = attributes.getInt(key);
                    return readAccessor(gltfJson.getJSONArray("accessors"), gltfJson.getJSONArray("bufferViews"), bufferDatas, accessorIndex, "[" + key + "]");
                } catch (Exception ex) {
                    // ignore and continue
                }
            }
        }
        return null;
    }

    /**
     * Fills outMat in place from pbrMetallicRoughness only; without that block the material keeps
     * its white default, texCoord and image.
     */
    private void readMaterial(JSONObject matObj,
                              JSONArray textures,
                              Map<Integer, BufferedImage> imageMap,
                              Material outMat,
                              String errLabel) {
        // PBR
        JSONObject pbr = matObj.optJSONObject("pbrMetallicRoughness");
        if (pbr == null) {
            return;
        }

        // baseColorFactor
        JSONArray arr = pbr.optJSONArray("baseColorFactor");
        // Needs at least three entries; alpha is not read, missing numbers default to 1.0, and no
        // color-space conversion is done, so [0.5, 0.2, 1.0] gives 127.5, 51, 255.
        if (arr != null && arr.length() >= 3) {
            // these are typically linear floats [0..1]
            float fr = (float) arr.optDouble(0, 1.0);
            float fg = (float) arr.optDouble(1, 1.0);
            float fb = (float) arr.optDouble(2, 1.0);

            // Scale by 255
            outMat.r = fr * 255f;
            outMat.g = fg * 255f;
            outMat.b = fb * 255f;
        }

        // baseColorTexture
        JSONObject baseTex = pbr.optJSONObject("baseColorTexture");
        if (baseTex == null) {
            return;
        }
        if (textures == null) {
            return;
        }

        // texCoord is recorded only when a base color texture exists and the file has a textures
        // array, and it is what convertGlb uses to pick the UV set.
        int texCoordIdx = baseTex.optInt("texCoord", 0);
        outMat.texCoord = texCoordIdx;

        int texIndex = baseTex.optInt("index", -1);
        if (texIndex >= 0 && texIndex < textures.length()) {
            JSONObject texObj = textures.getJSONObject(texIndex);
            int sourceIdx = texObj.optInt("source", -1);
            // The image is attached only if its source index was decoded by loadImages; otherwise
            // it stays null and emitTriangle uses vertex colors.
            if (imageMap.containsKey(sourceIdx)) {
                outMat.image = imageMap.get(sourceIdx);
            }
        }
    }
}
