// Stand-in for the Modrinth versions API (not the real service): a small HTTP server on 127.0.0.1 that answers
// the one call the mod makes, POST /v2/version_file/<hash>/update?algorithm=sha1 with {"loaders", "game_versions"},
// from a versions file it is given (a JSON array of versions as the API returns them: id, project_id,
// version_number, date_published, loaders, game_versions, files[{hashes{sha1}, primary, filename}]). It finds the
// version holding a file with that hash, then the newest version (date_published) of the same project for one of
// the asked loaders and game versions, and answers it; 404 when the hash or such a version is unknown.
// Start: java -cp <classes:deps> com.modrinth.api.VersionsServer <versions.json> [port, default 8123]
package com.modrinth.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class VersionsServer {
	/** Requests answered so far. */
	public static final AtomicInteger REQUESTS = new AtomicInteger();
	private static final Pattern UPDATE = Pattern.compile("/v2/version_file/([^/]+)/update");

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8123);
		System.out.println("[versions-api] serving " + args[0] + "; start the game with -Dblockprintr.versionsApi=http://127.0.0.1:"
				+ server.getAddress().getPort() + "/v2");
	}

	/** Serves the versions file (read again on each request) on 127.0.0.1 at the port (0: any free one). */
	public static HttpServer start(Path versions, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// Every path under /v2/ other than POST .../update answers the 404 body, unlike the
		// Modrinth API, which also serves projects and versions there.
		server.createContext("/v2/", exchange -> {
			REQUESTS.incrementAndGet();
			JsonObject answer = null;
			Matcher m = UPDATE.matcher(exchange.getRequestURI().getPath());
			if (exchange.getRequestMethod().equals("POST") && m.matches()) {
				String query = Optional.ofNullable(exchange.getRequestURI().getQuery()).orElse("");
				String algorithm = query.startsWith("algorithm=") ? query.substring(10) : "sha1";
				JsonObject asked = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
				answer = newest(JsonParser.parseString(Files.readString(versions)).getAsJsonArray(), m.group(1), algorithm,
						asked.getAsJsonArray("loaders"), asked.getAsJsonArray("game_versions"));
			}
			System.out.println("[versions-api] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> "
					+ (answer == null ? "404" : "200 " + answer.get("version_number").getAsString()));
			reply(exchange, answer);
		});
		server.start();
		return server;
	}

	private static JsonObject newest(JsonArray versions, String hash, String algorithm, JsonArray loaders, JsonArray gameVersions) {
		JsonObject current = objects(versions).filter(v -> objects(v.getAsJsonArray("files"))
				.anyMatch(f -> f.getAsJsonObject("hashes").has(algorithm) && f.getAsJsonObject("hashes").get(algorithm).getAsString().equalsIgnoreCase(hash)))
				.findFirst().orElse(null);
		if (current == null) return null;
		return objects(versions)
				.filter(v -> v.get("project_id").equals(current.get("project_id")))
				.filter(v -> loaders == null || stream(loaders).anyMatch(v.getAsJsonArray("loaders")::contains))
				.filter(v -> gameVersions == null || stream(gameVersions).anyMatch(v.getAsJsonArray("game_versions")::contains))
				.max(Comparator.comparing(v -> Instant.parse(v.get("date_published").getAsString())))
				.orElse(null);
	}

	private static Stream<JsonElement> stream(JsonArray array) {
		return StreamSupport.stream(array.spliterator(), false);
	}

	private static Stream<JsonObject> objects(JsonArray array) {
		return stream(array).map(JsonElement::getAsJsonObject);
	}

	private static void reply(HttpExchange exchange, JsonObject answer) throws IOException {
		byte[] body = (answer == null ? "{\"error\":\"not_found\",\"description\":\"the requested resource was not found\"}" : answer.toString())
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
