// Stand-in for the game's text style (not the real game): formatting, bold/italic and click/hover events.
package net.minecraft;

import java.util.EnumSet;

public final class class_2583 {
	public static final class_2583 field_24360 = new class_2583(EnumSet.noneOf(class_124.class), false, false, null, null);

	private final EnumSet<class_124> formatting;
	private final boolean bold, italic;
	private final class_2558 clickEvent;
	private final class_2568 hoverEvent;

	private class_2583(EnumSet<class_124> formatting, boolean bold, boolean italic, class_2558 clickEvent, class_2568 hoverEvent) {
		this.formatting = formatting;
		this.bold = bold;
		this.italic = italic;
		this.clickEvent = clickEvent;
		this.hoverEvent = hoverEvent;
	}

	public class_2583 method_10977(class_124 f) {
		EnumSet<class_124> set = EnumSet.copyOf(formatting);
		set.add(f);
		return new class_2583(set, bold, italic, clickEvent, hoverEvent);
	}

	/**
	 * A null argument gives false in this stub, while the game's style keeps null as unset so the
	 * text inherits the value from its parent.
	 */
	public class_2583 method_10982(Boolean bold) {
		return new class_2583(formatting, Boolean.TRUE.equals(bold), italic, clickEvent, hoverEvent);
	}

	public class_2583 method_10978(Boolean italic) {
		return new class_2583(formatting, bold, Boolean.TRUE.equals(italic), clickEvent, hoverEvent);
	}

	public class_2583 method_10958(class_2558 click) {
		return new class_2583(formatting, bold, italic, click, hoverEvent);
	}

	public class_2583 method_10949(class_2568 hover) {
		return new class_2583(formatting, bold, italic, clickEvent, hover);
	}

	public class_2558 getClickEvent() {
		return clickEvent;
	}
}
