package com.valbetro.qo.fo;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Parameter map of a file operation plus the return code and the XML answer AJAX callers read.
 * Kept in the session (dataBean "FoResponse").
 */
public class FoResponse implements FoResponseI, Serializable {
	HashMap parameters = new HashMap();
	int rCode = 0;
	String xml = null;

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	public void setRCode(int rCode) {
		this.rCode = rCode;
	}

	public int getRCode() {
		return rCode;
	}

	public void setXMLerror(String msg) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><rcode>").append(rCode).append("</rcode>");
		sb.append("<msg>").append(escape(msg)).append("</msg></root>");
		xml = sb.toString();
	}

	public void setXMLmsg(String field, String value, String msg) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><rcode>").append(rCode).append("</rcode>");
		sb.append("<").append(field).append(">").append(escape(value)).append("</").append(field).append(">");
		sb.append("<msg>").append(escape(msg)).append("</msg></root>");
		xml = sb.toString();
	}

	/**
	 * The XML answer, null when no setXMLerror/setXMLmsg was called.
	 */
	public String getXML() {
		return xml;
	}

	static String escape(String s) {
		if (s == null)
			return "";
		return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	public String toString() {
		return "rcode=" + rCode + " xml=" + xml + " " + parameters.keySet();
	}
}
