/*
 * Chooses the objects that carry out a file request from its "act_type" and "_filename_"
 * parameters. createProcessor picks the executor and records the action type in this instance.
 * createHandler then picks the post-processing step from that stored type, so createProcessor must
 * be called first on the same factory.
 */
package com.valbetro.qo.fo;

import com.valbetro.qo.fo.ejb.ConfigFileReader;
import com.valbetro.qo.fo.ejb.ConfigFileWriter;
import com.valbetro.qo.fo.ejb.FoExecutor;
import com.valbetro.qo.fo.ejb.PostFileExecuter;
import com.valbetro.qo.fo.ejb.PostProcessor;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class FoFactory implements Serializable {
	/**
	 * Holds the action type from the last createProcessor call. It starts empty, so calling
	 * createHandler first throws "act_type error!".
	 */
	String act_type = "";
	String filename = "";
	static Logger log = Logger.getLogger(FoFactory.class.getName());

	public FoFactory() {
	}

	public FoExecutor createProcessor(FoRequestI req, FoResponseI rep)
			throws Exception {
		act_type = (String) req.getParameter("act_type");
		if (act_type == null) {
			throw new Exception("No act_type defined!");
		}
		filename = (String) req.getParameter("_filename_");
		if (filename == null) {
			throw new Exception("没有文件名！");
		}
		if (act_type.equals("READ")) {
			if (filename.indexOf(".xls") != -1)
				return new ConfigFileReader(req, rep);
			else
				return new ConfigFileReader(req, rep);
		} else if (act_type.equals("WRITE")) {
			return new ConfigFileWriter(req, rep);
		} else
			throw new Exception("Invalid act_type!");

	}

	PostProcessor createHandler(FoRequestI req, FoResponseI rep) throws
			Exception {

		if (act_type.equals("READ")) {
			return new PostFileExecuter(req, rep);
		}
		else if (act_type.equals("WRITE"))
			return new PostFileExecuter(req, rep);
		else
			throw new Exception("act_type error!");

	}

}
