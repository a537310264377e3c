// Stand-in for Fabric Loader (not the real loader): the config folder and the loaded mods, set up by the host's launcher.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();
	private final Map<String, ModContainer> mods = new HashMap<>();
	private Path configDir;

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	public Path getConfigDir() {
		// Null until setConfigDir; Fabric always gives a folder.
		return configDir;
	}

	public Optional<ModContainer> getModContainer(String id) {
		return Optional.ofNullable(mods.get(id));
	}

	/** Host side: the config folder. */
	public void setConfigDir(Path configDir) {
		this.configDir = configDir;
	}

	/** Host side: a mod loaded from the given paths. */
	public void addMod(String id, List<Path> originPaths) {
		mods.put(id, () -> () -> originPaths);
	}
}
