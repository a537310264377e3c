// Stand-in for the game's falling block (not the real game): a mixin target; nothing here schedules ticks.
package net.minecraft;

public class class_2346 extends class_2248 {
}
