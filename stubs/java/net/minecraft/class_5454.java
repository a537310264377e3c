// Stand-in for the game's teleport target (not the real game).
package net.minecraft;

public record class_5454(class_3218 world, class_243 pos, class_243 velocity, float yaw, float pitch, class_5454.class_9823 transition) {
	/** Nothing to do after the move. */
	public static final class_9823 field_52245 = entity -> {};

	/** Runs after an entity is moved. */
	public interface class_9823 {
		void onTransition(class_1297 entity);
	}
}
