package app.gltf.loader;

/**
 * Each constant carries its file extension, a shared reader instance, and two flags. UNKNOWN has a
 * null reader, so callers of getReader must handle null for it.
 */
@Keep
public enum FileFormat {
    LAZ(".laz",new LasReader(),true,true),
    LAS(".las",new LasReader(),true,true),
    PLY(".ply",new PlyReader(),true,true),
    PTS(".pts",new PtsReader(),true,true),
    XYZ(".xyz",new XyzReader(),true,true),
    DXF(".dxf",new DxfReader(),true,true),
    GLB(".glb",new GlbReader(),false,false),
    GLTF(".gltf",new GltfReader(),false,false),
    OBJ(".obj",new ObjReader(),false,false),
    UNKNOWN(".unknown",null,false,false);

    private final String extension;
    private final boolean pointCloud;
    private final boolean scannable;
    private final ModelReader reader;

    public static FileFormat[] all() {
        return FileFormat.values().clone();
    }
    /**
     * Throws IllegalArgumentException for a name that matches no constant; matching is
     * case-sensitive.
     */
    public static FileFormat fromName(String s) {
        return FileFormat.valueOf(FileFormat.class,s);
    }

    FileFormat(String trailExtension, ModelReader reader, boolean isPointCloud, boolean isScannable) {
        this.extension = trailExtension;
        this.pointCloud = isPointCloud;
        this.scannable = isScannable;
        this.reader = reader;
    }

    public ModelReader getReader() {
        return reader;
    }

    /**
     * The parameters are ignored; this returns the same shared reader as getReader.
     */
    public ModelReader readerFor(int maxPoints, float spacing, float[] size) {
        return reader;
    }


    public String getExtension() {
        return extension;
    }
    public boolean isPointCloud() {
        return pointCloud;
    }

    public boolean isScannable() {
        return scannable;
    }
}
