// Stand-in for the game's block list (not the real game): registers the small fixed set of blocks
// this stand-in world knows (air, stone, grass block, dirt, the sixteen wool and sixteen concrete
// colours, and the blocks the mod names here).
package net.minecraft;

public class class_2246 {
	public static final String[] COLORS = {
			"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
			"light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"
	};

	/** Air. */
	public static final class_2248 field_10124 = register("air", new class_2248());
	public static final class_2248 STONE = register("stone", new class_2248());
	public static final class_2248 GRASS_BLOCK = register("grass_block", new class_2248());
	public static final class_2248 DIRT = register("dirt", new class_2248());
	/** The placeholder the mod puts where air meets a solid block. */
	public static final class_2248 field_31037 = register("light", new class_2248());
	/** The marker block the mod fills holes with. */
	public static final class_2248 field_10002 = register("redstone_block", new class_2248());

	static {
		for (String c : COLORS) register(c + "_wool", new class_2248());
		for (String c : COLORS) register(c + "_concrete", new class_2248());
	}

	private static class_2248 register(String id, class_2248 block) {
		class_7923.field_41175.register(class_2960.method_60655("minecraft", id), block);
		class_2248.addState(block.method_9564());
		return block;
	}

	/** Makes sure the blocks above are registered. */
	static void bootstrap() {
	}
}
