// Stand-in for the game's clickable widget (not the real game): position, size, label, tooltip, visibility; a left click inside runs onClick.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_6379 {
	private int x, y;
	private final int width, height;
	private class_2561 message;
	private class_7919 tooltip;
	public boolean field_22764 = true;

	public class_339(int x, int y, int width, int height, class_2561 message) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.message = message;
	}

	public void method_48229(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int method_46426() { return x; }
	public int method_46427() { return y; }
	public int method_25368() { return width; }
	public int method_25364() { return height; }

	public void method_25355(class_2561 message) {
		this.message = message;
	}

	public class_2561 getMessage() {
		return message;
	}

	public void method_47400(class_7919 tooltip) {
		this.tooltip = tooltip;
	}

	public class_7919 getTooltip() {
		return tooltip;
	}

	/**
	 * Draws only the centred label, unlike the game, which also draws the widget's background and
	 * its tooltip.
	 */
	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		if (!field_22764) return;
		class_327 tr = class_310.method_1551().field_1772;
		context.method_27534(tr, message, x + width / 2, y + (height - 8) / 2, 0xFFFFFF);
	}

	@Override
	public boolean method_25405(double mouseX, double mouseY) {
		return field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
	}

	/**
	 * Plays no click sound, unlike the game, which plays one before onClick.
	 */
	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		if (button != 0 || !method_25405(mouseX, mouseY)) return false;
		method_25348(mouseX, mouseY);
		return true;
	}

	/** What a left click on the widget does. */
	public void method_25348(double mouseX, double mouseY) {
	}
}
