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

	static class_5250 method_43473() {
		return new class_5250("");
	}
}
