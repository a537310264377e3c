// Stand-in for the game's server chunk manager (not the real game).
package net.minecraft;

public class class_3215 {
	private final class_3227 lighting = new class_3227();

	public class_3227 method_17293() {
		return lighting;
	}
}
