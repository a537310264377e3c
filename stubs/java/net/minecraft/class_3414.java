// Stand-in for the game's sound event (not the real game); nothing is heard.
package net.minecraft;

public class class_3414 {
}
