// Stand-in for the game's shared constants (not the real game): the game version, 1.21.
package net.minecraft;

public class class_155 {
	private static final class_6489 VERSION = new class_6489(767);

	public static class_6489 method_16673() {
		return VERSION;
	}
}
