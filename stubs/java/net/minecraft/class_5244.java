// Stand-in for the game's common screen texts (not the real game).
package net.minecraft;

public class class_5244 {
	/**
	 * A literal here, unlike the game's, which translates the gui.done key.
	 */
	public static final class_2561 field_24334 = class_2561.method_30163("Done");
}
