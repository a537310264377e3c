package shop.dream.blockprintr;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The mod's start: what onInitialize registers is live once the launcher has loaded it. */
class StartTest {

	@Test
	void startRegistersCommandsAndOptionsKey() {
		// An answer from /stopprint shows the command was registered; no print runs at start.
		String out = Console.run("/stopprint");
		assertTrue(out.contains("No print to stop"), out);

		out = Console.run("key shop.dream.blockprintr.options", "screen");
		assertTrue(out.contains("opened Welcome to BlockPrintr!"), out);

		// Continue leaves the welcome for the HUD and its three buttons.
		out = Console.run("click Continue", "screen");
		assertTrue(out.contains("(shop.dream.blockprintr.screen.HudScreen)"), out);
		assertTrue(out.contains("\"Open Folder\"") && out.contains("\"Options\"") && out.contains("\"Done\""), out);
	}
}
