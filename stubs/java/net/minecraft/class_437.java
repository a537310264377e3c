// Stand-in for the game's screen (not the real game): keeps its children, draws the drawable ones, hands clicks, scrolls and keys to them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364, class_4068 {
	protected final class_2561 field_22785;
	public int field_22789;
	public int field_22790;
	protected class_310 field_22787;
	protected class_327 field_22793;
	private final List<class_364> children = new ArrayList<>();
	private final List<class_4068> drawables = new ArrayList<>();

	protected class_437(class_2561 title) {
		this.field_22785 = title;
	}

	public class_2561 getTitle() {
		return field_22785;
	}

	/** Sets the client and size, clears the children and runs init. */
	public void method_25423(class_310 client, int width, int height) {
		this.field_22787 = client;
		this.field_22793 = client.field_1772;
		this.field_22789 = width;
		this.field_22790 = height;
		children.clear();
		drawables.clear();
		method_25426();
	}

	protected void method_25426() {
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		method_25420(context, mouseX, mouseY, delta);
		for (class_4068 d : new ArrayList<>(drawables)) d.method_25394(context, mouseX, mouseY, delta);
	}

	public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
	}

	public void method_25393() {
	}

	public void method_25419() {
		field_22787.method_1507(null);
	}

	protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
		drawables.add(child);
		children.add(child);
		return child;
	}

	protected <T extends class_364 & class_6379> T method_25429(T child) {
		children.add(child);
		return child;
	}

	public List<? extends class_364> method_25396() {
		return children;
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		for (class_364 child : new ArrayList<>(children))
			if (child.method_25402(mouseX, mouseY, button)) return true;
		return false;
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		for (class_364 child : new ArrayList<>(children))
			if (child.method_25405(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) return true;
		return false;
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		// Escape always closes here, unlike the game, which first asks whether the screen closes
		// on escape and also moves focus on Tab and arrow keys.
		if (keyCode == 256) { // escape
			method_25419();
			return true;
		}
		// Every child is offered the key in order, unlike the game, which passes it only to the
		// focused child.
		for (class_364 child : new ArrayList<>(children))
			if (child.method_25404(keyCode, scanCode, modifiers)) return true;
		return false;
	}
}
