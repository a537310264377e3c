// Stand-in for the game's selectable (narratable) element marker (not the real game).
package net.minecraft;

public interface class_6379 {
}
