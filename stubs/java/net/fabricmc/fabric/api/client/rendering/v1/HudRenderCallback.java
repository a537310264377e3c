// Stand-in for Fabric API's HUD render event (not the real Fabric API).
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public interface HudRenderCallback {
	Event<HudRenderCallback> EVENT = new Event<>(ls -> (context, tickCounter) -> {
		for (HudRenderCallback l : List.copyOf(ls)) l.onHudRender(context, tickCounter);
	});

	void onHudRender(class_332 drawContext, class_9779 tickCounter);
}
