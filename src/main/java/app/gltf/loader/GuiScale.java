/*
 * Returns the smaller of width/854 and height/480 as a scale factor.
 */
package app.gltf.loader;

public class GuiScale {
    public static double scale(int width, int height) {
        double scale = Math.min((double)width / 854, (double)height / 480);
        return scale;
    }
}
