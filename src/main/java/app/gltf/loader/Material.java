package app.gltf.loader;

import java.awt.image.BufferedImage;

/**
 * A model material: its base colour as 0..255 components, the base-colour texture if one was
 * loaded, and the texture-coordinate set that texture uses.
 */
public class Material {
    /**
     * Kept on a 0..255 scale, not 0..1: the OBJ reader divides each component by 255 before using
     * it as a vertex colour.
     */
    public float r;
    public float g;
    public float b;
    /** Base-colour texture, or null when the material has none. */
    public BufferedImage image;
    /** Index of the TEXCOORD_n set the texture is sampled with. */
    public int texCoord = 0;

    public Material(float r, float g, float b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }
}
