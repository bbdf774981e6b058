/*
 * Implements Estimator as a no-op: the constructor stores the config, request and connection, and
 * estimate hands the result map back untouched.
 */
package com.valbetro.qo.query.ejb;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.util.HashMap;

/**
 * 不做任何处理，直接返回传入的查询结果
 */
public class PassThroughProcessor implements Estimator{
	QueryConfig config;
	QueryRequestI request;
	
	Connection connection;

	public PassThroughProcessor(QueryConfig config,QueryRequestI request,Connection connection) {
		this.config = config;
		this.request = request;
		this.connection = connection;
	}
	/**
	 * Returns the very map instance it was given, so the caller keeps working on the same object.
	 */
	public HashMap estimate(HashMap hd) throws Exception {
		return hd;
    }
}
