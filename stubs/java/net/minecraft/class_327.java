// Stand-in for the game's text renderer (not the real game): every character is 6 wide, a line is 9 high.
package net.minecraft;

public class class_327 {
	public final int field_2000 = 9;

	public int method_1727(String text) {
		return text == null ? 0 : text.length() * 6;
	}

	public int method_27525(class_2561 text) {
		return method_1727(text.getString());
	}
}
