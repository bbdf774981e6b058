/*
 * Contract for a file action whose execute returns an int status.
 */
package com.valbetro.qo.fo.ejb;

public interface FoExecutor {
	int execute() throws Exception;
}
