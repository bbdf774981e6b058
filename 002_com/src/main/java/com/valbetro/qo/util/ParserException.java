package com.valbetro.qo.util;

/**
 * An expression that ExpressionParser can't parse or evaluate.
 */
public class ParserException extends Exception {
	public ParserException(String msg) {
		super(msg);
	}
}
