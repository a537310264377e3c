package app.gltf.loader;

/**
 * The JSON text of a glTF asset with its binary chunk.
 */
class GlbContent {
    String json;

    byte[] data;
}
