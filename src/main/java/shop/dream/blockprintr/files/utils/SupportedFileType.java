package shop.dream.blockprintr.files.utils;

import internal.ClientOnly;
import internal.DxfReader;
import internal.FileReader;
import internal.GlbReader;
import app.gltf.loader.GltfImporter;
import internal.LasReader;
import app.gltf.loader.ObjFileConverter;
import internal.PlyReader;
import internal.PtsReader;
import internal.XyzReader;

@ClientOnly
public enum SupportedFileType {
    /**
     * LAZ and LAS share the same reader type. Each constant holds one reader instance that every
     * caller of getReader shares.
     */
    LAZ(".laz", new LasReader(), true, true),
    LAS(".las",  new LasReader(), true, true),
    PLY(".ply",  new PlyReader(), true, true),
    PTS(".pts",  new PtsReader(), true, true),
    XYZ(".xyz",  new XyzReader(), true, true),
    DXF(".dxf",  new DxfReader(), true, true),
    /**
     * The mesh formats leave their axes as read, while the point cloud formats invert Z and swap Y
     * with Z.
     */
    GLB(".glb",  new GlbReader(), false, false),
    GLTF(".gltf",  new GltfImporter(), false, false),
    OBJ(".obj",  new ObjFileConverter(),   false, false),
    /**
     * UNKNOWN has no reader, so getReader returns null and callers must check before use.
     */
    UNKNOWN(".unknown",  null, false, false);


    private final String extension;
    private final boolean invertZAxis;
    private final boolean swapYAxisWithZ;
    private final FileReader reader;
    SupportedFileType(final String extension, final FileReader reader, final boolean invertZAxis,
                      final boolean swapYAxisWithZ) {
        this.extension = extension;
        this.invertZAxis = invertZAxis;
        this.swapYAxisWithZ = swapYAxisWithZ;
        this.reader = reader;
    }

    public FileReader getReader() {
        return reader;
    }

    public FileReader getReader(final int maxPoints, final float radius, final float[] point) {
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
