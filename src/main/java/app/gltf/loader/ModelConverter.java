package app.gltf.loader;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Map;
import shop.dream.blockprintr.files.utils.ScanType;

/**
 * Converts {@link ModelData} into PTS output (triangles or points) and provides
 * helpers for vertex transforms, texture sampling and reading glTF-style
 * component types from byte buffers.
 */
public interface ModelConverter extends ProgressConverter {

	boolean ENABLED = true;

    /**
     * Multiplies a 3D vector by a scalar factor.
     *
     * @param vector The vector to scale.
     * @param factor The scalar factor.
     * @return A new float[] where each component is multiplied by the factor.
     */
    default float[] scale(float[] vector, float factor) {
        return new float[]{vector[0]*factor, vector[1]*factor, vector[2]*factor};
    }

    /**
     * Divides a 3D vector by a scalar divisor.
     *
     * @param vector The vector to divide.
     * @param divisor The scalar divisor.
     * @return A new float[] where each component is divided by the divisor.
     */
    
    default float[] divide(float[] vector, float divisor) {
        return new float[]{vector[0]/divisor, vector[1]/divisor, vector[2]/divisor};
    }

    /**
     * Unpacks a packed RGB integer into an array of red, green, and blue float components.
     *
     * @param packed The packed RGB integer (0xRRGGBB).
     * @return A float[3] representing [R, G, B], each in [0,255].
     */
    default float[] unpackRgb(int packed) {
        // The float values stay in 0-255 rather than being normalized, e.g. 0x80FF00 gives [128,
        // 255, 0].
        return new float[]{
            (packed >> 16) & 0xff, 
            (packed >> 8) & 0xff,  
            packed & 0xff         
        };
    }

    /**
     * Applies coordinate transformations (swap Y-Z axes and/or negate Z) to a 3D vertex.
     *
     * @param x             The X component of the vertex.
     * @param y             The Y component of the vertex.
     * @param z             The Z component of the vertex.
     * @param swapYz        If true, swaps the Y and Z components.
     * @param negateZ       If true, negates the Z component after swapping.
     * @return A float[3] array representing the transformed [x, y, z] vertex.
     */
    default float[] transformVertex(float x, float y, float z, boolean swapYz, boolean negateZ) {
        // The swap runs before negation, so with both flags set the original Y is negated and
        // lands in Z.
        if (swapYz) {
            float temp = y; 
            y = z; 
            z = temp;
        }
        if (negateZ) {
            z = -z;
        }
        return new float[]{x, y, z};
    }

