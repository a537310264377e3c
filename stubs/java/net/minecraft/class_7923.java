// Stand-in for the game's registries (not the real game): only the block registry.
package net.minecraft;

public class class_7923 {
	public static final class_7922<class_2248> field_41175 = new class_7922<>(class_2960.method_60655("minecraft", "air"));

	static {
		class_2246.bootstrap();
	}
}
