/*
 * Ties each file extension to a converter instance, created once when the enum initializes and
 * shared by every caller, plus point-cloud and scannable flags; the first six formats set both
 * flags, GLB, GLTF and OBJ neither, and UNKNOWN has no converter, so getReader returns null for
 * it.
 */
package app.gltf.loader;

@ClientOnly
public enum FileFormat {
    LAZ(".laz",new LasConverter(),true,true),
    LAS(".las",new LasConverter(),true,true),
    PLY(".ply",new PlyFileConverter(),true,true),
    PTS(".pts",new PtsConverter(),true,true),
    XYZ(".xyz",new XyzConverter(),true,true),
    DXF(".dxf",new DxfReader(),true,true),
    GLB(".glb",new GlbConverter(),false,false),
    GLTF(".gltf",new GltfImporter(),false,false),
    OBJ(".obj",new ObjFileConverter(),false,false),
    UNKNOWN(".unknown",null,false,false);

    private final String extension;
    private final boolean pointCloud;
    private final boolean scannable;
    private final FileConverter reader;

    public static FileFormat[] all() {
        return FileFormat.values().clone();
    }
    public static FileFormat fromName(String s) {
        return FileFormat.valueOf(FileFormat.class,s);
    }

    /**
     * Argument order is extension, converter, point-cloud flag, scannable flag.
     */
    FileFormat(String trailExtension, FileConverter reader, boolean isPointCloud, boolean isScannable) {
        this.extension = trailExtension;
        this.pointCloud = isPointCloud;
        this.scannable = isScannable;
        this.reader = reader;
    }

    public FileConverter getReader() {
        return reader;
    }

    /**
     * Returns the same shared instance as getReader; the arguments do not change the result.
     */
    public FileConverter readerFor(int maxPoints, float spacing, float[] size) {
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