    /**
     * Writes the triangle faces of a {@link ModelData} structure to a PTS file.
     * Metadata about the converted faces is also collected.
     *
     * @param outputPath          The output PTS file path (will be resolved by {@link PathResolver}).
     * @param data                The {@link ModelData} object containing vertex, UV, normal, and face data.
     * @param textures            A map of texture names to their {@link BufferedImage} representations.
     * @param swapYz              If true, swaps Y and Z coordinates of vertices during transformation.
     * @param negateZ             If true, negates the Z coordinate of vertices after any swap.
     * @param metadata            The {@link ConversionMetadata} object to record statistics and properties.
     */
    default void convertFaces(String outputPath, ModelData data, Map<String, BufferedImage> textures, boolean swapYz, boolean negateZ, ConversionMetadata metadata) {
        Path path = PathResolver.printrFile(outputPath);

        // Three entries of vertexIndices make one face; a trailing one or two indices that do not
        // complete a triangle are dropped by the integer division, e.g. 10 indices give 3 faces.
        int faceCount = data.vertexIndices.size() / 3;
        boolean isGray = true;
        boolean isUniformColor = true;
        float[] firstColor = null;
        float grayEpsilon = 0.01f;
        // One pass over every color finds the first color and whether all colors are gray, meaning
        // R, G and B each lie within 0.01 of the next. An empty colors list leaves isGray true and
        // firstColor null.
        for (float[] col : data.colors) {
            if (firstColor == null) {
                firstColor = col;
            } else {
                if (Math.abs(firstColor[0] - col[0]) > grayEpsilon ||
                    Math.abs(firstColor[1] - col[1]) > grayEpsilon ||
                    Math.abs(firstColor[2] - col[2]) > grayEpsilon) {
                    isUniformColor = false;
                }
            }
            if (Math.abs(col[0] - col[1]) >= grayEpsilon || Math.abs(col[1] - col[2]) >= grayEpsilon) {
                isGray = false;
            }
        }
        try (MeshWriter mw = new MeshWriter(path, FileFormat.PTS, 1.0f, 1.0f, ScanType.TRIANGLES)) {
            for (int i = 0; i < faceCount; i++) {
                int v0 = data.vertexIndices.get(i * 3);
                int v1 = data.vertexIndices.get(i * 3 + 1);
                int v2 = data.vertexIndices.get(i * 3 + 2);
                // Skip faces that reference missing vertices
                if (v0 < 0 || v0 >= data.positions.size() || v1 < 0 || v1 >= data.positions.size() || v2 < 0 || v2 >= data.positions.size()) {
                    continue;
                }
                float[] pos0 = data.positions.get(v0);
                float[] pos1 = data.positions.get(v1);
                float[] pos2 = data.positions.get(v2);
                float[] p0 = transformVertex(pos0[0], pos0[1], pos0[2], swapYz, negateZ);
                float[] p1 = transformVertex(pos1[0], pos1[1], pos1[2], swapYz, negateZ);
                float[] p2 = transformVertex(pos2[0], pos2[1], pos2[2], swapYz, negateZ);
                // A color is only looked up when v0 is already known to be non-negative, so an
                // upper bound check is enough; vertices beyond the color list take the default
                // color.
                float[] c0 = (v0 < data.colors.size()) ? data.colors.get(v0) : ColorMath.whiteFloat();
                float[] c1 = (v1 < data.colors.size()) ? data.colors.get(v1) : ColorMath.whiteFloat();
                float[] c2 = (v2 < data.colors.size()) ? data.colors.get(v2) : ColorMath.whiteFloat();
                // uvIndices and normalIndices are read at the same positions as vertexIndices, so
                // both lists must be at least as long as 3 * faceCount or get throws.
                int uv0 = data.uvIndices.get(i * 3);
                int uv1 = data.uvIndices.get(i * 3 + 1);
                int uv2 = data.uvIndices.get(i * 3 + 2);
                float[] t0 = (uv0 >= 0 && uv0 < data.uvs.size()) ? data.uvs.get(uv0) : new float[]{0.0f,0.0f};
                float[] t1 = (uv1 >= 0 && uv1 < data.uvs.size()) ? data.uvs.get(uv1) : new float[]{0.0f,0.0f};
                float[] t2 = (uv2 >= 0 && uv2 < data.uvs.size()) ? data.uvs.get(uv2) : new float[]{0.0f,0.0f};
                int nIdx0 = data.normalIndices.get(i * 3);
                int nIdx1 = data.normalIndices.get(i * 3 + 1);
                int nIdx2 = data.normalIndices.get(i * 3 + 2);
                float[] n0 = (nIdx0 >= 0 && nIdx0 < data.normals.size()) ? data.normals.get(nIdx0) : ColorMath.defaultNormal();
                float[] n1 = (nIdx1 >= 0 && nIdx1 < data.normals.size()) ? data.normals.get(nIdx1) : ColorMath.defaultNormal();
                float[] n2 = (nIdx2 >= 0 && nIdx2 < data.normals.size()) ? data.normals.get(nIdx2) : ColorMath.defaultNormal();
                BufferedImage tex = null;
                // A per-face texture in data.textures takes precedence; otherwise the face's
                // material name, or "default" when there is none, is looked up in the textures
                // map, which may yield null.
                if (i < data.textures.size() && data.textures.get(i) != null) {
                    tex = data.textures.get(i);
                } else {
                	tex =  textures.get(i < data.materialNames.size() ? data.materialNames.get(i) : "default");
                }

                float[] rgb0, rgb1, rgb2;
                if (tex != null) {
	                int texel0 = sampleRgb(tex, t0[0], t0[1]);
	                int texel1 = sampleRgb(tex, t1[0], t1[1]);
	                int texel2 = sampleRgb(tex, t2[0], t2[1]);
	                rgb0 = unpackRgb(texel0);
	                rgb1 = unpackRgb(texel1);
	                rgb2 = unpackRgb(texel2);
                } else {
                	// Colors are stored as 0.0-1.0 components and scaled to 0-255 so they match
                	// the range produced by unpackRgb from texture samples, e.g. 0.5 becomes
                	// 127.5.
                	rgb0 = scale(c0, 255f);
                	rgb1 = scale(c1, 255f);
                	rgb2 = scale(c2, 255f);
                }
                mw.writeRawTriangle(p0, rgb0, n0, p1, rgb1, n1, p2, rgb2, n2);
            }
            // The face count is the number of index triples, including faces skipped above for
            // out-of-range vertices, so it can exceed the triangles actually written.
            metadata.setPointCount(faceCount);
            metadata.setHasNormals(!data.normals.isEmpty());
            metadata.setHasTextureCoordinates(!data.uvs.isEmpty());
            if (firstColor != null) {
                // This format shows a fourth component; an RGB-only first color, which the loop
                // above accepts, has none, so its alpha is shown as 1 instead of throwing
                // ArrayIndexOutOfBoundsException.
                metadata.getColorInformation().setUniformColor(String.format("R:%.2f, G:%.2f, B:%.2f, A:%.2f", firstColor[0], firstColor[1], firstColor[2], firstColor.length > 3 ? firstColor[3] : 1.0f));
            } else {
                metadata.getColorInformation().setUniformColor("UNKNOWN");
            }
            metadata.getColorInformation().setGrayscale(isGray);
            mw.setMetadata(metadata);
        } catch (IOException e) {
            throw new RuntimeException("Error reading DXF => " + e.getMessage(), e);
        }
    }

