// Stand-in for the game's chunk (not the real game): a 16x16 column of the world. Its blocks live in
// this chunk's array of raw state ids, which is the world's store, so the world and the chunk see
// the same blocks.
package net.minecraft;

public class class_2818 {
	private final class_3218 world;
	private final short[] blocks;
	private boolean needsSaving;

	class_2818(class_3218 world) {
		this.world = world;
		this.blocks = new short[16 * 16 * world.method_31605()];
		world.generate(this);
	}

	private int index(int x, int y, int z) {
		int ly = y - world.method_31607();
		if (ly < 0 || ly >= world.method_31605()) return -1;
		return ((ly << 4) | (z & 15)) << 4 | (x & 15);
	}

	/** The state at a position of this chunk (air outside the world's height). */
	public class_2680 method_8320(class_2338 p) {
		int i = index(p.method_10263(), p.method_10264(), p.method_10260());
		return class_2248.method_9531(i < 0 ? 0 : blocks[i]);
	}

	/** Sets the state at a position of this chunk; returns the previous state, or null if nothing changed. */
	public class_2680 method_12010(class_2338 p, class_2680 state, boolean moved) {
		// The moved flag is ignored here; the game's chunk hands it to the blocks' add and replace
		// hooks.
		int i = index(p.method_10263(), p.method_10264(), p.method_10260());
		if (i < 0) return null;
		int id = class_2248.method_9507(state);
		int old = blocks[i];
		if (old == id) return null;
		blocks[i] = (short) id;
		needsSaving = true;
		return class_2248.method_9531(old);
	}

	/** Marks the chunk as changed. */
	public void method_65063() {
		needsSaving = true;
	}

	public boolean needsSaving() {
		return needsSaving;
	}

	/** Raw state id at a position (for counting). */
	int rawId(int x, int y, int z) {
		int i = index(x, y, z);
		return i < 0 ? 0 : blocks[i];
	}

	void fillLayer(int y, class_2680 state) {
		int ly = y - world.method_31607();
		short id = (short) class_2248.method_9507(state);
		for (int i = 0; i < 256; i++) blocks[(ly << 8) | i] = id;
	}
}
