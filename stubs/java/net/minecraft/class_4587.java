// Stand-in for the game's matrix stack (not the real game): keeps the 2D translation and scale of each level.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

public class class_4587 {
	private final Deque<float[]> stack = new ArrayDeque<>();

	public class_4587() {
		stack.push(new float[]{0, 0, 1, 1});
	}

	public void method_22903() {
		stack.push(stack.peek().clone());
	}

	public void method_22909() {
		stack.pop();
	}

	/**
	 * Ignores z, unlike the game's stack, which also moves in depth.
	 */
	public void method_46416(float x, float y, float z) {
		float[] m = stack.peek();
		m[0] += x * m[2];
		m[1] += y * m[3];
	}

	public void method_22905(float x, float y, float z) {
		float[] m = stack.peek();
		m[2] *= x;
		m[3] *= y;
	}

	/** Screen x of a point given in the current coordinates. */
	public int toScreenX(double x) {
		float[] m = stack.peek();
		return (int) Math.round(m[0] + x * m[2]);
	}

	public int toScreenY(double y) {
		float[] m = stack.peek();
		return (int) Math.round(m[1] + y * m[3]);
	}
}
