/*
 * Wraps a string map so native code can read values by key or walk its entries through a cursor:
 * call startIterator, then loop on next, reading getCurrentKey and getCurrentValue after each true
 * result.
 */
package com.fennelia.sdk.cocos2dx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CCJMap {

	private Map<String, String> data;

	private Iterator<Map.Entry<String, String>> iter = null;

	private Map.Entry<String, String> entry = null;

	public CCJMap(Map<String, String> data) {
		this.data = data;
	}

	public String getValueForKey(String key) {

		String value = null;
		if (data != null) {
			value = data.get(key);
		}
		return value;
	}

	/**
	 * Needs a non-null map, unlike getValueForKey; calling it again restarts the walk from the
	 * first entry.
	 */
	public void startIterator() {
		iter = data.entrySet().iterator();
	}

	/**
	 * Throws if startIterator has not been called; when it returns false, the previous entry stays
	 * current.
	 */
	public boolean next() {
		boolean next = false;

		if (iter.hasNext()) {
			entry = iter.next();
			next = true;
		}

		return next;
	}

	public String getCurrentValue() {
		String value = null;

		if (entry != null) {
			value = entry.getValue();
		}

		return value;
	}

	public String getCurrentKey() {
		String key = null;

		if (entry != null) {
			key = entry.getKey();
		}

		return key;
	}

	public static void main(String[] args) {
		System.out.println("ola ke ase");
		Map<String, String> values = new HashMap<String, String>();
		values.put("text", "Texto de prueba");

		CCJMap data = new CCJMap(values);
		data.startIterator();

		while (data.next()) {
			System.out.println("Key: " + data.getCurrentKey() + " Value: "
					+ data.getCurrentValue());
		}
	}
}
