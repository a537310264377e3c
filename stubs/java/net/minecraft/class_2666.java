// Stand-in for the game's forget-chunk packet (not the real game).
package net.minecraft;

public class class_2666 implements class_2596 {
	public final class_1923 pos;

	public class_2666(class_1923 pos) {
		this.pos = pos;
	}
}
