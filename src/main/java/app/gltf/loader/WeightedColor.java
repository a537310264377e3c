package app.gltf.loader;

/**
 * One averaged colour of a texture, channels in 0..1, weighted by the number of pixels behind it.
 */
class WeightedColor {
    /**
     * All fields are final, so an instance never changes once built.
     */
    final double r;
    final double g;
    final double b;
    final double weight;

    WeightedColor(double r, double g, double b, double weight) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.weight = weight;
    }
}
