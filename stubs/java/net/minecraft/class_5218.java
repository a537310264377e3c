// Stand-in for the game's world save paths (not the real game).
package net.minecraft;

public class class_5218 {
	/** The world's save folder itself. */
	public static final class_5218 field_24188 = new class_5218(".");

	private final String relativePath;

	private class_5218(String relativePath) {
		this.relativePath = relativePath;
	}

	public String getRelativePath() {
		return relativePath;
	}
}
