/*
 * Runs a file request by handing it to the single FileSegmentService created for each instance and
 * returning its result code.
 */
package com.valbetro.qo.fo;

import com.valbetro.qo.fo.ejb.FileSegmentService;

public class FoService {
	FileSegmentService executor = null;

	public FoService() {
		executor = new FileSegmentService();
	}

	public int execute(FoRequestI req, FoResponseI rep) throws Exception {
		return executor.execute2(req, rep);
	}
}
