/*
 * Four constants that ConvertSettings records in its transforms list and prints by name.
 */
package app.gltf.loader;

public enum AxisFlip {
    InvertY,
    InvertZ,
    SwapYAndZ,
    FlipUV;
}
