package app.gltf.loader;

/**
 * The face of a block model a texture is drawn on. Directional faces fold into SIDE, up into TOP
 * and down into BOTTOM; MAIN is the texture that stands for the whole block.
 */
public enum TextureSlot {
    MAIN,
    SIDE,
    TOP,
    BOTTOM,
    FRONT,
    OTHER
}
