// Stand-in for the game's identifier "namespace:path" (not the real game).
package net.minecraft;

public class class_2960 {
	private final String namespace;
	private final String path;

	private class_2960(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	public static class_2960 method_60655(String namespace, String path) {
		if (!valid(namespace) || !valid(path)) throw new IllegalArgumentException("Non [a-z0-9_.-/] character in id " + namespace + ":" + path);
		return new class_2960(namespace, path);
	}

	/** Parses "ns:path" (or "path" in the minecraft namespace); null if it is not a valid id. */
	public static class_2960 method_12829(String id) {
		int i = id.indexOf(':');
		String ns = i >= 0 ? id.substring(0, i) : "minecraft";
		String path = i >= 0 ? id.substring(i + 1) : id;
		if (ns.isEmpty()) ns = "minecraft";
		if (!valid(ns) || !valid(path)) return null;
		return new class_2960(ns, path);
	}

	/**
	 * Namespace and path share this character set in this stub, so a '/' passes in a namespace;
	 * the game allows '/' only in the path.
	 */
	private static boolean valid(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || c == '/')) return false;
		}
		return true;
	}

	public String method_12836() { return namespace; }
	public String method_12832() { return path; }

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
