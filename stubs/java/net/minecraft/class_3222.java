// Stand-in for the game's server player (not the real game).
package net.minecraft;

public class class_3222 extends class_1297 {
	private final String name;
	public final class_3244 field_13987 = new class_3244();

	public class_3222(class_3218 world, String name) {
		super(world);
		this.name = name;
	}

	/**
	 * Returns a plain String here, while the game's players return their name as text.
	 */
	public String getName() {
		return name;
	}
}
