// Stand-in for the game's player manager (not the real game).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_3324 {
	private final List<class_3222> players = new ArrayList<>();

	void add(class_3222 player) {
		players.add(player);
	}

	/** The player with that name, or null. */
	public class_3222 method_14566(String name) {
		// Names must match exactly here, while the game ignores case when looking up a player.
		for (class_3222 p : players) if (p.getName().equals(name)) return p;
		return null;
	}
}
