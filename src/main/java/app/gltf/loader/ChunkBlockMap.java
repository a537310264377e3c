package app.gltf.loader;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.class_1923;

/**
 * Thread-safe container mapping each chunk to its list of BlockEntries.
 */
public class ChunkBlockMap {
    /**
     * The lists held as values are not made thread-safe by this map, so concurrent writers to one
     * list need their own coordination.
     */
    public final ConcurrentMap<class_1923, List<BlockEntry>> blocks = new ConcurrentHashMap<>();
}
