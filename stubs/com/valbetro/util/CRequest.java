package com.valbetro.util;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Stand-in for the maker's utility library class com.valbetro.util.CRequest (not on any
 * registry): the named values of a form post (MyHttpPost sends them) and of its parsed answer.
 */
public class CRequest {
	HashMap parameters = new HashMap();

	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public Iterator getNames() {
		return parameters.keySet().iterator();
	}
}
