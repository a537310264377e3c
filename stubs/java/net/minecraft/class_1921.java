// Stand-in for the game's render layer (not the real game): just a name.
package net.minecraft;

public class class_1921 {
	private static final class_1921 LINES = new class_1921("lines");
	private final String name;

	private class_1921(String name) {
		this.name = name;
	}

	public static class_1921 method_23594() {
		return LINES;
	}

	public static class_1921 method_62277(class_2960 texture) {
		return new class_1921("gui_textured " + texture);
	}

	@Override
	public String toString() {
		return name;
	}
}
