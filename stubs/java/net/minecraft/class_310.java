// Stand-in for the game client (not the real game): the player, an 854x480 window, the text renderer,
// the open screen, toasts, resources, the integrated server and a queue of tasks run on the next tick.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
	private static class_310 instance;

	public class_746 field_1724;
	public class_437 field_1755;
	public final class_327 field_1772 = new class_327();
	public final class_315 field_1690 = new class_315();
	private final class_1041 window = new class_1041(854, 480);
	private final class_374 toastManager = new class_374();
	private final class_3300 resourceManager = new class_3300();
	private final GameProfile profile;
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private class_1132 server;

	public class_310(GameProfile profile) {
		this.profile = profile;
		instance = this;
	}

	public static class_310 method_1551() {
		return instance;
	}

	public void setServer(class_1132 server) {
		this.server = server;
	}

	public class_1132 method_1576() {
		return server;
	}

	public boolean method_1542() {
		return server != null;
	}

	public class_374 method_1566() {
		return toastManager;
	}

	public class_3300 method_1478() {
		return resourceManager;
	}

	public class_1041 method_22683() {
		return window;
	}

	public GameProfile method_53462() {
		return profile;
	}

	/** Opens a screen (null closes it); the screen is initialised at the window's size. */
	public void method_1507(class_437 screen) {
		// Null only closes here; the game opens its title screen instead when no world is loaded.
		field_1755 = screen;
		if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
		System.out.println("[screen] " + (screen == null ? "closed" : "opened " + screen.getTitle().getString()));
	}

	public void execute(Runnable task) {
		tasks.add(task);
	}

	/** Runs the tasks queued with execute. */
	public void runTasks() {
		Runnable r;
		while ((r = tasks.poll()) != null) r.run();
	}
}
