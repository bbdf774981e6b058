/*
 * Checked exception that carries only its message and no cause.
 */
package com.valbetro.qo.query.exception;

public class PostQueryExecuterException extends Exception {
	public PostQueryExecuterException(String msg) {
		super(msg);
	}
}
