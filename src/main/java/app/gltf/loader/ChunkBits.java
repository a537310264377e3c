/*
 * Pairs a count with a map from class_1923 keys to BitSet values, both package-visible and
 * mutable.
 */
package app.gltf.loader;

import java.util.BitSet;
import java.util.Map;

import net.minecraft.class_1923;

class ChunkBits {
    int count;
    Map<class_1923, BitSet> chunkBits;

    ChunkBits(int count, Map<class_1923, BitSet> chunkBits) {
        this.count = count;
        this.chunkBits = chunkBits;
    }
}
