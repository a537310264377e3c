// Stand-in for the game's options holder (not the real game); options widgets are built with it.
package net.minecraft;

public class class_315 {
}
