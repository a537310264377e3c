// Stand-in for Fabric API's world render events (not the real Fabric API).
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
	public static final Event<AfterEntities> AFTER_ENTITIES = new Event<>(ls -> context -> {
		for (AfterEntities l : List.copyOf(ls)) l.afterEntities(context);
	});

	public interface AfterEntities {
		void afterEntities(WorldRenderContext context);
	}
}
