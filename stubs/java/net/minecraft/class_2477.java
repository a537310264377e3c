// Stand-in for the game's language (not the real game): the en_us.json language files of the game and of each
// mod on the classpath (assets/<namespace>/lang/en_us.json, the namespace being the mod's id), loaded once.
package net.minecraft;

import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_2477 {
	private static class_2477 instance;
	private final Map<String, String> translations = new HashMap<>();

	public static synchronized class_2477 method_10517() {
		if (instance == null) instance = new class_2477();
		return instance;
	}

	private class_2477() {
		ClassLoader loader = class_2477.class.getClassLoader();
		List<String> namespaces = new ArrayList<>(List.of("minecraft"));
		try {
			for (URL mod : Collections.list(loader.getResources("fabric.mod.json")))
				try (InputStream in = mod.openStream()) {
					namespaces.add(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("id").getAsString());
				}
			for (String ns : namespaces)
				for (URL lang : Collections.list(loader.getResources("assets/" + ns + "/lang/en_us.json")))
					try (InputStream in = lang.openStream()) {
						JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
								.entrySet().forEach(e -> translations.put(e.getKey(), e.getValue().getAsString()));
					}
		} catch (Exception e) {
			throw new IllegalStateException("language files", e);
		}
	}

	/** The translation of the key, or the key itself when no language file holds it. */
	public String method_48307(String key) {
		return translations.getOrDefault(key, key);
	}
}
