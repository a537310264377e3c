// Stand-in for the game's toast manager (not the real game): prints each toast to standard output as it arrives.
package net.minecraft;

public class class_374 {
	public void method_1999(class_370 toast) {
		System.out.println("[toast] " + toast.getTitle().getString() + ": " + toast.getDescription().getString());
	}
}
