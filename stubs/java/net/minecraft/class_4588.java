// Stand-in for the game's vertex consumer (not the real game): the buffer a box is drawn into.
package net.minecraft;

public interface class_4588 {
}
