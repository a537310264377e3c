/*
 * Main colour, cluster count and uniform flag of a texture, plus cluster colours set after
 * construction.
 */
package app.gltf.loader;

public class ColorPalette {		
	private final float[] rgb;
	private final int count;
	private final boolean uniform;
	public float[][] palette;
	public ColorPalette(float[] rgb, int count, boolean uniform) {
		this.rgb = rgb;
		this.count = count;
		this.uniform = uniform;
	}
	/**
	 * Default: white, count 1, uniform, palette left null.
	 */
	public ColorPalette() {
		this.rgb = ColorMath.whiteFloat();
		this.count = 1;
		this.uniform = true;
	}
	public float[] getRgb() {
		return rgb;
	}
	public int getCount() {
		return count;
	}
	public boolean isUniform() {
		return uniform;
	}
	public float[][] getPalette() {
		return palette;
	}
	
}
