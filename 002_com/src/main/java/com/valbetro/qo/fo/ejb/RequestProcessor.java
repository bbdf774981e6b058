/*
 * Contract for handling one request through its FoRequestI wrapper.
 */
package com.valbetro.qo.fo.ejb;

import com.valbetro.qo.fo.FoRequestI;

public interface RequestProcessor {
	public void processRequest(FoRequestI request) throws Exception;
}
