package app.gltf.loader;

/**
 * One palette entry of a print: a block id and its colour vector, in the colour space the voxels
 * are compared in.
 */
public class ArtFlagSetting {
    private final String blockName;
    private final float[] vector;

    /**
     * The array is stored and returned as is, so changes through either side are shared.
     */
    public ArtFlagSetting(String blockName, float[] vector) {
        this.blockName = blockName;
        this.vector = vector;
    }

    public String getBlockName() {
        return blockName;
    }

    public float[] getVector() {
        return vector;
    }
}
