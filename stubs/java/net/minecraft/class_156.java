// Stand-in for the game's Util (not the real game): prints the folder or address it is asked to open.
package net.minecraft;

import java.io.File;

public class class_156 {
	private static final class_158 OS = new class_158();

	public static class_158 method_668() {
		return OS;
	}

	public static class class_158 {
		public void method_670(String url) {
			System.out.println("[open] " + url);
		}

		public void method_672(File file) {
			System.out.println("[open] " + file.getAbsolutePath());
		}
	}
}
