/*
 * Extends SignOnConfig, handing the URL to the parent constructor, where all parsing happens. Each
 * getter is overridden only to return the parent's value unchanged, so callers receive the same
 * strings and the same map instances that SignOnConfig built.
 */
package com.valbetro.qo.sec.web;

import java.net.URL;
import java.util.HashMap;

public class SignOnDAOWeb extends SignOnConfig {
	
	public SignOnDAOWeb(URL url) {
	    super(url);
	}
	
	public String getSignOnPage() {
		return super.getSignOnPage();
	}

	public String getSignOnErrorPage() {
		return super.getSignOnErrorPage();
	}

	public HashMap getProtectedResources() {
		return super.getProtectedResources();
	}

	public HashMap getUnProtectedResources() {
		return super.getUnProtectedResources();
	}
	
	
	public HashMap getUnprotectedRequestValues() {
		return super.getUnprotectedRequestValues();
	}
	
	
	public HashMap getUnprotectedRequestTypes() {
		return super.getUnprotectedRequestTypes();
	}
	

	public String getAppLoginClass() {
		return super.getAppLoginClass();
	}
        
 	public String getAppStartPage() {
		return super.getAppStartPage();
	}
         
}
