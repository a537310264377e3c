// Stand-in for the game's header/content/footer layout (not the real game): a fixed header and footer, the content takes the rest of the screen height.
package net.minecraft;

public class class_8132 {
	private static final int HEADER = 33, FOOTER = 33;
	private final class_437 screen;

	public class_8132(class_437 screen) {
		this.screen = screen;
	}

	public int method_48998() {
		return HEADER;
	}

	public int method_57727() {
		return screen.field_22790 - HEADER - FOOTER;
	}
}
