package com.jspsmart.upload;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/**
 * Stand-in for com.jspsmart.upload.Request (jspSmartUpload, on no registry): the form fields of
 * a multipart request, only the members this project calls.
 */
public class Request {
	LinkedHashMap parameters = new LinkedHashMap();

	void putParameter(String name, String value) {
		if (!parameters.containsKey(name))
			parameters.put(name, value);
	}

	/** The first value of the field, or null. */
	public String getParameter(String name) {
		return (String) parameters.get(name);
	}

	public Enumeration getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}
}
