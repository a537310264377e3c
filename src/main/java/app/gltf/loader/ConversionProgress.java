package app.gltf.loader;

/**
 * The file being converted and how far along it is, from 0 to 1.
 */
public class ConversionProgress {
    public final String name;
    public volatile double fraction;

    public ConversionProgress(String name, double fraction) {
        this.name = name;
        this.fraction = fraction;
    }
}
