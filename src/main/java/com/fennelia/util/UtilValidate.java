/*
 * An emptiness check: a string of only spaces, an empty collection and zero all count as not
 * empty.
 */
package com.fennelia.util;

public class UtilValidate {

	/**
	 * True for null and for an empty string.
	 */
	public static boolean isEmpty(Object value) {
		return value == null || (value instanceof CharSequence && ((CharSequence) value).length() == 0);
	}
}
