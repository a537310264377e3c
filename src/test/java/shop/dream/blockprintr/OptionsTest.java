package shop.dream.blockprintr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.gltf.loader.ModOptions;
import app.gltf.loader.PathResolver;
import app.gltf.loader.PrintSizeLimits;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** A toggle on the options screen takes effect at once, is saved at once and is loaded at the next start. */
class OptionsTest {

	@Test
	void toggleIsUsedSavedAndLoaded() throws Exception {
		Console.run("key shop.dream.blockprintr.options", "click Continue", "click Options");
		// Before the toggle the large limit is 1000; turning it on must raise it to 5000 at once,
		// without leaving the screen.
		assertEquals(1000, PrintSizeLimits.getLargeLimit());
		String out = Console.run("click Allow Unsafe Size Limits", "screen");
		assertTrue(out.contains("\"Allow Unsafe Size Limits: ON\""), out);
		assertEquals(5000, PrintSizeLimits.getLargeLimit());

		// the save runs off the thread (on two cores in a thread of its own, not in the common pool)
		for (int i = 0; i < 100 && !Files.readString(PathResolver.getConfigFile()).contains("\"allowUnsafeSizeLimits\":true"); i++)
			Thread.sleep(50);
		// The loop above waits at most 100 × 50 ms = 5 s for the write to land.
		assertTrue(Files.readString(PathResolver.getConfigFile()).contains("\"allowUnsafeSizeLimits\":true"));
		assertTrue(Console.run("click Done", "screen").contains("no screen open"));
		// A fresh ModOptions stands for the next start and must read the saved true.
		assertTrue(new ModOptions().isAllowUnsafeSizeLimits());
	}
}
