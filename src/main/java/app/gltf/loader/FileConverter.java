package app.gltf.loader;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Map;

import shop.dream.blockprintr.files.utils.ScanType;
import shop.dream.blockprintr.files.utils.SupportedFileType;

/**
 * Default helpers that turn mesh data into PTS output, plus readers for binary accessor components
 * selected by numeric component-type codes.
 */
public interface FileConverter extends ProgressConverter {
    boolean enabled = true;
    default float[] scale(float[] pos, float factor) {
        return new float[]{ pos[0]*factor, pos[1]*factor, pos[2]*factor };
    }

    default float[] divide(float[] pos, float factor) {
        return new float[]{ pos[0]/factor, pos[1]/factor, pos[2]/factor };
    }

    /**
     * Gives the red, green and blue bytes as 0..255 floats with alpha dropped, e.g. 0xFF336699
     * becomes {51, 102, 153}.
     */
    default float[] unpackColor(int argb) {
        return new float[]{ (argb >> 16)&0xFF, (argb >> 8)&0xFF, (argb & 0xFF) };
    }

    /**
     * The Y/Z swap runs before the flip, so with both flags set (1,2,3) becomes (1,3,-2), and the
     * flip hits the old Y.
     */
    default float[] transform(float x, float y, float z, boolean swapY, boolean flipZ) {
        // Swap Y and Z
        if (swapY) {
            float temp = y;
            y = z;
            z = temp;
        }
        
        // Flip Z if requested
        if (flipZ) {
            z = -z;
        }
        
        return new float[]{x, y, z};
    }

