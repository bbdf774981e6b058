/*
 * Checked exception holding just a message, with no cause attached.
 */
package com.valbetro.qo.query.exception;

public class QueryExecuterException extends Exception {
	public QueryExecuterException(String msg) {
		super(msg);
	}
}
