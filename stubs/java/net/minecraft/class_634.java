// Stand-in for the game's client play network handler (not the real game); passed to join listeners.
package net.minecraft;

public class class_634 {
}