    /**
     * Build final PTS data. If we have a valid texture for the face => sample it, else use the per-vertex color.
     * @param file output file name
     * @param data the mesh to write
     * @param texturesMap name => BufferedImage
     * @param swapY swap the Y and Z axes
     * @param flipZ negate the Z axis
     * @param cs settings updated with information about the written data
     */
    default void convertTriangles(String file, MeshData data, Map<String,BufferedImage> texturesMap, boolean swapY, boolean flipZ, ConvertSettings cs) {
        Path outPts = PathResolver.printrFile(file);

        // Any one or two indices left over after the last full group of three are ignored.
        int triCount = data.vertexIndices.size() / 3;
        
        // Check if all colors are shades of gray
        boolean isGrayscale = true;
        float[] firstColor = null;
        final float COLOR_TOLERANCE = 0.01f; // Allow small floating-point differences
        
        // Unlike convertPoints, this loop does not skip null or short color arrays, so each entry
        // needs at least three components.
        for (float[] color : data.colors) {
            if (firstColor == null) {
                firstColor = color;
            } else if (Math.abs(firstColor[0] - color[0]) > COLOR_TOLERANCE ||
                    Math.abs(firstColor[1] - color[1]) > COLOR_TOLERANCE ||
                    Math.abs(firstColor[2] - color[2]) > COLOR_TOLERANCE) {
                // A color differing from the first one does not change the grayscale flag
            }
            
            // Also check if this is a shade of gray (RGB values are equal)
            if (Math.abs(color[0] - color[1]) < COLOR_TOLERANCE &&
                Math.abs(color[1] - color[2]) < COLOR_TOLERANCE) {
                continue;
            }
            isGrayscale = false;
        }

        // The writer is closed on every path, so settings have to be written inside this block.
        try (ModelWriter ptsWriter = new ModelWriter(outPts, SupportedFileType.PTS, 1.0f, 1.0f, ScanType.TRIANGLES)) {
            for (int t = 0; t < triCount; t++) {
                int vI0 = data.vertexIndices.get(t*3);
                int vI1 = data.vertexIndices.get(t*3+1);
                int vI2 = data.vertexIndices.get(t*3+2);

                // Triangles with any out-of-range vertex index are skipped entirely, but
                // elementCount below still counts them.
                if (vI0<0 || vI0>=data.positions.size()) { continue; }
                if (vI1<0 || vI1>=data.positions.size()) { continue; }
                if (vI2<0 || vI2>=data.positions.size()) { continue; }

                float[] pos0 = data.positions.get(vI0);
                float[] pos1 = data.positions.get(vI1);
                float[] pos2 = data.positions.get(vI2);

                float[] tpos0, tpos1, tpos2;

                tpos0 = transform(pos0[0], pos0[1], pos0[2], swapY, flipZ);
                tpos1 = transform(pos1[0], pos1[1], pos1[2], swapY, flipZ);
                tpos2 = transform(pos2[0], pos2[1], pos2[2], swapY, flipZ);

                // Diffuse color
                float[] diff0 = (vI0 < data.colors.size()) ? data.colors.get(vI0) : ColorMath.whiteFloat(); // Default color if index out of bounds
                float[] diff1 = (vI1 < data.colors.size()) ? data.colors.get(vI1) : ColorMath.whiteFloat();
                float[] diff2 = (vI2 < data.colors.size()) ? data.colors.get(vI2) : ColorMath.whiteFloat();

                // The UV and normal index lists are read without a size check and must have at
                // least as many entries as vertexIndices.
                int tOff0 = data.uvIndices.get(t*3);
                int tOff1 = data.uvIndices.get(t*3+1);
                int tOff2 = data.uvIndices.get(t*3+2);

                float[] uv0, uv1, uv2;
                // A missing UV samples the image at (0,0), which sampleColor maps to the
                // bottom-left pixel.
                if (tOff0<0 || tOff0 >= data.uvs.size()) { uv0 = new float[]{0.f,0.f}; } else { uv0 = data.uvs.get(tOff0); }
                if (tOff1<0 || tOff1 >= data.uvs.size()) { uv1 = new float[]{0.f,0.f}; } else { uv1 = data.uvs.get(tOff1); }
                if (tOff2<0 || tOff2 >= data.uvs.size()) { uv2 = new float[]{0.f,0.f}; } else { uv2 = data.uvs.get(tOff2); }

                int nOff0 = data.normalIndices.get(t*3);
                int nOff1 = data.normalIndices.get(t*3+1);
                int nOff2 = data.normalIndices.get(t*3+2);

                float[] n0, n1, n2;
                if (nOff0<0 || nOff0 >= data.normals.size()) { n0 = ColorMath.defaultNormal(); } else { n0 = data.normals.get(nOff0); }
                if (nOff1<0 || nOff1 >= data.normals.size()) { n1 = ColorMath.defaultNormal(); } else { n1 = data.normals.get(nOff1); }
                if (nOff2<0 || nOff2 >= data.normals.size()) { n2 = ColorMath.defaultNormal(); } else { n2 = data.normals.get(nOff2); }

                // Direct face-level BufferedImage, else the texture named for the face
                BufferedImage faceImg = null;
                // A per-face image takes priority, and a null entry falls back to the texture
                // name. Faces without a name look up "default".
                if (t < data.faceTexImages.size() && data.faceTexImages.get(t)!=null) {
                    faceImg = data.faceTexImages.get(t);
                } else {
                    String mat = (t < data.faceTextureNames.size()) ? data.faceTextureNames.get(t) : "default";
                    faceImg = texturesMap.get(mat);
                }

                float[] colorA, colorB, colorC;
                if (faceImg!=null) {
                    int colorBit0 = sampleColor(faceImg, uv0[0], uv0[1]);
                    int colorBit1 = sampleColor(faceImg, uv1[0], uv1[1]);
                    int colorBit2 = sampleColor(faceImg, uv2[0], uv2[1]);
                    colorA = unpackColor(colorBit0);
                    colorB = unpackColor(colorBit1);
                    colorC = unpackColor(colorBit2);
                } else {
                    // Diffuse colors are taken as 0..1 and scaled so both paths give 0..255
                    // channels.
                    colorA = scale(diff0, 255f);
                    colorB = scale(diff1, 255f);
                    colorC = scale(diff2, 255f);
                }

                ptsWriter.writeRawTriangle(tpos0,colorA, n0, tpos1,colorB, n1, tpos2,colorC, n2);

            }

            // Update cs with data information before closing
            cs.setPointCount(triCount);
            cs.setHasNormals(!data.normals.isEmpty()); // Set normals flag
            cs.setHasUv(!data.uvs.isEmpty()); // Set uvs flag
            

            if (firstColor != null) {
                // This reads a fourth component; a first color without one (RGB only) shows alpha 1
                // instead of making the call throw.
                cs.getColorInfo().setUniformColor(String.format("R:%.2f, G:%.2f, B:%.2f, A:%.2f", 
                    firstColor[0], firstColor[1], firstColor[2], firstColor.length > 3 ? firstColor[3] : 1.0f));
            } else {
                cs.getColorInfo().setUniformColor("UNKNOWN");
            }
            
            // Check if all colors are shades of gray
            cs.getColorInfo().setGrayscale(isGrayscale);

            ptsWriter.setScanInfo(cs);

        } catch (IOException e) {
            
            throw new RuntimeException("Error reading DXF => " + e.getMessage(), e);
        }
    }

