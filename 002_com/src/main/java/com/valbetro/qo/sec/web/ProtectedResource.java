package com.valbetro.qo.sec.web;

import java.util.ArrayList;

/**
 * A resource of signon-config.xml (written from its callers SignOnConfig and SignOnFilter):
 * its web-resource-name, url-pattern and the role names of its auth-constraint.
 */
public class ProtectedResource {

	private String name = null;
	private String urlPattern = null;
	private ArrayList roles = null;

	public ProtectedResource(String name, String urlPattern, ArrayList roles) {
		this.name = name;
		this.urlPattern = urlPattern;
		this.roles = roles;
	}

	public String getURLPattern() {
		return this.urlPattern;
	}
}
