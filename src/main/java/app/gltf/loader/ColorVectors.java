/*
 * Holds three colour triples as public fields; rgb(), hsv() and xyz() each return a new
 * three-element float array on every call.
 */
package app.gltf.loader;

public class ColorVectors {
    public int r, g, b;
    public float h, s, v;
    public float x, y, z;

    public float[] rgb() {
        return new float[]{r, g, b};
    }

    public float[] hsv() {
        return new float[]{h, s, v};
    }

    public float[] xyz() {
        return new float[]{x, y, z};
    }
}
