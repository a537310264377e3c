// Stand-in for the game's chat text (not the real game): builds the string a player would read.
package net.minecraft;

public interface class_2561 {
	/** Plain text of this part and its appended parts. */
	String getString();

	/** Plain text. */
	static class_2561 method_30163(String text) {
		return new class_5250(text);
	}

	/** Literal text that can be styled and appended to. */
	static class_5250 method_43470(String text) {
		return new class_5250(text);
	}

	/** Text translated by the language files; an unknown key reads as the key itself. */
	static class_5250 method_43471(String key) {
		return new class_5250(class_2477.method_10517().method_48307(key));
	}

	static class_5250 method_43473() {
		return new class_5250("");
	}
}
