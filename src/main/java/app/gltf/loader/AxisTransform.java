/*
 * Four transform constants; fromName throws IllegalArgumentException unless given an exact
 * constant name.
 */
package app.gltf.loader;

public enum AxisTransform {
    InvertY, InvertZ,SwapYAndZ, FlipUV;
    public static AxisTransform[] all() {
        return AxisTransform.values().clone();
    }
    public static AxisTransform fromName(String s) {
        return AxisTransform.valueOf(AxisTransform.class,s);
    }
}
