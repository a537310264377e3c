// Stand-in for Fabric Loader's mod origin (not the real loader): the paths the mod was loaded from.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
	List<Path> getPaths();
}
