// Stand-in for Fabric Loader's mod container (not the real loader).
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {
	ModOrigin getOrigin();
}
