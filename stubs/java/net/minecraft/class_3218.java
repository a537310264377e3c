// Stand-in for the game's server world (not the real game): one flat overworld. Blocks are kept per
// position in its chunks (created on first use), with a flat floor of stone, dirt and grass block.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class class_3218 {
	private final class_5321 key;
	private final int bottomY;
	private final int height;
	private final Map<Long, class_2818> chunks = new ConcurrentHashMap<>();
	private final List<class_3222> players = new ArrayList<>();
	private final class_3215 chunkManager = new class_3215();

	/** A flat world of the given id (e.g. "minecraft:overworld") from bottomY, height blocks tall. */
	public class_3218(class_2960 id, int bottomY, int height) {
		this.key = new class_5321(id);
		this.bottomY = bottomY;
		this.height = height;
	}

	public class_5321 method_27983() {
		return key;
	}

	/** Lowest block Y. */
	public int method_31607() {
		return bottomY;
	}

	/** Number of block layers. */
	public int method_31605() {
		return height;
	}

	/** One above the highest block Y. */
	public int method_31600() {
		return bottomY + height;
	}

	/** The chunk at chunk coordinates x, z. */
	public class_2818 method_8497(int cx, int cz) {
		return chunks.computeIfAbsent(((long) cx << 32) ^ (cz & 0xFFFFFFFFL), k -> new class_2818(this));
	}

	public class_2680 method_8320(class_2338 pos) {
		return method_8497(pos.method_10263() >> 4, pos.method_10260() >> 4).method_8320(pos);
	}

	/** Sets a block; the flags are accepted and not used. True if the block changed. */
	public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
		if (pos.method_10264() < bottomY || pos.method_10264() >= method_31600()) return false;
		return method_8497(pos.method_10263() >> 4, pos.method_10260() >> 4).method_12010(pos, state, false) != null;
	}

	public class_3215 method_14178() {
		return chunkManager;
	}

	public List<class_3222> method_18456() {
		return players;
	}

	/** Puts a player into this world. */
	public void addPlayer(class_3222 player) {
		if (!players.contains(player)) players.add(player);
	}

	/** Flat floor: stone at the bottom, two dirt layers, grass block on top. */
	void generate(class_2818 chunk) {
		chunk.fillLayer(bottomY, class_2246.STONE.method_9564());
		chunk.fillLayer(bottomY + 1, class_2246.DIRT.method_9564());
		chunk.fillLayer(bottomY + 2, class_2246.DIRT.method_9564());
		chunk.fillLayer(bottomY + 3, class_2246.GRASS_BLOCK.method_9564());
	}

	/** The Y of the first air layer above the flat floor. */
	public int surfaceY() {
		return bottomY + 4;
	}

	/** Counts each block id in the box x1..x2, y1..y2, z1..z2 (bounds included, in either order), sorted by id. */
	public Map<String, Integer> countBlocks(int x1, int y1, int z1, int x2, int y2, int z2) {
		Map<String, Integer> counts = new TreeMap<>();
		for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
			for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
				class_2818 chunk = method_8497(x >> 4, z >> 4);
				for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
					class_2248 block = class_2248.method_9531(chunk.rawId(x, y, z)).method_26204();
					counts.merge(class_7923.field_41175.method_10221(block).toString(), 1, Integer::sum);
				}
			}
		}
		return counts;
	}
}
