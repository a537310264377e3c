/*
 * Exposes one shared concurrent map from class_1923 keys to ChunkEntry lists; the map's own
 * guarantees don't extend to those lists.
 */
package app.gltf.loader;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.class_1923;

public class ChunkEntryCache {
    public final ConcurrentMap<class_1923, List<ChunkEntry>> cache = new ConcurrentHashMap<>();
}
