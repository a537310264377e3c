package shop.dream.blockprintr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.gltf.loader.FluidTickMixin;
import app.gltf.loader.MainScreen;
import app.gltf.loader.PauseState;
import app.gltf.loader.PrintHandler;
import app.gltf.loader.PrintSettings;
import app.gltf.loader.PrintrScreen;
import app.gltf.loader.ScheduledTickMixin;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_332;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_7172;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import shop.dream.blockprintr.saves.SavedPlace;

/**
 * Placed prints from the HUD's "In-Game Structures" column and the commands. The model (its name has a dot
 * before the extension, so its file name and its pretty name lead to different files) is an L of 19 points:
 * a bar 8 long in X on two layers, and a post along Z on the bottom layer, so its box is longer in X than in Z
 * and its bottom layer holds more than its top one. Each test prints its own placement at its own X.
 */
class PlacedPrintsTest {
	/**
	 * The print converted from bar.v2.ply below carries this name; the HUD shows it as bar.v2.
	 */
	static final String PRINTR = "bar.v2.printr";

	@BeforeAll
	static void convert() throws Exception {
		// Gets past the first-press welcome, so later key presses in these tests open the HUD
		// itself.
		Console.run("key shop.dream.blockprintr.options", "click Continue");
		StringBuilder ply = new StringBuilder("ply\nformat ascii 1.0\nelement vertex 19\nproperty float x\nproperty float y\nproperty float z\n"
				+ "property uchar red\nproperty uchar green\nproperty uchar blue\nend_header\n");
		for (int i = 0; i < 19; i++)
			ply.append(i < 16 ? i / 2 + " 0 " + i % 2 : "0 " + (i - 15) + " 0").append(" 200 30 30\n");
		Files.writeString(Console.modDir().resolve("input").resolve("bar.v2.ply"), ply);
		// Polls for up to 200 ticks 50 ms apart, about 10 s, until the conversion shows up.
		for (int i = 0; i < 200 && PrintrMod.getConvertHandler().getPrint(PRINTR) == null; i++) {
			Console.run("tick");
			Thread.sleep(50);
		}
		assertNotNull(PrintrMod.getConvertHandler().getPrint(PRINTR));
		Console.run("click Done");
	}

