// Stand-in for the game's random source (not the real game).
package net.minecraft;

public interface class_5819 {
}
