// Stand-in for the game's mutable text (not the real game): a literal with a style and appended parts.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Keeps a literal string, a style that each formatting call replaces, and appended texts;
 * getString joins the literal and each appended text's string.
 */
public class class_5250 implements class_2561 {
	private final String text;
	private final List<class_2561> siblings = new ArrayList<>();
	private class_2583 style = class_2583.field_24360;

	class_5250(String text) {
		this.text = text;
	}

	public class_5250 method_10852(class_2561 text) {
		siblings.add(text);
		return this;
	}

	public class_5250 method_27693(String text) {
		return method_10852(class_2561.method_43470(text));
	}

	public class_5250 method_27692(class_124 formatting) {
		style = style.method_10977(formatting);
		return this;
	}

	public class_5250 method_27695(class_124... formattings) {
		for (class_124 f : formattings) method_27692(f);
		return this;
	}

	public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
		style = styleUpdater.apply(style);
		return this;
	}

	public class_2583 getStyle() {
		return style;
	}

	public List<class_2561> getSiblings() {
		return siblings;
	}

	@Override
	public String getString() {
		StringBuilder sb = new StringBuilder(text);
		for (class_2561 s : siblings) sb.append(s.getString());
		return sb.toString();
	}

	@Override
	public String toString() {
		return getString();
	}
}
