/*
 * Pixel count and per-channel sums for one colour bin.
 */
package app.gltf.loader;

class ColorBin {
	int count;
	long rSum;
	long gSum;
	long bSum;
}
