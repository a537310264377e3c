// Stand-in for the game's client player (not the real game): in single player it stands where its
// server player stands; chat messages sent to it are printed to standard output.
package net.minecraft;

public class class_746 extends class_1297 {
	private final class_3222 serverPlayer;

	public class_746(class_3222 serverPlayer) {
		super(serverPlayer.method_37908());
		this.serverPlayer = serverPlayer;
	}

	@Override
	public class_3218 method_37908() {
		return serverPlayer.method_37908();
	}

	@Override
	public class_243 method_19538() {
		return serverPlayer.method_19538();
	}

	@Override
	public double method_23317() { return serverPlayer.method_23317(); }
	@Override
	public double method_23318() { return serverPlayer.method_23318(); }
	@Override
	public double method_23321() { return serverPlayer.method_23321(); }

	/** Shows a message in chat (or above the hotbar when overlay is true). */
	public void method_7353(class_2561 message, boolean overlay) {
		StringBuilder sb = new StringBuilder(overlay ? "[overlay] " : "[chat] ").append(message.getString());
		appendClicks(message, sb);
		System.out.println(sb);
	}

	/** Lists what clicking the message would do, so it can be typed instead. */
	private static void appendClicks(class_2561 text, StringBuilder sb) {
		if (!(text instanceof class_5250 m)) return;
		class_2558 click = m.getStyle().getClickEvent();
		if (click != null) sb.append("  {click ").append(click.getAction().name).append(": ").append(click.getValue()).append('}');
		for (class_2561 s : m.getSiblings()) appendClicks(s, sb);
	}

	public void method_56078(class_3414 sound) {
	}
}
