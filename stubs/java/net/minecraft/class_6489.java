// Stand-in for the game's version info (not the real game).
package net.minecraft;

public class class_6489 {
	private final int protocol;

	class_6489(int protocol) {
		this.protocol = protocol;
	}

	/** Network protocol number. */
	public int method_48020() {
		return protocol;
	}
}
