// Stand-in for one of the game's block kinds (not the real game): an empty subclass the mod tests with instanceof.
package net.minecraft;

public class class_2445 extends class_2248 {
}
