/*
 * Plain holder for a user id and an initially empty, untyped profile map.
 */
package com.fennelia.sdk.entities;

import java.util.HashMap;
import java.util.Map;

public class UserProfile {
	public String _id;
	public Map<Object, Object> profile = new HashMap<Object, Object>();
}
