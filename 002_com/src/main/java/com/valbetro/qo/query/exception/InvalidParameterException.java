/*
 * Checked exception that carries only a message and no cause.
 */
package com.valbetro.qo.query.exception;

public class InvalidParameterException extends Exception {
	public InvalidParameterException(String msg) {
		super(msg);
	}
}
