package com.valbetro.qo.util;

import java.util.HashMap;

/**
 * One row or record: column code to String value. get gives "&nbsp;" for a missing or empty
 * value (what a page shows in an empty cell, and what the query code counts as 0); get2 gives
 * the value, or "" when there is none.
 */
public class MyHashMap extends HashMap {

	public String get(Object key) {
		Object v = super.get(key);
		if (v == null || v.toString().length() == 0)
			return "&nbsp;";
		return v.toString();
	}

	public String get2(String key) {
		Object v = super.get(key);
		if (v == null)
			return "";
		return v.toString();
	}
}
