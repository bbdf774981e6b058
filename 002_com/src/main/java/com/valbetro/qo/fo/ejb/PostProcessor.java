/*
 * Contract for a post-processing step: execute runs it, and process receives a request and its
 * response.
 */
package com.valbetro.qo.fo.ejb;

import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoResponseI;

public interface PostProcessor {
	int execute() throws Exception;
	int process(FoRequestI request,FoResponseI response) throws Exception;
	
}
