// Stand-in for the game's list of entry rows (not the real game): keeps its entries, draws the visible rows, hands clicks to the entry under the mouse, scrolls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_4265<E extends class_4265.class_4266<E>> extends class_339 {
	protected final class_310 field_22740;
	protected boolean field_22744 = true;
	private final int itemHeight;
	private final List<E> entries = new ArrayList<>();
	private E focused;
	private double scroll;

	public class_4265(class_310 client, int width, int height, int y, int itemHeight) {
		super(0, y, width, height, class_2561.method_43473());
		this.field_22740 = client;
		this.itemHeight = itemHeight;
	}

	protected int method_25321(E entry) {
		entries.add(entry);
		return entries.size() - 1;
	}

	public int method_25322() {
		return 220;
	}

	public E method_25336() {
		return focused;
	}

	public List<E> children() {
		return entries;
	}

	private int rowTop(int index) {
		return method_46427() + 4 + index * itemHeight - (int) scroll;
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		if (!field_22764) return;
		int rowWidth = method_25322();
		int left = method_46426() + method_25368() / 2 - rowWidth / 2;
		context.method_44379(method_46426(), method_46427(), method_46426() + method_25368(), method_46427() + method_25364());
		for (int i = 0; i < entries.size(); i++) {
			int top = rowTop(i);
			if (top + itemHeight < method_46427() || top > method_46427() + method_25364()) continue;
			boolean hovered = method_25405(mouseX, mouseY) && mouseY >= top && mouseY < top + itemHeight;
			entries.get(i).method_25343(context, i, top, left, rowWidth, itemHeight - 4, mouseX, mouseY, hovered, delta);
		}
		context.method_44380();
	}

	/**
	 * Offers the click to every entry in turn, unlike the game, which hands it only to the row
	 * under the mouse; the first entry that accepts becomes focused.
	 */
	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		if (!method_25405(mouseX, mouseY)) return false;
		for (E entry : entries) {
			if (entry.method_25402(mouseX, mouseY, button)) {
				focused = entry;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		int max = Math.max(0, entries.size() * itemHeight + 4 - method_25364());
		scroll = Math.max(0, Math.min(max, scroll - verticalAmount * itemHeight / 2.0));
		return true;
	}

	/** One row of the list; it draws itself and hands clicks to its children. */
	public abstract static class class_4266<E extends class_4266<E>> implements class_364 {
		public abstract void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float tickDelta);

		public abstract List<? extends class_364> method_25396();

		public abstract List<? extends class_6379> method_37025();

		/**
		 * Unlike the game, the entry keeps no focused child.
		 */
		@Override
		public boolean method_25402(double mouseX, double mouseY, int button) {
			for (class_364 child : new ArrayList<>(method_25396()))
				if (child.method_25402(mouseX, mouseY, button)) return true;
			return false;
		}
	}
}
