/*
 * Tests the mod's update check against a local versions server that is started once for the class
 * and found through the blockprintr.versionsApi system property. Each case rewrites the versions
 * file, which the server reads again on every request, then runs a check and looks in the captured
 * output for both the server's log line and the checker's message.
 */
package shop.dream.blockprintr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.gltf.loader.UpdateChecker;
import com.modrinth.api.VersionsServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The update check against the stand-in versions server on 127.0.0.1 (the join first: main's checkers also listen to it). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateCheckTest {
	static final Path DIR = Console.RUN.resolveSibling("update-check"), VERSIONS = DIR.resolve("versions.json");
	/**
	 * Forty hex digits, the length of a SHA-1 hex string, so it matches the server's hash format
	 * while differing from the jar's own hash.
	 */
	static final String NEWER = "1".repeat(40);
	static HttpServer server;

	@BeforeAll
	static void serve() throws Exception {
		Files.createDirectories(DIR);
		// Port 0 lets the system pick a free port; the property has to be set before any check
		// runs, so checks reach this server.
		server = VersionsServer.start(VERSIONS, 0);
		System.setProperty("blockprintr.versionsApi", "http://127.0.0.1:" + server.getAddress().getPort() + "/v2");
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	@Order(1)
	void joinPostsUpdateAvailable() throws Exception {
		versions(version("1.1.0", NEWER, "fabric", "1.21.4", "2024-08-01"));
		String out = Console.run();
		assertTrue(out.contains("[versions-api] POST /v2/version_file/") && out.contains("Update is available! [Click here]"), out);
	}

	@Test
	@Order(2)
	void answersNewerSameAndUnknownHash() throws Exception {
		// The hash is computed the way the server matches it (SHA-1 as hex), and the jar is
		// registered under the mod's id so the checker hashes this file.
		Path jar = Files.write(DIR.resolve("blockprintr.jar"), "a jar".getBytes());
		String own = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(jar)));
		FabricLoader.getInstance().addMod("blockprintr", List.of(jar));

		// The own hash finds the current version; the forge entry is the latest by date but is
		// dropped by the loader filter, so the server answers the fabric one published later than
		// the current version.
		versions(version("1.0.0", own, "fabric", "1.21.4", "2024-05-01"), version("1.1.0", NEWER, "fabric", "1.21.4", "2024-08-01"),
				version("1.2.0", "2".repeat(40), "forge", "1.21.4", "2024-09-01"));
		String out = main();
		assertTrue(out.contains("-> 200 1.1.0") && out.contains("Update required!"), out);

		// The later version is for another game version, so the current version is the only match
		// and comes back as the answer.
		versions(version("1.0.0", own, "fabric", "1.21.4", "2024-05-01"), version("1.1.0", NEWER, "fabric", "1.20.1", "2024-08-01"));
		out = main();
		assertTrue(out.contains("-> 200 1.0.0") && out.contains("You are up to date."), out);

		// The jar's hash is in no entry, so the server answers 404, and the checker still reports
		// that an update is required.
		versions(version("1.1.0", NEWER, "fabric", "1.21.4", "2024-08-01"));
		out = main();
		assertTrue(out.contains("-> 404") && out.contains("Update required!"), out);

		int asked = VersionsServer.REQUESTS.get();
		UpdateChecker off = new UpdateChecker();
		off.setEnabled(false);
		off.checkUpdate();
		// The check may run on the common pool, so the test waits for it before comparing the
		// request count.
		ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
		assertEquals(asked, VersionsServer.REQUESTS.get());
	}

	static String version(String number, String sha1, String loader, String game, String date) {
		return "{\"id\":\"v" + number + "\",\"project_id\":\"FR2inWJY\",\"version_number\":\"" + number + "\",\"date_published\":\"" + date
				+ "T12:00:00Z\",\"loaders\":[\"" + loader + "\"],\"game_versions\":[\"" + game + "\"],\"files\":[{\"hashes\":{\"sha1\":\""
				+ sha1 + "\"},\"primary\":true,\"filename\":\"blockprintr-" + number + ".jar\"}]}";
	}

	static void versions(String... versions) throws Exception {
		Files.writeString(VERSIONS, "[" + String.join(",", versions) + "]");
	}

	static String main() throws Exception {
		// The server prints its log lines to System.out as well, so the lines printed while main
		// runs are caught here too; the finally block puts the old stream back even when main
		// throws.
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			UpdateChecker.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}
}
