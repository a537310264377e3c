// Stand-in for the game's checkbox (not the real game): keeps its checked state; a click toggles it and tells the callback.
package net.minecraft;

public class class_4286 extends class_339 {
	private boolean checked;
	private final class_8930 callback;

	class_4286(int x, int y, int width, class_2561 message, boolean checked, class_8930 callback) {
		super(x, y, width, 17, message);
		this.checked = checked;
		this.callback = callback;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		if (callback != null) callback.onValueChange(this, checked);
	}

	@Override
	public void method_25348(double mouseX, double mouseY) {
		setChecked(!checked);
	}

	/**
	 * Draws only the label, at x+21 and y+4; unlike the game, no box texture shows the checked
	 * state.
	 */
	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		if (!field_22764) return;
		context.method_27535(class_310.method_1551().field_1772, getMessage(), method_46426() + 21, method_46427() + 4, 0xE0E0E0);
	}

	public static class_8931 method_54787(class_2561 message, class_327 textRenderer) {
		return new class_8931(message, textRenderer);
	}

	public interface class_8930 {
		void onValueChange(class_4286 checkbox, boolean checked);
	}

	public static class class_8931 {
		private final class_2561 message;
		private final class_327 textRenderer;
		private int x, y;
		private boolean checked;
		private class_8930 callback;
		private class_7919 tooltip;

		class_8931(class_2561 message, class_327 textRenderer) {
			this.message = message;
			this.textRenderer = textRenderer;
		}

		public class_8931 method_54789(int x, int y) {
			this.x = x;
			this.y = y;
			return this;
		}

		public class_8931 method_54794(boolean checked) {
			this.checked = checked;
			return this;
		}

		public class_8931 method_54791(class_8930 callback) {
			this.callback = callback;
			return this;
		}

		public class_8931 method_54793(class_7919 tooltip) {
			this.tooltip = tooltip;
			return this;
		}

		public class_4286 method_54788() {
			class_4286 box = new class_4286(x, y, 17 + 4 + textRenderer.method_1727(message.getString()), message, checked, callback);
			box.method_47400(tooltip);
			return box;
		}
	}
}
