// Stand-in for the game's light provider of a server world (not the real game): there is no light here.
package net.minecraft;

public class class_3227 {
}
