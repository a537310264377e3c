// Stand-in for the game's key binding (not the real game): counts presses until the mod reads them.
package net.minecraft;

public class class_304 {
	private final String translationKey;
	private final class_3675.class_307 type;
	private final int code;
	private final String category;
	private int timesPressed;

	public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
		this.translationKey = translationKey;
		this.type = type;
		this.code = code;
		this.category = category;
	}

	public String getTranslationKey() {
		return translationKey;
	}

	public void press() {
		timesPressed++;
	}

	/** True once for each press, until the presses are used up. */
	public boolean method_1436() {
		if (timesPressed == 0) return false;
		timesPressed--;
		return true;
	}

	/** The bound key's name. */
	public class_2561 method_16007() {
		String name;
		if (code == 257) name = "Enter";
		else if (code == 32) name = "Space";
		else if (code > 32 && code < 97) name = String.valueOf((char) code);
		else name = "Key " + code;
		return class_2561.method_30163(name);
	}
}
