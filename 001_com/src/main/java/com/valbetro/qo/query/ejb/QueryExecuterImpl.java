/*
 * Builds a query's SQL text from the configuration and request, then runs it over the given
 * connection as a plain JDBC statement. A QueryStatementBuilder is made from config and request, a
 * SqlPreprocessor rewrites it through process(), and only then is buildSql() called for the final
 * text. The Statement used is kept in a field so the caller can reach it through getStatement()
 * after executeQuery() and close it, which also closes the returned ResultSet. The start time is
 * recorded only when debug logging is on.
 */
package com.valbetro.qo.query.ejb;

import com.valbetro.qo.query.exception.QueryExecuterException;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class QueryExecuterImpl implements QueryExecuter {

	QueryConfig config;

	QueryRequestI request;

	Connection connection;

	Statement statement;

	PreparedStatement preparedStatement = null;

	boolean debugEnabled = false;

	static Logger logger = Logger.getLogger(QueryExecuterImpl.class);

	long starttime = 0;

	public QueryExecuterImpl(QueryConfig config, QueryRequestI request,
			Connection connection) throws Exception {
		this.config = config;
		this.request = request;
		this.connection = connection;
	}

	public ResultSet executeQuery() throws Exception {
		String sql = null;

		// The logger is static, so this level change applies to every instance. A missing "_log_"
		// parameter, or any value other than "0", turns on DEBUG, and "0" sets INFO.
		String _log_ = request.getParameter("_log_");
		if (_log_ == null || !_log_.equals("0"))
			logger.setLevel(Level.DEBUG);
		else
			logger.setLevel(Level.INFO);
		// The "debugConnection" system setting forces DEBUG even when "_log_" asked for INFO.
		debugEnabled = SysPara.getBoolConfig("debugConnection", false);
		if (debugEnabled)
			logger.setLevel(Level.DEBUG);
		try {
			if (debugEnabled)
				logger.debug("QueryExecuterForV begin executeQuery");
			SqlStatement statement = new QueryStatementBuilder(config, request);
			if (debugEnabled)
				logger.debug("QueryExecuterForV begin executeQuery2");
			SqlPreprocessor preProcessor = new SqlPreprocessor(statement);
			if (debugEnabled)
				logger.debug("QueryExecuterForV begin executeQuery3");
			preProcessor.process();
			if (debugEnabled)
				logger.debug("QueryExecuterForV begin executeQuery4");
			sql = statement.buildSql();
			if (debugEnabled)
				logger.debug("QueryExecuterForV log=" + logger
						+ " begin selectStatement " + sql);
			if(logger.isDebugEnabled()){
				// Shortens the connection's text form for the log. "pool@1a2b" becomes "@1a2b",
				// and a text with no '@' that is longer than 32 characters loses its first 32
				// characters.
				String name=connection.toString();
				int x=name.indexOf("@");
				if(x!=-1){
					name=name.substring(x);
				}
				else if(name.length()>32)name=name.substring(32);
				if (SysPara.lang == 0) {
					logger.debug("查询="+name+" sql=" + sql);
				} else {
					logger.debug("QueryExecuterForV " + " database connection="+name+" select =" + sql);
				}
				// Set only on this debug path, so otherwise getStartTime() returns 0 or a value
				// left from an earlier call.
				starttime=System.currentTimeMillis();
			}
		} catch (Exception e) {
			// Only the message of the cause is carried into the new exception.
			throw new QueryExecuterException("QueryExecuterForVException Err!"
					+ e.getMessage());
		}
		// This assigns the field, not the SqlStatement local above. It sits outside the try, so
		// SQL errors from the database reach the caller as they are.
		statement = connection.createStatement();

		if (debugEnabled)
			logger.debug("QueryExecuterForV begin executeQuery5");
		ResultSet resultSet = statement.executeQuery(sql);
		if (debugEnabled)
			logger.debug("QueryExecuterForV complete executeQuery");
		return resultSet;
	}

	public Statement getStatement() {
		return statement;
	}

	public long getStartTime() {
		return starttime;
	}
}
