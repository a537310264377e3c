// Stand-in for the game's registry with a default entry (not the real game): ids to entries, in
// registration order.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class class_7922<T> implements Iterable<T> {
	private final class_2960 defaultId;
	private final List<T> entries = new ArrayList<>();
	private final Map<class_2960, T> byId = new HashMap<>();
	private final Map<T, class_2960> ids = new IdentityHashMap<>();

	public class_7922(class_2960 defaultId) {
		this.defaultId = defaultId;
	}

	/** Adds an entry under an id (used while the game is built). */
	public T register(class_2960 id, T value) {
		// A repeated id just overwrites here, unlike the game, which rejects duplicates.
		entries.add(value);
		byId.put(id, value);
		ids.put(value, id);
		return value;
	}

	/** The id of an entry; the default id for an entry that is not registered. */
	public class_2960 method_10221(T value) {
		class_2960 id = ids.get(value);
		return id != null ? id : defaultId;
	}

	/** The entry with that id; the default entry for an unknown id. */
	public T method_63535(class_2960 id) {
		T value = id == null ? null : byId.get(id);
		return value != null ? value : byId.get(defaultId);
	}

	@Override
	public Iterator<T> iterator() {
		return entries.iterator();
	}
}