    default void convertPoints(String file, MeshData data, boolean swapY, boolean flipZ, ConvertSettings cs) {
        Path outPts = PathResolver.printrFile(file);
        // Both flags start true and are only cleared, so a mesh with no usable colors reports
        // solid and grayscale.
        boolean isSolidColor = true;
        boolean isGrayscale = true;
        float[] firstColor = null;
        final float COLOR_TOLERANCE = 0.01f; // Allow small floating-point differences
        
        for (float[] color : data.colors) {
            if (color != null && color.length >= 3) {
                // Check if this is a solid color
                if (firstColor == null) {
                    firstColor = color;
                } else {
                    // Check if this color differs significantly from the first color
                    if (Math.abs(firstColor[0] - color[0]) > COLOR_TOLERANCE ||
                        Math.abs(firstColor[1] - color[1]) > COLOR_TOLERANCE ||
                        Math.abs(firstColor[2] - color[2]) > COLOR_TOLERANCE) {
                        isSolidColor = false;
                    }
                }
                
                // Check if this is a shade of gray (RGB values are equal)
                if (!(Math.abs(color[0] - color[1]) < COLOR_TOLERANCE &&
                    Math.abs(color[1] - color[2]) < COLOR_TOLERANCE)) {
                    isGrayscale = false;
                }
            }
        }
        
        // Every position is written as a point; colors and normals pair with positions by list
        // index, not through index lists.
        try (ModelWriter ptsWriter = new ModelWriter(outPts, SupportedFileType.PTS, 1.0f, 1.0f, ScanType.POINTS )) {
            // For each point, write x,y,z + color + normal (if present)
            int ptCount = data.positions.size();
            for (int i = 0; i < ptCount; i++) {
                float[] p = data.positions.get(i);

                // Apply transformation if swapY or flipZ is true
                p = transform(p[0], p[1], p[2], swapY, flipZ);

                // Diffuse => pts color
                float cr, cg, cb;
                // If there are fewer colors than points, default colors are used, but null or
                // short entries skipped in the scan above would still be read here and throw.
                float[] c = (i < data.colors.size()) ? data.colors.get(i) : ColorMath.whiteFloat();
                cr = c[0]*255;
                cg = c[1]*255;
                cb = c[2]*255;

                float[] posFinal = p;

                // Normal => if no normal => default normal
                float[] normalFinal = (i<data.normals.size()) ? data.normals.get(i) : ColorMath.defaultNormal();

                ptsWriter.writeRawPoint(posFinal, new float[]{cr,cg,cb}, normalFinal);

            }
            System.out.println("Wrote " + ptCount + " points to " + outPts);

            // Update cs with data information before closing
            cs.setPointCount(ptCount);
            cs.setHasNormals(!data.normals.isEmpty()); // Set normals flag
            cs.setHasUv(false); // No UVs in point cloud
            
            if (firstColor != null) {
                // Just as with triangles, a first color without alpha shows alpha 1 in this
                // format call.
                cs.getColorInfo().setUniformColor(String.format("R:%.2f, G:%.2f, B:%.2f, A:%.2f", 
                    firstColor[0], firstColor[1], firstColor[2], firstColor.length > 3 ? firstColor[3] : 1.0f));
            } else {
                cs.getColorInfo().setUniformColor( "UNKNOWN");
            }
            
            // Check if all colors are the same, and if they are shades of gray
            cs.getColorInfo().setUniform(isSolidColor);
            cs.getColorInfo().setGrayscale(isGrayscale);

            ptsWriter.setScanInfo(cs);

        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Error reading DXF => " + e.getMessage(), e);
        }
    }
    /**
     * This changes the given vector in place and returns the same object.
     */
    default Vec3 transform(Vec3 v, boolean swapY, boolean flipZ) {
        float x = v.x;
        float y = v.y;
        float z = v.z;
        
        // Swap Y and Z
        if (swapY) {
            float temp = y;
            y = z;
            z = temp;
        }
        
        // Flip Z if requested
        if (flipZ) {
            z = -z;
        }
        
        // Update vector with modified components
        v.x = x;
        v.y = y;
        v.z = z;
        
        return v;
    }

