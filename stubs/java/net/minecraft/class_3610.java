// Stand-in for the game's fluid state (not the real game).
package net.minecraft;

public class class_3610 {
}
