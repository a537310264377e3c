// Stand-in for the game's block (not the real game): one state per block; a state's raw id is its
// place in the list of registered states.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2248 {
	private static final List<class_2680> STATES = new ArrayList<>();

	static {
		class_2246.bootstrap();
	}

	private final class_2680 defaultState;

	public class_2248() {
		this.defaultState = new class_2680(this);
	}

	/** Called by the registry when the block is registered: gives its state a raw id. */
	static void addState(class_2680 state) {
		state.rawId = STATES.size();
		STATES.add(state);
	}

	public class_2680 method_9564() {
		return defaultState;
	}

	/** The raw id of a state (0, air, for null or unregistered). */
	public static int method_9507(class_2680 state) {
		return state == null ? 0 : Math.max(state.rawId, 0);
	}

	/** The state with that raw id (air's state for unknown ids). */
	public static class_2680 method_9531(int id) {
		return id >= 0 && id < STATES.size() ? STATES.get(id) : class_2246.field_10124.method_9564();
	}

	@Override
	public String toString() {
		return "Block{" + class_7923.field_41175.method_10221(this) + "}";
	}
}
