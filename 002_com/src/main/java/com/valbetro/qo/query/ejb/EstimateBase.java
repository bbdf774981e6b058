/*
 * Serves as the base for estimate queries. init stores the config, request and connection,
 * requires the est_start and est_end request parameters, and then fetches the largest date through
 * queryMaxDate. queryMaxDate reuses the normal query path: it briefly switches the request's
 * aggregate type to its Max variant, runs the query through QueryFactory and reads the first
 * column. It relies on the request and connection that init stored, so init must run first.
 */
package com.valbetro.qo.query.ejb;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.QueryFactory;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.apache.log4j.Logger;

public abstract class EstimateBase {

	QueryConfig config ;
	QueryRequestI request;
	Connection connection;

	String startDate = "1999-01-01";
	String currentDate = "1999-01-01";
	String endDate = "2000-02-01";

	String vBeforeDate = "2000-01-02";
	String maxDate = null;

	static Logger logger;

	static Class classRef;

	static {
		logger = Logger.getLogger((classRef == null ? (classRef = class$(
				"com.valbetro.qo.query.ejb.EstimateBase")) : classRef).getName());
	}

	static Class class$(String name) {
		Class class1;
		try {
			class1 = Class.forName(name);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
		return class1;
	}
	
	public void init(QueryConfig config, QueryRequestI request,Connection connection) throws Exception{
		this.config = config;
		this.request = request;
		this.connection = connection;
		
		startDate = request.getParameter("est_start");
		endDate = request.getParameter("est_end");
		
		if(startDate==null||endDate==null)
			throw new Exception("est_start or est_end is null!");
		
		// Runs after the null check, so a missing parameter stops init before any database work is
		// done.
		maxDate = queryMaxDate();
		
		
	}
	
	public void onBeforeQuery(){}

	
	public String queryMaxDate() throws Exception{
		ResultSet rs = null;
		
		String wo = request.getHttpRequest().getRequestURL().toString();
		request.getSession().setAttribute("query_id", request.getQid());
		
		String o = request.getAggType();
		
		// Appending Max selects the max variant of the aggregate type; the original value o is put
		// back just before a successful return.
		request.setAggType(o+"Max");
		
		// Replaces the config passed to init with the one loaded for the request's query id.
		this.config = SysPara.loadQoConfig(request.getQid());
		
		QueryFactory factory = new QueryFactory().prepare(config,request,connection);
		
		rs = factory.executeQuery();
		
		ResultSetMetaData rsm = rs.getMetaData();

		String s = "";
		// Keeps the first column of the last row. With no rows, s stays an empty string and is
		// returned instead of raising the null error.
		while (rs.next()) {
			s = rs.getString(rsm.getColumnName(1));
		}
		logger.debug("EstimateExecuterBase maxdate=" + s);
		if (s == null)
			throw new Exception("Get maxDBDate = null!");

		request.setAggType(o);
		return s;
		
	}
	
}
