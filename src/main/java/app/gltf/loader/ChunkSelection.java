/*
 * Pairs an integer index with BitSets keyed by class_1923; the map is stored as given, not copied.
 */
package app.gltf.loader;

import java.util.BitSet;
import java.util.Map;

import net.minecraft.class_1923;

class ChunkSelection {
    int index;
    Map<class_1923, BitSet> chunkBits;
    
    ChunkSelection(int index, Map<class_1923, BitSet> chunkBits) {
        this.index = index;
        this.chunkBits = chunkBits;
    }
}
