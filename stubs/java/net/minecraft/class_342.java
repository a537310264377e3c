// Stand-in for the game's text field (not the real game): keeps its text, tells its listener when it changes.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
	private String text = "";
	private boolean editable = true;
	private Consumer<String> changedListener;

	public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
		super(x, y, width, height, message);
	}

	/**
	 * Takes any text whole, unlike the game, which cuts text to its maximum length.
	 */
	public void method_1852(String text) {
		this.text = text;
		if (changedListener != null) changedListener.accept(text);
	}

	public String method_1882() {
		return text;
	}

	public void method_1888(boolean editable) {
		this.editable = editable;
	}

	public boolean isEditable() {
		return editable;
	}

	public void method_1863(Consumer<String> changedListener) {
		this.changedListener = changedListener;
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		if (!field_22764) return;
		context.method_25303(class_310.method_1551().field_1772, text, method_46426() + 4, method_46427() + (method_25364() - 8) / 2, 0xE0E0E0);
	}
}
