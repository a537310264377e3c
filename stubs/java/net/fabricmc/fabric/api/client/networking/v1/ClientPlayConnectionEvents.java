// Stand-in for Fabric API's client connection events (not the real Fabric API).
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayConnectionEvents {
	public static final Event<Join> JOIN = new Event<>(ls -> (handler, sender, client) -> {
		for (Join l : List.copyOf(ls)) l.onPlayReady(handler, sender, client);
	});

	public interface Join {
		void onPlayReady(class_634 handler, PacketSender sender, class_310 client);
	}
}
