package app.gltf.loader;

public class ScaleUtil {

	/**
	 * Picks the tighter of the two ratios to 854×480, e.g. 1708×720 gives 1.5.
	 */
	public static double scale(int width, int height){
		return Math.min(width / 854d, height / 480d);
	}
}
