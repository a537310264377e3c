// Stand-in for the game's block position (not the real game).
package net.minecraft;

public class class_2338 {
	protected int x, y, z;

	public class_2338(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int method_10263() { return x; }
	public int method_10264() { return y; }
	public int method_10260() { return z; }

	/** Subtracts the other position. */
	public class_2338 method_10059(class_2338 o) {
		return new class_2338(x - o.method_10263(), y - o.method_10264(), z - o.method_10260());
	}

	/** The position of the block holding the given point (floored). */
	public static class_2338 method_49638(class_243 v) {
		return new class_2338((int) Math.floor(v.field_1352), (int) Math.floor(v.field_1351), (int) Math.floor(v.field_1350));
	}

	/** The centre of the block's bottom face. */
	public class_243 method_61082() {
		return new class_243(x + 0.5, y, z + 0.5);
	}

	/**
	 * Always a new copy here; the game's immutable position returns itself.
	 */
	public class_2338 method_10062() {
		return new class_2338(x, y, z);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2338 p && p.x == x && p.y == y && p.z == z;
	}

	@Override
	public int hashCode() {
		return (y + z * 31) * 31 + x;
	}

	@Override
	public String toString() {
		return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
	}

	/** Mutable position. */
	public static class class_2339 extends class_2338 {
		public class_2339() {
			super(0, 0, 0);
		}

		public class_2339 method_10103(int x, int y, int z) {
			this.x = x;
			this.y = y;
			this.z = z;
			return this;
		}
	}
}
