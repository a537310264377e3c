// Stand-in for the game's flowing fluid (not the real game): a mixin target; nothing here ticks fluids.
package net.minecraft;

public abstract class class_3609 {
}