    /**
     * UVs are clamped to [0,1] and V is flipped because image row 0 is the top. In a 100x50 image,
     * u=0.5 and v=0.25 give pixel (50,37).
     */
    default int sampleColor(BufferedImage img, float u, float v) {
        // The clamps on the next lines also replace NaN, since NaN fails both tests and would
        // otherwise round to 0.
        if(u<0) { u=0f; } if(u>1) { u=1f; }
        if(v<0) { v=0f; } if(v>1) { v=1f; }
        float vF = 1f - v;
        int px = Math.round(u*(img.getWidth()-1));
        int py = Math.round(vF*(img.getHeight()-1));
        // Clamp px and py to be within bounds
        px = Math.max(0, Math.min(px, img.getWidth()-1));
        py = Math.max(0, Math.min(py, img.getHeight()-1));
        return img.getRGB(px,py);
    }

    default boolean isFloat(int x) { 
        return x == 5126; // FLOAT
    }

    /**
     * Unknown codes are treated as 4 bytes wide.
     */
    default int componentSize(int x) {
        switch (x) {
            case 5120: // BYTE
            case 5121: // UNSIGNED_BYTE
                return 1;
            case 5122: // SHORT (S16)
            case 5123: // UNSIGNED_SHORT (U16)
                return 2;
            case 5124: // INT (S32)
            case 5125: // UNSIGNED_INT (U32)
            case 5126: // FLOAT (FP32)
                return 4;
            default: 
                return 4;
        }
    }

    /**
     * This reads one index and moves the buffer position by the width of the component type.
     */
    default int readIndex(ByteBuffer b, int x) {
        switch(x) {
            case 5121: { 
                // UNSIGNED_BYTE => 1 byte
                return b.get() & 0xFF;
            }
            case 5123: { 
                // UNSIGNED_SHORT => 2 bytes => read as Java short => Promote to int
                short val = b.getShort();
                return val & 0xFFFF; 
            }
            case 5125: { 
                // UNSIGNED_INT => 4 bytes => read as Java int
                // Promote to long => clamp to Integer.MAX_VALUE
                long val = b.getInt() & 0xFFFFFFFFL;
                // Unsigned values above 2^31-1 are capped at Integer.MAX_VALUE so they don't wrap
                // to negative.
                if (val > Integer.MAX_VALUE) {
                    val = Integer.MAX_VALUE;
                }
                return (int) val;
            }
            case 5120: // INT8 (signed byte)
            // Signed bytes and unknown codes both read a single byte as unsigned, for example 0xFF
            // gives 255.
            default: {
                // Signed byte or unknown type: read one unsigned byte
                return b.get() & 0xFF; 
            }
        }
    }

    // For normals, tangents => read raw float or unsigned integer value
    default float readFloatComponent(ByteBuffer buf, int t) {
        // Values are returned raw without normalization, and unsigned ints above 2^24 lose
        // precision as floats.
        switch(t){
            case 5121: return buf.get() & 0xFF;
            case 5123: {
                int val = buf.getShort() & 0xFFFF;
                return val;
            }
            case 5125: {
                return buf.getInt() & 0xFFFFFFFFL;
            }
            case 5126: return buf.getFloat();
            default:   return buf.getFloat();
        }
    }

    /**
     * For example, byte 0x80 gives 128/255 ≈ 0.502 and short 0xFFFF gives 1.0. Signed codes fall
     * back to reading four float bytes.
     */
    default float readNormalized(ByteBuffer buf, int t) {
        // Unsigned integer types are normalized to [0, 1]; anything else is read as a float
        switch(t) {
            case 5121: 
                return ((buf.get() & 0xFF)/255f);
            case 5123: {
                float raw = (buf.getShort() & 0xFFFF);
                return raw/65535f;
            }
            case 5126:
                return buf.getFloat();
            default:
                return buf.getFloat();
        }
    }
}
