// Stand-in for the game's chat screen (not the real game).
package net.minecraft;

public class class_408 extends class_437 {
	public class_408(String text) {
		// The text is ignored here, while the game opens chat with it already typed.
		super(class_2561.method_30163("Chat"));
	}
}
