/*
 * Builds a new HashMap holding a single entry, which the caller may then add to or change.
 */
package com.fennelia.util;

import java.util.HashMap;
import java.util.Map;

public class UtilMisc {

	/**
	 * A new mutable map holding the one entry.
	 */
	public static Map<String, Object> toMap(String key, Object value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		return map;
	}
}
