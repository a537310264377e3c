package shop.dream.blockprintr;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The HUD job: a scan dropped into the input folder is converted and listed under "Printr Files" with its
 * tooltip; a broken one is listed under "Conversion Errors" and opens its details; a .printr the convert
 * handler does not know is left out.
 */
class ConvertHudTest {

	@Test
	void droppedFilesShowInHud() throws Exception {
		Console.run("key shop.dream.blockprintr.options", "click Continue");
		Path input = Files.createDirectories(Console.modDir().resolve("input"));
		ConvertTest.write(input, "cloudxyz.xyz");
		// Declares 4 points but has only one line, so it fails with "Not enough lines in .pts".
		Files.writeString(input.resolve("broken.pts"), "4\n0 0 0\n");
		String out = "";
		// Polls up to 100 rounds of 100 ms, ticking 20 each time, until both entries are listed.
		for (int i = 0; i < 100 && !(out.contains(": cloudxyz") && out.contains("broken.pts Failed")); i++) {
			Thread.sleep(100);
			out = Console.run("tick 20", "screen");
		}
		assertTrue(out.contains("Printr Files") && out.contains("text @5,64: cloudxyz"), out);
		assertTrue(out.contains("Conversion Errors") && out.contains("broken.pts Failed to convert PTS file: broken.pts"), out);

		Path output = Console.modDir().resolve("output");
		// A copy of a converted file that the handler has no record of, so it must not be listed.
		Files.copy(output.resolve("cloudxyz.printr"), output.resolve("stray.printr"));
		// Point (10, 66) hits the first file entry, whose text is drawn at (5, 64).
		out = Console.run("tick 20", "click 10 66", "screen");
		assertFalse(out.contains(": stray"), out);
		// Max Dim 4 is the longest side of the 2 x 4 x 3 point cloud.
		assertTrue(out.contains("File Type: XYZ") && out.contains("Scan Type: Point Cloud") && out.contains("Recommended Scale: 100")
				&& out.contains("Max Dim: 4"), out);

		out = Console.run("click 20 252", "screen");
		assertTrue(out.contains("(app.gltf.loader.ConversionErrorScreen)") && out.contains("Exception: Not enough lines in .pts"), out);
		out = Console.run("click Back", "screen");
		assertTrue(out.contains("(shop.dream.blockprintr.screen.HudScreen)"), out);
		// the wheel over the error panel scrolls the error list, in the HUD and in its twins; the twin's errors open
		out = Console.run("scroll 20 300 -1", "tick 1", "screen");
		assertTrue(out.contains("text @5,240: broken.pts"), out);
		PrintrMod.MC.method_1507(new app.gltf.loader.MainScreen(PrintrMod.getOptionsHandler().getOptions()));
		out = Console.run("tick 1", "scroll 20 300 -1", "tick 1", "screen");
		assertTrue(out.contains("(app.gltf.loader.MainScreen)") && out.contains("text @5,240: broken.pts"), out);
		out = Console.run("click 20 245", "screen");
		assertTrue(out.contains("(app.gltf.loader.ConversionErrorScreen)"), out);
		shop.dream.blockprintr.options.HudScreen twin = new shop.dream.blockprintr.options.HudScreen(PrintrMod.getOptionsHandler().getOptions());
		PrintrMod.MC.method_1507(twin);
		twin.reloadFiles(); // nothing calls its initWidgets
		out = Console.run("tick 1", "click 20 252", "screen");
		assertTrue(out.contains("(app.gltf.loader.ConversionErrorScreen)"), out);

		// a name with dots of its own shows its file's details too
		Files.copy(input.resolve("cloudxyz.xyz"), input.resolve("cloud.v2.xyz"));
		PrintrMod.MC.method_1507(null);
		Console.run("key shop.dream.blockprintr.options");
		for (int i = 0; i < 100 && !out.contains(": cloud.v2"); i++) {
			Thread.sleep(100);
			out = Console.run("tick 20", "screen");
		}
		out = Console.run("click 10 66", "screen");
		assertTrue(out.contains("tooltip @22,54: cloud.v2") && out.contains("File Type: XYZ"), out);
	}
}
