// Stand-in for the game's slider (not the real game): keeps a value from 0 to 1; a click sets it from the mouse x.
package net.minecraft;

public abstract class class_357 extends class_339 {
	public double field_22753;

	public class_357(int x, int y, int width, int height, class_2561 message, double value) {
		super(x, y, width, height, message);
		this.field_22753 = value;
	}

	protected abstract void method_25346();

	protected abstract void method_25344();

	@Override
	public void method_25348(double mouseX, double mouseY) {
		setValue((mouseX - (method_46426() + 4)) / (method_25368() - 8));
	}

	/** Clamps to 0..1, applies a changed value and refreshes the label. */
	public void setValue(double value) {
		double old = field_22753;
		field_22753 = Math.max(0.0, Math.min(1.0, value));
		if (old != field_22753) method_25344();
		method_25346();
	}

	public double getValue() {
		return field_22753;
	}
}