	/** Newest first, and the name's tooltip tells the dimensions, world and position; places.json is read at start. */
	@Test
	void listsNewestFirstAndSurvivesRestart() throws Exception {
		place(0);
		// Placed second, so it takes the top row that icon() reads.
		SavedPlace newest = place(200);
		String out = hud();
		int[] name = icon(out, "bar.v2");
		class_332 ctx = new class_332();
		// Draws the open screen with the mouse on the name, at the offset click() uses, so its
		// tooltip lands in ctx.
		PrintrMod.MC.field_1755.method_25394(ctx, name[0] + 2, name[1] + 3, 0);
		String tip = ctx.getDrawnTexts().stream().filter(t -> t.kind().equals("tooltip")).map(class_332.DrawnText::text).toList().toString();
		assertEquals("[bar.v2, Dimensions: " + newest.getDimensions() + ", World: overworld, Position: 200,-60,0, Click to teleport!]", tip);

		// Lets common-pool tasks finish first, so the fresh handler below does not miss a
		// places.json write still running there.
		ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.SECONDS);
		// A new handler reads places.json as at start, not the live list.
		List<SavedPlace> read = new PrintHandler().getPlacesForCurrentServer();
		assertTrue(read.stream().anyMatch(p -> p.getId().equals(newest.getId()) && p.getBox().equals(newest.getBox())), read.toString());
		Console.run("click Done");
	}

	/** ✖ brings back what stood in the box from the snapshot, and the placement leaves the list and places.json. */
	@Test
	void removeRestoresTheSnapshot() throws Exception {
		// The placement's own origin, so printing replaces this stone.
		class_2338 stood = new class_2338(400, -60, 0);
		world().method_8652(stood, class_2246.STONE.method_9564(), 3);
		SavedPlace place = place(400);
		assertFalse(block(stood) == class_2246.STONE);
		String out = Console.run(click(icon(hud(), "✖")), "tick");
		assertTrue(out.contains("[toast] BlockPrintr: Removed bar.v2.printr!"), out);
		assertEquals(class_2246.STONE, block(stood));
		assertEquals(0, wool(place.getBox()));
		assertNull(PrintrMod.getPrintHandler().findPlace(place.getId()));
		ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.SECONDS);
		assertFalse(Files.readString(Console.modDir().resolve("places.json")).contains(place.getId().toString()));
	}

	/** ↺ and ↻ turn the print by +90° and −90° (a print longer in X comes back longer in Z), ⬇ turns it upside down. */
	@Test
	void rotateAndFlipPlaceItAgainTurned() throws Exception {
		SavedPlace place = place(600);
		class_3341 before = place.getBox();
		waitPlaced(click(icon(hud(), "↺")));
		SavedPlace turned = PrintrMod.getPrintHandler().findPlace(place.getId());
		assertEquals(90, turned.getPrintSettings().getRotation());
		// The X extent before equals the Z extent after the turn.
		assertEquals(before.method_35418() - before.method_35415(), turned.getBox().method_35420() - turned.getBox().method_35417());
		assertEquals(19, wool(turned.getBox()));
		// The old footprint below the turned box's minX, up to y -40, holds no wool, so the old
		// build was erased.
		assertEquals(0, wool(new class_3341(before.method_35415(), -60, before.method_35417(), turned.getBox().method_35415() - 1, -40, before.method_35420())));

		waitPlaced(click(icon(hud(), "↻")));
		assertEquals(0, PrintrMod.getPrintHandler().findPlace(place.getId()).getPrintSettings().getRotation());
		assertEquals(before, PrintrMod.getPrintHandler().findPlace(place.getId()).getBox());
		// The bottom layer holds 11 points (bar 8 plus post 3), the top 8.
		int bottom = bottom(before);
		assertTrue(bottom > 19 - bottom);

		waitPlaced(click(icon(hud(), "⬇")));
		// After the flip, the old top layer's 8 points lie at the bottom.
		assertEquals(19 - bottom, bottom(before));
		assertEquals(19, wool(before));
	}

	/** ✎ opens the placement screen with X/Y/Z read-only; Place prints the placement again at the new size, keeping its turn. */
	@Test
	void editPlacesItAgainWithNewSettings() throws Exception {
		SavedPlace place = place(800);
		waitPlaced(click(icon(hud(), "↺")));
		// The ✎ of the newest row opens the settings of that placement.
		String out = Console.run(click(icon(hud(), "✎")), "screen");
		assertTrue(out.contains("textfield \"X\" = \"800\" (not editable)") && out.contains("textfield \"Z\" = \"0\" (not editable)"), out);
		Console.run("set Size: 100 " + 10 / 970.0);
		waitPlaced("click Place");
		SavedPlace edited = PrintrMod.getPrintHandler().findPlace(place.getId());
		class_3341 box = edited.getBox();
		assertEquals(90, edited.getPrintSettings().getRotation());
		// The turn is kept, so the new size shows along Z.
		assertEquals(40, box.method_35420() - box.method_35417());
		assertEquals(19, wool(box));
	}

	/** ✎ with a setting other than size changed (Swap Y & Z): the old build is erased first, only the new one's blocks stand. */
	@Test
	void editWithOtherSettingsErasesTheOldBuild() throws Exception {
		SavedPlace place = place(2000);
		Console.run(click(icon(hud(), "✎")), "set Swap Y & Z true");
		waitPlaced("click Place");
		assertTrue(PrintrMod.getPrintHandler().findPlace(place.getId()).getPrintSettings().isSwapYandZ());
		// The box holds the print in any orientation; exactly 19 means no block of the old build
		// is left.
		assertEquals(19, wool(new class_3341(1900, -60, -100, 2100, 100, 100)));
	}

	/** The HUD's twin MainScreen places from its file row and edits from its structure row (erasing the old build) by the file's name, not the shown one. */
	@Test
	void twinScreenPlacesAndEditsByFileName() throws Exception {
		class_2338 stood = new class_2338(2200, -60, 0);
		world().method_8652(stood, class_2246.STONE.method_9564(), 3);
		PrintrMod.MC.method_1507(new MainScreen(new class_7172<?>[0]));
		// minX 0 finds the files column's ✎, the file row.
		Console.run(click(first(Console.run("tick", "screen"), "✎", 0)), "set X 2200", "set Z 0", "set Size: 100 " + 10 / 970.0);
		// The id ends at the closing brace that follows it in the chat line.
		Matcher id = Pattern.compile("/undoprint (\\S+)\\}").matcher(waitPlaced("click Place"));
		assertTrue(id.find());
		PrintrMod.MC.method_1507(new MainScreen(new class_7172<?>[0]));
		// minX 300 skips the file row's ✎ and hits the structure row.
		Console.run(click(first(Console.run("tick", "screen"), "✎", 300)), "set Swap Y & Z true");
		waitPlaced("click Place");
		SavedPlace edited = PrintrMod.getPrintHandler().findPlace(UUID.fromString(id.group(1)));
		assertTrue(edited.getPrintSettings().isSwapYandZ());
		assertEquals(19, wool(new class_3341(2100, -60, -100, 2300, 100, 100)));
		// The edited print took a new snapshot: removing it brings back what stood there.
		PrintrMod.getPrintHandler().removePlace(edited);
		// The restore needs a tick to run.
		Console.run("tick");
		assertEquals(class_2246.STONE, block(stood));

		// The other twin, PrintrScreen, places from its file row by the file's name too.
		PrintrMod.MC.method_1507(new PrintrScreen(new class_7172<?>[0]));
		Console.run(click(first(Console.run("tick", "screen"), "✎", 0)), "set X 2400", "set Z 0", "set Size: 100 " + 10 / 970.0);
		waitPlaced("click Place");
	}

	/** In the twin PrintrScreen's structure column, a click below the visible band reaches no hidden row; a shown row's ✖ still removes. */
	@Test
	void twinScreenHiddenRowsTakeNoClick() throws Exception {
		List<SavedPlace> added = new ArrayList<>();
		for (int i = 0; i < 12; i++) {
			// One-block boxes 10 apart in X, enough rows to run past the visible band.
			added.add(new SavedPlace(PRINTR, world(), new class_2338(3000 + 10 * i, -60, 0), new class_3341(3000 + 10 * i, -60, 0, 3000 + 10 * i, -60, 0), UUID.randomUUID(), PrintSettings.forPlaceAir(true)));
			PrintrMod.getPrintHandler().addPlace(null, added.get(i));
		}
		PrintrMod.MC.method_1507(new PrintrScreen(new class_7172<?>[0]));
		// The band ends at y 240; the tenth row's ✖ lies hidden at y 259.
		String out = Console.run("tick", "click 800 262", "tick");
		assertFalse(out.contains("Removing"), out);
		assertTrue(added.stream().allMatch(p -> PrintrMod.getPrintHandler().findPlace(p.getId()) != null));
		assertTrue(Console.run("click 800 73").contains("Removing bar.v2.printr"));
		// removeAll skips any entry the click already took out.
		PrintrMod.getPrintHandler().getPlacesForCurrentServer().removeAll(added);
	}

	/** Clicking the name moves the player to the placement. */
	@Test
	void nameTeleports() throws Exception {
		place(1000);
		Console.run(click(icon(hud(), "bar.v2")), "tick");
		// The player lands at the block's centre in X, 1000 + 0.5.
		assertEquals(1000.5, PrintrMod.MC.field_1724.method_23317());
		assertEquals(-60, PrintrMod.MC.field_1724.method_23318());
	}

	/** /undoprint with the id of the "Click to remove" line undoes that placement; an unknown id answers nothing. */
	@Test
	void undoprintRemovesThePlacement() throws Exception {
		SavedPlace place = place(1200);
		String out = Console.run("/undoprint " + place.getId(), "tick");
		assertTrue(out.contains("Removed print bar.v2.printr"), out);
		assertEquals(0, wool(place.getBox()));
		assertNull(PrintrMod.getPrintHandler().findPlace(place.getId()));
		assertFalse(Console.run("/undoprint 00000000-0000-0000-0000-000000000000").contains("[chat]"));
	}

	/** /stopprint cancels the running print, and with none running says so. */
	@Test
	void stopprintCancelsTheRunningPrint() throws Exception {
		int count = PrintrMod.getPrintHandler().getPlacesForCurrentServer().size();
		openPlacement(1400);
		// /stopprint runs before the print can finish.
		String out = Console.run("click Place", "/stopprint", "tick 40");
		assertTrue(out.contains("Stopped print"), out);
		// Gives a cancelled print time to report or save anything late.
		Thread.sleep(500);
		out = Console.run("tick 20", "/stopprint");
		assertFalse(out.contains(" placed!"), out);
		assertTrue(out.contains("No print to stop"), out);
		assertEquals(count, PrintrMod.getPrintHandler().getPlacesForCurrentServer().size());
	}

	/** While a placement is restored, falling blocks and fluids do not tick; afterwards they tick again (the twin PauseState too). */
	@Test
	void ticksPauseAroundARestore() throws Exception {
		SavedPlace place = place(1600);
		assertFalse(cancelsTicks());
		// a resume still waiting from an earlier test's removal would end this pause early
		Thread.sleep(1600);
		PrintrMod.getPrintHandler().removePlace(place);
		PauseState.pause();
		Console.run("tick");
		// During the restore both mixins cancel and PauseState reads disabled.
		assertTrue(cancelsTicks());
		assertFalse(PauseState.isEnabled());
		// Outlasts the delayed resume, after which ticks run again.
		Thread.sleep(2000);
		assertFalse(cancelsTicks());
		assertTrue(PauseState.isEnabled());
	}

	/** Whether both mixins' handlers cancel the tick they are called for. */
	static boolean cancelsTicks() throws Exception {
		boolean cancelled = true;
		// Anonymous subclasses, so getSuperclass() below is the mixin class itself.
		for (Object mixin : new Object[] {new ScheduledTickMixin() {}, new FluidTickMixin() {}}) {
			// The order of declared methods is unspecified, so this holds only while the handler
			// is the mixin's sole declared method.
			Method handler = mixin.getClass().getSuperclass().getDeclaredMethods()[0];
			handler.setAccessible(true);
			// Cancellable, so a cancel in the handler is recorded rather than thrown.
			CallbackInfo info = new CallbackInfo(handler.getName(), true);
			// The handler must take four arguments before the CallbackInfo and must not
			// dereference them on the cancelling path.
			handler.invoke(mixin, null, null, null, null, info);
			cancelled &= info.isCancelled();
		}
		return cancelled;
	}

	static void openPlacement(int x) {
		// minX 0 picks the first ✎ drawn, the file row's; Y is left as the screen fills it, which
		// the tests expect to be -60.
		String out = Console.run(click(icon(hud(), "✎", 0)), "set X " + x, "set Z 0");
		assertTrue(out.contains("opened Placement Settings"), out);
	}

	/** Prints the model at x, -60, 0 from the placement screen; returns its saved placement. */
	static SavedPlace place(int x) throws Exception {
		openPlacement(x);
		String out = waitPlaced("click Place");
		// The chat line's /undoprint id is the only way this learns which placement is new.
		Matcher id = Pattern.compile("/undoprint (\\S+)\\}").matcher(out);
		assertTrue(id.find(), out);
		SavedPlace place = PrintrMod.getPrintHandler().findPlace(java.util.UUID.fromString(id.group(1)));
		assertEquals(19, wool(place.getBox()));
		return place;
	}

	static String waitPlaced(String line) throws InterruptedException {
		StringBuilder out = new StringBuilder(Console.run(line));
		// Up to 400 ticks 50 ms apart, about 20 s.
		for (int i = 0; i < 400 && !out.toString().contains(" placed!"); i++) {
			Thread.sleep(50);
			out.append(Console.run("tick"));
		}
		assertTrue(out.toString().contains(" placed!"), out.toString());
		return out.toString();
	}

	static String hud() {
		return Console.run("key shop.dream.blockprintr.options", "screen");
	}

	/** The x of the first text drawn in the structures column (x from 569; with minX 0, the files column), and the y of its top row. */
	static int[] icon(String screen, String text, int... minX) {
		// The y comes from the first bar.v2 row, so every icon is taken from the newest
		// placement's row.
		return new int[] {first(screen, text, minX)[0], first(screen, "bar.v2", minX)[1]};
	}

	static int[] first(String screen, String text, int... minX) {
		// The text goes into the regex as it is, so its dot matches any character; the trailing
		// newline keeps bar.v2 from matching bar.v2.printr.
		Matcher m = Pattern.compile("text @(\\d+),(\\d+): " + text + "\n").matcher(screen);
		while (m.find())
			if (Integer.parseInt(m.group(1)) >= (minX.length > 0 ? minX[0] : 569))
				return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
		throw new AssertionError(text + " not drawn: " + screen);
	}

	static String click(int[] at) {
		// 2 right and 3 down from the text's drawn corner, inside its glyph.
		return "click " + (at[0] + 2) + " " + (at[1] + 3);
	}

	static class_3218 world() {
		// The server world of the player's dimension, where placed blocks are counted.
		return PrintrMod.MC.method_1576().method_3847(PrintrMod.MC.field_1724.method_37908().method_27983());
	}

	static class_2248 block(class_2338 pos) {
		return world().method_8320(pos).method_26204();
	}

	static int wool(class_3341 b) {
		// Corners are inclusive; only red wool is counted.
		return world().countBlocks(b.method_35415(), b.method_35416(), b.method_35417(), b.method_35418(), b.method_35419(), b.method_35420()).getOrDefault("minecraft:red_wool", 0);
	}

	/** The wool in the box's bottom layer. */
	static int bottom(class_3341 b) {
		// The box with its top cut down to its minimum Y.
		return wool(new class_3341(b.method_35415(), b.method_35416(), b.method_35417(), b.method_35418(), b.method_35416(), b.method_35420()));
	}
}
