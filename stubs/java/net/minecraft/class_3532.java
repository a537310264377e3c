// Stand-in for the game's math helper (not the real game).
package net.minecraft;

public class class_3532 {
	/** Clamps the value to [min, max]. */
	public static int method_15340(int value, int min, int max) {
		return value < min ? min : Math.min(value, max);
	}
}
