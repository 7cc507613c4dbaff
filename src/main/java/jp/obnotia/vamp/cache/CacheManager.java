/*
 * Keeps one process-wide map from string keys to CacheEntry objects, reached through getInstance,
 * and guards every access to it with synchronized methods.
 */
package jp.obnotia.vamp.cache;

import java.util.HashMap;

public class CacheManager implements Cacheable {
	
	private static final CacheManager instance = new CacheManager();
	private final HashMap<String, CacheEntry> entries = new HashMap<String, CacheEntry>();
	
	public static CacheManager getInstance() {
		return instance;
	}
	
	private CacheManager() {}
	
	/**
	 * Replaces any entry stored under the same key and always returns true.
	 */
	public synchronized boolean putEntry(CacheEntry entry, String key) {
		entries.put(key, entry);
		return true;
	}
	
	/**
	 * An expired entry is removed on lookup and returns null, just as a missing key does.
	 */
	public synchronized CacheEntry getEntry(String id) {
		if (entries.containsKey(id)) {
			CacheEntry entry = entries.get(id);
			if (entry.isValid()) {
				return entry;
			} else {
				entries.remove(id);
			}
		}
		return null;
	}
}
