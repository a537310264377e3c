package app.gltf.loader;

/**
 * Pairs a name with its raw bytes.
 */
class GlbContent {
    String name;

    byte[] data;
}
