// Stand-in for the game's vertex rendering helpers (not the real game): drawing a box records it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_9974 {
	/** A box as drawn: camera-relative corners and its colour. */
	public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, float red, float green, float blue, float alpha) {}

	/** Boxes drawn since the host last cleared the list. */
	public static final List<Box> DRAWN = new ArrayList<>();

	public static void method_62292(class_4587 matrices, class_4588 buffer, double minX, double minY, double minZ, double maxX, double maxY, double maxZ, float red, float green, float blue, float alpha) {
		// Ignores matrices and buffer, unlike the game, which writes vertices.
		DRAWN.add(new Box(minX, minY, minZ, maxX, maxY, maxZ, red, green, blue, alpha));
	}
}
