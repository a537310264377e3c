/*
 * Checks that the first options-key press greets and opens the welcome screen, that after Continue
 * and Done the same key opens the HUD, and that both first-use flags are saved as false.
 */
package shop.dream.blockprintr;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.gltf.loader.PathResolver;

import java.nio.file.Files;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The first join greets, the first options-key press welcomes, later presses open the HUD; both are saved. */
class WelcomeTest {

	@Test
	void firstPressWelcomesLaterPressesOpenHud() throws Exception {
		String out = Console.run("key shop.dream.blockprintr.options");
		assertTrue(out.contains("Thanks for installing!") && out.contains("Press Enter to view HUD"), out);
		assertTrue(out.contains("opened Welcome to BlockPrintr!"), out);

		out = Console.run("click Continue", "click Done", "key shop.dream.blockprintr.options", "screen");
		assertTrue(out.contains("(shop.dream.blockprintr.screen.HudScreen)"), out);
		// Waits for the common pool to go quiet, so that a save running there is on disk before
		// the config file is read.
		ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
		String saved = Files.readString(PathResolver.getConfigFile());
		assertTrue(saved.contains("\"isFirstJoin\":false") && saved.contains("\"isFirstOpen\":false"), saved);
	}
}
