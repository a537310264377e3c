// Stand-in for the game's registry key of a world (not the real game).
package net.minecraft;

public class class_5321 {
	private final class_2960 id;

	public class_5321(class_2960 id) {
		this.id = id;
	}

	public class_2960 method_29177() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		// Compares only the id, unlike the game's key, which also holds its registry.
		return o instanceof class_5321 k && k.id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return "ResourceKey[" + id + "]";
	}
}
