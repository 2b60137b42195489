package com.ixvatro.offline.data.dynamicLoading;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A Hashtable that holds at most a fixed number of entries: when a put goes beyond it, the entry
 * not read or written for the longest time is dropped.
 */
public class LastAccessRestrictedHashtable<K, V> extends Hashtable<K, V> {

	private static final long serialVersionUID = 1L;
	private static final int DEFAULT_MAX_ENTRIES = 1000;

	private final int maxEntries;
	/** the keys, least recently used first */
	private final LinkedHashSet<Object> accessOrder = new LinkedHashSet<Object>();

	public LastAccessRestrictedHashtable() {
		this(DEFAULT_MAX_ENTRIES);
	}

	public LastAccessRestrictedHashtable(int maxEntries) {
		this.maxEntries = maxEntries;
	}

	@Override
	public synchronized V get(Object key) {
		// Only get and put count as access; containsKey and the other inherited reads leave the
		// order alone.
		V value = super.get(key);
		// A miss doesn't enter the key into accessOrder.
		if (value != null) {
			touch(key);
		}
		return value;
	}

	@Override
	public synchronized V put(K key, V value) {
		V old = super.put(key, value);
		// Touching before evicting makes the new key the most recent, so with maxEntries of at
		// least 1 it is never the one dropped.
		touch(key);
		while (size() > maxEntries) {
			Iterator<Object> oldest = accessOrder.iterator();
			Object k = oldest.next();
			oldest.remove();
			// The evicted key leaves both accessOrder and the table.
			super.remove(k);
		}
		return old;
	}

	@Override
	public synchronized V remove(Object key) {
		accessOrder.remove(key);
		return super.remove(key);
	}

	@Override
	public synchronized void clear() {
		accessOrder.clear();
		super.clear();
	}

	/**
	 * Removing and re-adding moves the key to the end of the LinkedHashSet, the most recent place.
	 */
	private void touch(Object key) {
		accessOrder.remove(key);
		accessOrder.add(key);
	}
}
