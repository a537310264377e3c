package shop.dream.blockprintr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.fabricmc.loader.impl.Launcher;

/**
 * Starts the mod in the stand-in host as the launcher does (once per test JVM: surefire forks one per
 * test class), in a fresh run folder, and runs console lines, returning what they printed.
 */
public final class Console {
	/**
	 * Absolute, so it names the same folder whatever the current directory is later.
	 */
	public static final Path RUN = Path.of(System.getProperty("buildDirectory", "target"), "test-run").toAbsolutePath();
	private static boolean started;

	private Console() {
	}

	/**
	 * Synchronized, so two callers never swap System.out at the same time or start the launcher
	 * twice.
	 */
	public static synchronized String run(String... lines) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			if (!started) {
				// The run folder is wiped only before the first start. Later calls in the same JVM
				// see the files that earlier tests left.
				clean(RUN);
				Launcher.start(RUN);
				started = true;
			}
			for (String line : lines)
				Launcher.handle(line);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Restored in finally, so a failing line does not leave System.out captured.
			System.setOut(old);
		}
		String out = buf.toString(StandardCharsets.UTF_8);
		// Echoed to the real output afterwards, so it still shows in the test log.
		old.print(out);
		return out;
	}

	/** The mod's folder under the run folder's config (input/, output/, places.json ...). */
	public static Path modDir() {
		return RUN.resolve("config").resolve("blockprintr");
	}

	private static void clean(Path dir) throws IOException {
		if (!Files.exists(dir))
			return;
		try (Stream<Path> all = Files.walk(dir)) {
			// Reverse order puts every path before its parent folder, so each folder is empty when
			// it is deleted.
			all.sorted(Comparator.reverseOrder()).forEach(p -> {
				try {
					Files.delete(p);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
		}
	}
}
