package com.pelmerio.commons.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for this project: replaces the com.pelmerio.commons MRUCache with the members rdbc
 * calls.
 * <p>Holds at most maxSize entries; past that, put removes the least recently used one and hands
 * it to entryRemoved.</p>
 */
public class MRUCache<T> {
	private final int maxSize;
	// Access order: get moves an entry to the end, so the first entry is the least recently used.
	private final LinkedHashMap<String,T> entries = new LinkedHashMap<String,T>(16, 0.75f, true);

	public MRUCache(int maxSize) {
		this.maxSize = maxSize;
	}

	public T get(String key) {
		return entries.get(key);
	}

	public void put(String key, T value) throws CacheException {
		entries.put(key, value);
		if(entries.size()>maxSize) {
			Map.Entry<String,T> eldest = entries.entrySet().iterator().next();
			entries.remove(eldest.getKey());
			entryRemoved(eldest.getKey(), eldest.getValue());
		}
	}

	/**
	 * Empties the cache, handing every entry to entryRemoved.
	 */
	public void destroyContent() throws CacheException {
		List<Map.Entry<String,T>> removed = new ArrayList<Map.Entry<String,T>>(entries.entrySet());
		entries.clear();
		for(Map.Entry<String,T> e : removed) {
			entryRemoved(e.getKey(), e.getValue());
		}
	}

	/**
	 * Called for each entry that leaves the cache; does nothing unless overridden.
	 */
	protected void entryRemoved(String key, T value) throws CacheException {
	}
}