    /**
     * Converts and serializes points from a {@link ModelData} structure to a POINTS primitive type PTS file.
     * Applies optional coordinate transformations before writing.
     *
     * @param outputPath          The output PTS file path (will be resolved by {@link PathResolver}).
     * @param data                The {@link ModelData} object containing vertex, color and normal data.
     * @param swapYZ              If true, swaps Y and Z coordinates of vertices during transformation.
     * @param negateZ             If true, negates the Z coordinate of vertices after any swap.
     * @param metadata            The {@link ConversionMetadata} object to record statistics and properties.
     */
    default void convertPoints(String outputPath, ModelData data, boolean swapYZ, boolean negateZ, ConversionMetadata metadata) {
        Path path = PathResolver.printrFile(outputPath);
        boolean isGray = true;
        boolean isUniformColor = true;
        float[] firstColor = null;
        float grayEpsilon = 0.01f;
        for (float[] col : data.colors) {
            // Null or short entries are skipped here only; the write loop below still reads
            // c[0..2] from whatever entry has the same index.
            if (col == null || col.length < 3) continue;
            if (firstColor == null) {
                firstColor = col;
            } else {
                if (Math.abs(firstColor[0] - col[0]) > grayEpsilon ||
                    Math.abs(firstColor[1] - col[1]) > grayEpsilon ||
                    Math.abs(firstColor[2] - col[2]) > grayEpsilon) {
                    isUniformColor = false;
                }
            }
            if (Math.abs(col[0] - col[1]) >= grayEpsilon || Math.abs(col[1] - col[2]) >= grayEpsilon) {
                isGray = false;
            }
        }
        try (MeshWriter mw = new MeshWriter(path, FileFormat.PTS, 1.0f, 1.0f, ScanType.POINTS)) {
            int numVertices = data.positions.size();
            // Each position is written as one point, and color and normal are matched by position
            // index rather than through index lists; vertices past the end of colors or normals
            // get defaults.
            for (int i = 0; i < numVertices; i++) {
                float[] pos = data.positions.get(i);
                float[] p = transformVertex(pos[0], pos[1], pos[2], swapYZ, negateZ);
                float[] c = (i < data.colors.size()) ? data.colors.get(i) : ColorMath.whiteFloat();
                float[] n = (i < data.normals.size()) ? data.normals.get(i) : ColorMath.defaultNormal();
                mw.writeRawPoint(p, new float[]{ c[0] * 255.0f, c[1] * 255.0f, c[2] * 255.0f }, n);
            }
            System.out.println("Wrote " + numVertices + " points to " + path);
            // For point output the face count records the number of points written.
            metadata.setPointCount(numVertices);
            metadata.setHasNormals(!data.normals.isEmpty());
            metadata.setHasTextureCoordinates(false);
            if (firstColor != null) {
                metadata.getColorInformation().setUniformColor(String.format("R:%.2f, G:%.2f, B:%.2f, A:%.2f", firstColor[0], firstColor[1], firstColor[2], firstColor.length > 3 ? firstColor[3] : 1.0f));
            } else {
                metadata.getColorInformation().setUniformColor("UNKNOWN");
            }
            metadata.getColorInformation().setUniform(isUniformColor);
            metadata.getColorInformation().setGrayscale(isGray);
            mw.setMetadata(metadata);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Error reading DXF => " + e.getMessage(), e);
        }
    }

    /**
     * Applies coordinate transformations (swap Y-Z axes and/or negate Z) to a 3D vector, modifying it in place.
     *
     * @param v             The {@link Vec3} vector to transform.
     * @param swapYz        If true, swaps the Y and Z components.
     * @param negateZ       If true, negates the Z component after swapping.
     * @return The modified {@link Vec3} object.
     */
    default Vec3 transformVector(Vec3 v, boolean swapYz, boolean negateZ) {
        // The vector is mutated and returned, so callers sharing this Vec3 see the transformed
        // values.
        float x = v.x, y = v.y, z = v.z;
        if (swapYz) {
            float temp = y; 
            y = z; 
            z = temp;
        }
        if (negateZ) {
            z = -z;
        }
        v.x = x; 
        v.y = y; 
        v.z = z;
        return v;
    }

