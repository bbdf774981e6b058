/*
 * Checked exception that carries a message only, without a cause.
 */
package com.valbetro.qo.query.exception;

public class StatementBuilderException extends Exception {
	public StatementBuilderException(String msg) {
		super(msg);
	}
}
