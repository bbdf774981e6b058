package com.valbetro.qo.util;

/**
 * A config file or entry that can't be read.
 */
public class QueryConfigException extends Exception {
	public QueryConfigException(String msg) {
		super(msg);
	}
}
