package shop.dream.blockprintr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.gltf.loader.ColorMath;

import org.junit.jupiter.api.Test;

/** The CIEDE2000 distance that matches a voxel's colour to a block's. */
class BlockColorsTest {
	/** Pairs 1, 7 and 17 of Sharma, Wu and Dalal's CIEDE2000 test data. */
	@Test
	void deltaEIsCiede2000() {
		assertEquals(2.0425, ColorMath.deltaE(new float[] {50, 2.6772f, -79.7751f}, new float[] {50, 0, -82.7485f}), 1e-3);
		assertEquals(2.3669, ColorMath.deltaE(new float[] {50, 0, 0}, new float[] {50, -1, 2}), 1e-3);
		assertEquals(27.1492, ColorMath.deltaE(new float[] {50, 2.5f, 0}, new float[] {73, 25, -18}), 1e-3);
	}
}
