// Stand-in for the game's block box (not the real game).
package net.minecraft;

public class class_3341 {
	private final int minX, minY, minZ, maxX, maxY, maxZ;

	public class_3341(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		this.minX = Math.min(minX, maxX);
		this.minY = Math.min(minY, maxY);
		this.minZ = Math.min(minZ, maxZ);
		this.maxX = Math.max(minX, maxX);
		this.maxY = Math.max(minY, maxY);
		this.maxZ = Math.max(minZ, maxZ);
	}

	public int method_35415() { return minX; }
	public int method_35416() { return minY; }
	public int method_35417() { return minZ; }
	public int method_35418() { return maxX; }
	public int method_35419() { return maxY; }
	public int method_35420() { return maxZ; }

	/** Whether the position lies inside the box (bounds included). */
	public boolean method_14662(class_2338 p) {
		return p.method_10263() >= minX && p.method_10263() <= maxX
				&& p.method_10264() >= minY && p.method_10264() <= maxY
				&& p.method_10260() >= minZ && p.method_10260() <= maxZ;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_3341 b && b.minX == minX && b.minY == minY && b.minZ == minZ
				&& b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
	}

	@Override
	public String toString() {
		return "BlockBox{minX=" + minX + ", minY=" + minY + ", minZ=" + minZ + ", maxX=" + maxX + ", maxY=" + maxY + ", maxZ=" + maxZ + "}";
	}
}
