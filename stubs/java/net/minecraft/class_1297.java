// Stand-in for the game's entity (not the real game): a world and a position.
package net.minecraft;

public class class_1297 {
	protected class_3218 world;
	protected double x, y, z;

	public class_1297(class_3218 world) {
		this.world = world;
	}

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public class_3218 method_37908() {
		return world;
	}

	public class_243 method_19538() {
		return new class_243(x, y, z);
	}

	public double method_23317() { return x; }
	public double method_23318() { return y; }
	public double method_23321() { return z; }

	/** Moves the entity to the target's world and position. */
	public class_1297 method_61275(class_5454 target) {
		this.world = target.world();
		setPos(target.pos().field_1352, target.pos().field_1351, target.pos().field_1350);
		target.transition().onTransition(this);
		return this;
	}
}
