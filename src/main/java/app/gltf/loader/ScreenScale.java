/*
 * Scale factor: the smaller of width/854 and height/480, so 1708×960 gives 2.0.
 */
package app.gltf.loader;

public class ScreenScale {
    public static double getScale(int width, int height) {
        return Math.min(width / 854.0, height / 480.0);
    }
}
