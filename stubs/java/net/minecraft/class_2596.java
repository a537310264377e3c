// Stand-in for the game's network packet (not the real game).
package net.minecraft;

public interface class_2596 {
}
