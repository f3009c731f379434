/*
 * Map of strings to spannable text that keeps at most 100 entries by dropping the eldest after an
 * insert.
 */
package com.solberix.plugins;

import android.text.SpannableString;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruSpannableCache extends LinkedHashMap<String, SpannableString> {
	
	/** Serial */
	private static final long serialVersionUID = 1L;
	
	/**
	 * With accessOrder true the least recently read entry is evicted; with false the oldest
	 * inserted one is.
	 */
	public LruSpannableCache(int initialCapacity, float loadFactor, boolean accessOrder) {
	    super(initialCapacity, loadFactor, accessOrder);
    }

	@Override
	protected boolean removeEldestEntry(
			Map.Entry<String, SpannableString> eldest) {
		// At 101 entries this returns true and the map removes one, bringing it back to 100.
		return size() > 100;
	}
}
