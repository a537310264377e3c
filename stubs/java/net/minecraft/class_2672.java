// Stand-in for the game's chunk data packet (not the real game): holds what it was built from, not encoded.
package net.minecraft;

import java.util.BitSet;

public class class_2672 implements class_2596 {
	public final class_2818 chunk;

	public class_2672(class_2818 chunk, class_3227 light, BitSet skyBits, BitSet blockBits) {
		// The light and bit sets are ignored here.
		this.chunk = chunk;
	}
}
