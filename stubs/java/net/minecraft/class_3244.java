// Stand-in for the game's server play network handler (not the real game): packets are counted, not encoded.
package net.minecraft;

import java.util.Map;
import java.util.TreeMap;

public class class_3244 {
	public int packetsSent;
	public final Map<String, Integer> sentByKind = new TreeMap<>();

	public void method_14364(class_2596 packet) {
		packetsSent++;
		sentByKind.merge(packet.getClass().getSimpleName(), 1, Integer::sum);
	}
}
