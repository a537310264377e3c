/*
 * Maps each file extension to the converter that reads it and two axis flags, one for inverting Z
 * and one for swapping Y with Z. The point-cloud and drawing formats (LAZ through DXF) set both
 * flags, while GLB, GLTF, OBJ and UNKNOWN set neither. Each converter is built once when the enum
 * initializes and is shared by every caller.
 */
package shop.dream.blockprintr.files.utils;

import app.gltf.loader.ClientOnly;
import app.gltf.loader.DxfReader;
import app.gltf.loader.FileConverter;
import app.gltf.loader.GlbConverter;
import app.gltf.loader.GltfImporter;
import app.gltf.loader.LasConverter;
import app.gltf.loader.ObjFileConverter;
import app.gltf.loader.PlyFileConverter;
import app.gltf.loader.PtsConverter;
import app.gltf.loader.XyzConverter;

@ClientOnly
public enum SupportedFileType {
    /**
     * LAZ and LAS each construct their own LasConverter instance, so the two constants never share
     * a reader object.
     */
    LAZ(".laz", new LasConverter(), true, true),
    LAS(".las",  new LasConverter(), true, true),
    PLY(".ply",  new PlyFileConverter(), true, true),
    PTS(".pts",  new PtsConverter(), true, true),
    XYZ(".xyz",  new XyzConverter(), true, true),
    DXF(".dxf",  new DxfReader(), true, true),
    GLB(".glb",  new GlbConverter(), false, false),
    GLTF(".gltf",  new GltfImporter(), false, false),
    OBJ(".obj",  new ObjFileConverter(),   false, false),
    UNKNOWN(".unknown",  null, false, false);


    private final String extension;
    private final boolean invertZAxis;
    private final boolean swapYAxisWithZ;
    /**
     * Null only for UNKNOWN, so getReader on that constant returns null.
     */
    private final FileConverter reader;
    SupportedFileType(final String extension, final FileConverter reader, final boolean invertZAxis,
                      final boolean swapYAxisWithZ) {
        this.extension = extension;
        this.invertZAxis = invertZAxis;
        this.swapYAxisWithZ = swapYAxisWithZ;
        this.reader = reader;
    }

    public FileConverter getReader() {
        return reader;
    }

    /**
     * All three arguments are ignored, and the result is the same stored instance that getReader()
     * returns.
     */
    public FileConverter getReader(final int maxPoints, final float radius, final float[] point) {
        return reader;
    }

    public String getExtension() {
        return extension;
    }

    public boolean isInvertZAxis() {
        return invertZAxis;
    }

    public boolean isSwapYAxisWithZ() {
        return swapYAxisWithZ;
    }
}
