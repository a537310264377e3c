// Stand-in for the game's command registry access (not the real game); passed to command registration.
package net.minecraft;

public class class_7157 {
}
