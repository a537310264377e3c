// Stand-in for Fabric API's client tick events (not the real Fabric API).
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientTickEvents {
	public static final Event<EndTick> END_CLIENT_TICK = new Event<>(ls -> client -> {
		for (EndTick l : List.copyOf(ls)) l.onEndTick(client);
	});

	public interface EndTick {
		void onEndTick(class_310 client);
	}
}
