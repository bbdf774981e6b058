package com.valbetro.qo.web;

import java.io.Serializable;

/**
 * One condition entered for a query or write: its code and the value given (kept in con_al).
 */
public class ConCodeValue implements Serializable {
	String code = null;
	String value = null;

	public ConCodeValue(String code, String value) {
		this.code = code;
		this.value = value;
	}

	public String getCode() {
		return code;
	}

	public String getValue() {
		return value;
	}
}
