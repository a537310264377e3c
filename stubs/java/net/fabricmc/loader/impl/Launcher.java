// Stand-in launcher (not the real game or loader): builds the stand-in game, loads the mod named in
// fabric.mod.json, then runs the lines typed on standard input. The run folder is run/ in the working folder.
package net.fabricmc.loader.impl;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.*;

/**
 * Runs the game headless from console lines, unlike the game's own loop: time passes only on a
 * tick line or after a key press. Each tick runs the client's queued tasks, the end-of-tick
 * listeners, the screen's tick, the server's queued tasks and then one frame. Start-up reads the
 * mod's metadata, builds one server world with one player, calls each main entrypoint and fires
 * command registration. It then waits up to ten seconds for the common pool to settle before
 * firing the join event. A frame prints its world boxes only when they differ from the last
 * printed list, and labels match visible widgets, including those in list rows.
 */
public class Launcher {
	private static class_310 client;
	private static class_1132 server;
	private static final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
	private static class_332 lastScreenFrame, lastHudFrame;
	private static List<class_9974.Box> lastBoxes = List.of();
	private static int mouseX = -1, mouseY = -1;

	public static void main(String[] args) throws Exception {
		start(Path.of("run").toAbsolutePath());

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.strip();
			if (line.isEmpty()) continue;
			if (line.equals("quit")) break;
			try {
				handle(line);
			} catch (Throwable t) {
				t.printStackTrace(System.out);
			}
		}
		// The game closes after the mods' pending work on the common pool (options being saved).
		java.util.concurrent.ForkJoinPool.commonPool().awaitQuiescence(10, java.util.concurrent.TimeUnit.SECONDS);
		System.exit(0);
	}

	/** Builds the game in the run folder and starts the mod; a second call does nothing (tests share one game). */
	public static synchronized void start(Path run) throws Exception {
		if (server != null) return;
		Files.createDirectories(run.resolve("config"));

		// The mod's metadata.
		URL modJson = Launcher.class.getClassLoader().getResource("fabric.mod.json");
		if (modJson == null) throw new IllegalStateException("fabric.mod.json is not on the classpath");
		JsonObject meta;
		try (var in = modJson.openStream()) {
			meta = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
		String id = meta.get("id").getAsString();
		String version = meta.get("version").getAsString();
		FabricLoader.getInstance().setConfigDir(run.resolve("config"));
		FabricLoader.getInstance().addMod(id, List.of(Path.of("target", id + "-" + version + ".jar").toAbsolutePath()));

		// The game: an integrated server with one flat world and the client whose player stands in it.
		server = new class_1132(run, "New World");
		class_3222 serverPlayer = server.addPlayer("Player", 0.5, 0.5);
		client = new class_310(new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player"));
		client.setServer(server);
		client.field_1724 = new class_746(serverPlayer);

		for (var e : meta.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
			ModInitializer init = (ModInitializer) Class.forName(e.getAsString()).getDeclaredConstructor().newInstance();
			init.onInitialize();
		}
		ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157());
		// A player joins the world some time after the game has started: the mods' start-up work on the
		// common pool (saving options, the update check) is done by then.
		java.util.concurrent.ForkJoinPool.commonPool().awaitQuiescence(10, java.util.concurrent.TimeUnit.SECONDS);
		ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_634(), new PacketSender() {}, client);
		System.out.println("[launcher] ready");
	}

	/** Runs one console line, as typed after the start. */
	public static void handle(String line) throws Exception {
		String[] w = line.split(" +");
		if (line.startsWith("/")) {
			try {
				dispatcher.execute(line.substring(1), source());
			} catch (CommandSyntaxException e) {
				System.out.println("[command] " + e.getMessage());
			}
		} else if (w[0].equals("key") && w.length == 2) {
			class_304 key = KeyBindingHelper.getBindings().stream().filter(k -> k.getTranslationKey().equals(w[1])).findFirst().orElse(null);
			if (key == null) {
				System.out.println("[key] no binding " + w[1] + "; known: " + KeyBindingHelper.getBindings().stream().map(class_304::getTranslationKey).toList());
				return;
			}
			if (client.field_1755 != null) {
				// As in the game, an open screen takes the keys; bindings only count with no screen.
				System.out.println("[key] ignored: a screen is open");
				return;
			}
			key.press();
			tick();
		} else if (w[0].equals("tick")) {
			int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
			for (int i = 0; i < n; i++) tick();
		} else if (w[0].equals("screen")) {
			printScreen();
		} else if (w[0].equals("click") && w.length >= 3 && w[1].matches("-?\\d+") && w[2].matches("-?\\d+")) {
			if (noScreen()) return;
			mouseX = Integer.parseInt(w[1]);
			mouseY = Integer.parseInt(w[2]);
			boolean handled = client.field_1755.method_25402(mouseX, mouseY, w.length > 3 ? Integer.parseInt(w[3]) : 0);
			System.out.println("[click] " + (handled ? "handled" : "nothing there"));
		} else if (w[0].equals("scroll") && w.length == 4) {
			if (noScreen()) return;
			mouseX = Integer.parseInt(w[1]);
			mouseY = Integer.parseInt(w[2]);
			// As a wheel turn in the game: a positive amount scrolls up.
			boolean handled = client.field_1755.method_25401(mouseX, mouseY, 0, Double.parseDouble(w[3]));
			System.out.println("[scroll] " + (handled ? "handled" : "nothing there"));
		} else if (w[0].equals("click") && w.length >= 2) {
			class_339 widget = find(line.substring(6).strip());
			if (widget != null) widget.method_25348(widget.method_46426() + widget.method_25368() / 2.0, widget.method_46427() + widget.method_25364() / 2.0);
		} else if (w[0].equals("set") && w.length >= 3) {
			String value = w[w.length - 1];
			class_339 widget = find(line.substring(4, line.length() - value.length()).strip());
			if (widget instanceof class_342 field) {
				if (field.isEditable()) field.method_1852(value); else System.out.println("[set] the field is not editable");
			} else if (widget instanceof class_357 slider) {
				slider.setValue(Double.parseDouble(value));
			} else if (widget instanceof class_4286 box) {
				if (box.isChecked() != Boolean.parseBoolean(value)) box.setChecked(Boolean.parseBoolean(value));
			} else if (widget != null) {
				System.out.println("[set] " + kind(widget) + " has no value to set");
			}
		} else if (w[0].equals("blocks") && w.length == 7) {
			int[] c = new int[6];
			for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(w[i + 1]);
			var counts = client.field_1724.method_37908().countBlocks(c[0], c[1], c[2], c[3], c[4], c[5]);
			counts.forEach((block, count) -> System.out.println(block + " " + count));
		} else {
			System.out.println("[launcher] commands: /<command> ..., key <binding>, tick [n], screen, click <label>, click <x> <y> [button], scroll <x> <y> <amount>, set <label> <value>, blocks x1 y1 z1 x2 y2 z2, quit");
		}
	}

	private static FabricClientCommandSource source() {
		return new FabricClientCommandSource() {
			public class_746 getPlayer() { return client.field_1724; }
			public class_310 getClient() { return client; }
		};
	}

	/** One client tick: queued client tasks, end-of-tick events, the screen's tick, the server's tasks, then a frame. */
	private static void tick() {
		client.runTasks();
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
		if (client.field_1755 != null) client.field_1755.method_25393();
		server.tick();
		render();
	}

	/** One frame: world render events (camera at the player), the HUD, then the open screen. */
	private static void render() {
		class_9974.DRAWN.clear();
		class_243 cam = client.field_1724.method_19538();
		WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(new WorldRenderContext() {
			final class_4587 matrices = new class_4587();
			public class_4587 matrixStack() { return matrices; }
			public class_4597 consumers() { return layer -> new class_4588() {}; }
			public class_4184 camera() { return new class_4184(cam); }
		});
		if (!class_9974.DRAWN.equals(lastBoxes)) {
			for (class_9974.Box b : class_9974.DRAWN)
				System.out.printf("[render] box from %.1f %.1f %.1f to %.1f %.1f %.1f%n", b.minX() + cam.field_1352, b.minY() + cam.field_1351, b.minZ() + cam.field_1350, b.maxX() + cam.field_1352, b.maxY() + cam.field_1351, b.maxZ() + cam.field_1350);
			if (class_9974.DRAWN.isEmpty()) System.out.println("[render] no box");
			lastBoxes = List.copyOf(class_9974.DRAWN);
		}
		lastHudFrame = new class_332();
		HudRenderCallback.EVENT.invoker().onHudRender(lastHudFrame, new class_9779());
		if (client.field_1755 != null) {
			lastScreenFrame = new class_332();
			client.field_1755.method_25394(lastScreenFrame, mouseX, mouseY, 0f);
		}
	}

	private static boolean noScreen() {
		if (client.field_1755 != null) return false;
		System.out.println("[launcher] no screen is open");
		return true;
	}

	private static void printScreen() {
		render();
		class_437 screen = client.field_1755;
		if (screen == null) {
			System.out.println("no screen open; HUD text:");
			for (class_332.DrawnText t : lastHudFrame.getDrawnTexts()) System.out.println("  " + t.kind() + " @" + t.x() + "," + t.y() + ": " + t.text());
			return;
		}
		System.out.println("screen: " + screen.getTitle().getString() + " (" + screen.getClass().getName() + ")");
		System.out.println("widgets:");
		for (class_339 w : widgets()) {
			String value = value(w);
			System.out.println("  " + kind(w) + " \"" + w.getMessage().getString() + "\"" + (value == null ? "" : " = " + value)
					+ " @" + w.method_46426() + "," + w.method_46427() + " " + w.method_25368() + "x" + w.method_25364() + (w.field_22764 ? "" : " (hidden)"));
		}
		System.out.println("text:");
		for (class_332.DrawnText t : lastScreenFrame.getDrawnTexts()) System.out.println("  " + t.kind() + " @" + t.x() + "," + t.y() + ": " + t.text());
	}

	/** The open screen's widgets, including the ones in the rows of its lists. */
	private static List<class_339> widgets() {
		List<class_339> out = new ArrayList<>();
		if (client.field_1755 != null) collect(client.field_1755.method_25396(), out);
		return out;
	}

	private static void collect(List<? extends class_364> children, List<class_339> out) {
		for (class_364 c : children) {
			if (c instanceof class_339 w && !(c instanceof class_4265)) out.add(w);
			if (c instanceof class_4265<?> list)
				for (class_4265.class_4266<?> entry : list.children()) collect(entry.method_25396(), out);
		}
	}

	/** The visible widget with that label (or, failing that, whose label starts with it). */
	private static class_339 find(String label) {
		if (noScreen()) return null;
		List<class_339> all = widgets().stream().filter(w -> w.field_22764).toList();
		for (class_339 w : all) if (w.getMessage().getString().equalsIgnoreCase(label)) return w;
		for (class_339 w : all) if (w.getMessage().getString().toLowerCase().startsWith(label.toLowerCase())) return w;
		System.out.println("[launcher] no widget labelled \"" + label + "\"");
		return null;
	}

	private static String kind(class_339 w) {
		if (w instanceof class_4185) return "button";
		if (w instanceof class_357) return "slider";
		if (w instanceof class_4286) return "checkbox";
		if (w instanceof class_342) return "textfield";
		return w.getClass().getSimpleName();
	}

	private static String value(class_339 w) {
		if (w instanceof class_357 s) return String.format("%.3f", s.getValue());
		if (w instanceof class_4286 c) return String.valueOf(c.isChecked());
		if (w instanceof class_342 t) return "\"" + t.method_1882() + "\"" + (t.isEditable() ? "" : " (not editable)");
		return null;
	}
}
