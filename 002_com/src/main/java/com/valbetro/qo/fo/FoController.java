package com.valbetro.qo.fo;

import com.valbetro.qo.fo.ejb.FoExecutor;
import com.valbetro.qo.fo.ejb.PostProcessor;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Runs one file operation: the executor FoFactory builds for act_type (READ/WRITE), then its
 * post processor.
 */
public class FoController implements Serializable {
	FoFactory ff = null;
	static Logger logger = Logger.getLogger(FoController.class.getName());

	public FoController() {
		ff = new FoFactory();
	}

	public int execute(FoRequestI req, FoResponseI rep) throws Exception {
		FoExecutor executor = ff.createProcessor(req, rep);
		int ret = executor.execute();
		PostProcessor post = ff.createHandler(req, rep);
		post.execute();
		return ret;
	}
}
