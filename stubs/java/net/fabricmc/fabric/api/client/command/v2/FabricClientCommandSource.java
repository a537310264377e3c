// Stand-in for Fabric API's client command source (not the real Fabric API).
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_310;
import net.minecraft.class_746;

public interface FabricClientCommandSource {
	class_746 getPlayer();

	class_310 getClient();
}
