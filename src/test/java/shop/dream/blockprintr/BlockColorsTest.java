package shop.dream.blockprintr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.gltf.loader.ArtFlag;
import app.gltf.loader.ArtFlagList;
import app.gltf.loader.BlockCategory;
import app.gltf.loader.BlockColorLoader;
import app.gltf.loader.ColorMath;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import shop.dream.blockprintr.blocks.art.BlockArtFlag;

/**
 * Block colours for the palette, read by ArtFlagList and its twin BlockColorLoader, of modded blocks (test
 * resources under assets/testmod) with no texture named after them, and the CIEDE2000 distance that matches
 * a voxel to them. This game holds three extra blocks, so the class runs in its own game.
 */
class BlockColorsTest {
	static final String[] BLOCKS = {"banded_wool", "striped_wool", "broken_wool"};

	@BeforeAll
	static void registerBlocks() {
		// The game has to be started, once per JVM, before the test blocks are registered.
		Console.run();
		for (String id : BLOCKS)
			class_7923.field_41175.register(class_2960.method_60655("testmod", id), new class_2248());
	}

	/**
	 * banded_wool: its model's side texture is in its own namespace; striped_wool: its blockstate names a model
	 * in its own namespace whose end texture is vanilla yellow wool; broken_wool: its texture is no image.
	 */
	@Test
	void modelTexturesGiveTheColours() {
		Map<String, float[]> canonical = new HashMap<>(), twin = new HashMap<>();
		for (ArtFlag flag : ArtFlagList.getArtFlags(BlockArtFlag.getDefaultFlags()))
			canonical.put(flag.getName(), flag.getRgb());
		for (ArtFlag flag : BlockColorLoader.loadEntries(BlockCategory.getFlags("testmod:banded_wool")))
			twin.put(flag.getName(), flag.getRgb());
		// Both loaders must give the same three answers.
		for (Map<String, float[]> rgb : List.of(canonical, twin)) {
			// Each channel may be off by 0.01, about 2.5 on the 0..255 scale.
			assertArrayEquals(new float[] {200 / 255f, 180 / 255f, 120 / 255f}, rgb.get("testmod:banded_wool"), 0.01f);
			// No tolerance here: the end texture must give exactly yellow wool's colour.
			assertArrayEquals(rgb.get("minecraft:yellow_wool"), rgb.get("testmod:striped_wool"));
			// A texture that is no image falls back to white.
			assertArrayEquals(ColorMath.whiteFloat(), rgb.get("testmod:broken_wool"));
		}
	}

	/** Pairs 1, 7 and 17 of Sharma, Wu and Dalal's CIEDE2000 test data. */
	@Test
	void deltaEIsCiede2000() {
		// Inputs are L*a*b* triples. Expected values are given to four decimals and checked within
		// 0.001.
		assertEquals(2.0425, ColorMath.deltaE(new float[] {50, 2.6772f, -79.7751f}, new float[] {50, 0, -82.7485f}), 1e-3);
		assertEquals(2.3669, ColorMath.deltaE(new float[] {50, 0, 0}, new float[] {50, -1, 2}), 1e-3);
		assertEquals(27.1492, ColorMath.deltaE(new float[] {50, 2.5f, 0}, new float[] {73, 25, -18}), 1e-3);
	}
}