    /**
     * Samples an RGB integer from a {@link BufferedImage} at normalized UV coordinates.
     * UV coordinates are clamped to [0,1]. The V coordinate is flipped for standard image access (y=0 at top).
     *
     * @param img           The {@link BufferedImage} to sample from.
     * @param u             The U coordinate in the range [0,1].
     * @param v             The V coordinate in the range [0,1].
     * @return The packed RGB integer (0xRRGGBB) at the sampled pixel.
     */
    default int sampleRgb(BufferedImage img, float u, float v) {
        if (u < 0) u = 0; 
        if (u > 1) u = 1;
        if (v < 0) v = 0; 
        if (v > 1) v = 1;
        // Image rows grow downwards while V grows upwards, so V is flipped after clamping; v = 0
        // samples the bottom row.
        v = 1.0f - v;
        // Rounding maps the clamped range onto pixel centers, e.g. u = 0.5 on a 4-pixel-wide image
        // gives round(1.5) = 2.
        int x = Math.round(u * (img.getWidth() - 1));
        int y = Math.round(v * (img.getHeight() - 1));
        // This second clamp keeps x and y inside the image even if rounding or a NaN coordinate
        // lands outside, since Math.round of NaN is 0.
        x = Math.max(0, Math.min(x, img.getWidth() - 1));
        y = Math.max(0, Math.min(y, img.getHeight() - 1));
        // getRGB returns the pixel in default ARGB form; only the low 24 bits are read by
        // unpackRgb, so alpha is ignored.
        return img.getRGB(x, y);
    }

    default boolean isFloatType(int compType) {
        return (compType == 5126); // GL_FLOAT
    }

    default int componentSize(int compType) {
        switch(compType) {
            case 5120: // GL_BYTE
            case 5121: // GL_UNSIGNED_BYTE
                return 1;
            case 5122: // GL_SHORT
            case 5123: // GL_UNSIGNED_SHORT
                return 2;
            case 5124: // GL_INT
            case 5125: // GL_UNSIGNED_INT
            case 5126: // GL_FLOAT
                return 4;
            // Any unlisted component type is treated as four bytes wide.
            default: 
                return 4;
        }
    }

    default int readIndex(ByteBuffer buf, int compType) {
        switch (compType) {
            case 5121: // GL_UNSIGNED_BYTE
                return ((int) buf.get() & 0xFF);
            case 5123: // GL_UNSIGNED_SHORT
                return ((int) buf.getShort() & 0xFFFF);
            case 5125: { // GL_UNSIGNED_INT
                // The unsigned 32-bit value is widened to long first; values above
                // Integer.MAX_VALUE are capped so the returned index stays non-negative.
                long val = (buf.getInt() & 0xFFFFFFFFL);
                if (val > Integer.MAX_VALUE) {
                    val = Integer.MAX_VALUE;
                }
                return (int) val;
            }
            // An unlisted component type reads a single unsigned byte, advancing the buffer by
            // one.
            default: 
                return (buf.get() & 0xFF);
        }
    }

    default float readFloat(ByteBuffer buf, int compType) {
        switch(compType) {
            case 5121: // GL_UNSIGNED_BYTE
                return (float)(buf.get() & 0xFF);
            case 5123: // GL_UNSIGNED_SHORT
                return (float)(buf.getShort() & 0xFFFF);
            case 5125: // GL_UNSIGNED_INT
                // Unsigned values above 2^24 lose precision when converted to float.
                return (float) (buf.getInt() & 0xFFFFFFFFL);
            case 5126: // GL_FLOAT
                return buf.getFloat();
            default: 
                return buf.getFloat();
        }
    }

    /**
     * Unsigned bytes and shorts are scaled to 0.0-1.0, e.g. 255 gives 1.0 and 32768 gives about
     * 0.5; every other type is read as a raw float.
     */
    default float readNormalized(ByteBuffer buf, int compType) {
        switch(compType) {
            case 5121: // GL_UNSIGNED_BYTE
                int ub = (buf.get() & 0xFF); 
                return ub / 255f;
            case 5123: // GL_UNSIGNED_SHORT
                int us = (buf.getShort() & 0xFFFF); 
                return us / 65535f;
            default:
                return buf.getFloat(); 
        }
    }
}
