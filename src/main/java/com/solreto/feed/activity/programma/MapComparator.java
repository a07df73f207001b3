/*
 * Comparator for lists of string maps sorted on one key's value; for example values null, "b", "a"
 * sort as null, "a", "b", and two nulls compare equal.
 */
package com.solreto.feed.activity.programma;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders maps by the string at one key; a missing value comes first.
 */
public class MapComparator implements Comparator<Map<String, String>> {

	private final String key;

	public MapComparator(String key) {
		this.key = key;
	}

	@Override
	public int compare(Map<String, String> first, Map<String, String> second) {
		String a = first.get(key);
		String b = second.get(key);
		if (a == null) {
			return b == null ? 0 : -1;
		}
		if (b == null) {
			return 1;
		}
		return a.compareTo(b);
	}
}
