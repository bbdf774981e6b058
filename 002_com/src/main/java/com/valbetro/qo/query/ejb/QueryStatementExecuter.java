/*
 * Turns the configured query into SQL text through StatementBuilder and StatementDriver, then runs
 * it on the given connection as a plain Statement. The Statement is kept in a field and left open
 * for the caller, who reaches it through getStatement. startTime is set only when debug logging of
 * the SQL is active.
 */
package com.valbetro.qo.query.ejb;

import com.valbetro.qo.query.exception.QueryExecuterException;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class QueryStatementExecuter implements QueryExecuter{

	QueryConfig config;
	QueryRequestI request;
	Connection connection;

	Statement statement;//must close by caller

	boolean debugEnabled = false;
	static Logger log = Logger.getLogger(QueryStatementExecuter.class.getName());
	long startTime = 0;

	public QueryStatementExecuter(QueryConfig config,QueryRequestI request,Connection connection)throws Exception {
		this.config = config;
		this.request = request;
		this.connection = connection;
	}

	@Override
	public ResultSet executeQuery2() throws Exception {

		String level = request.getParameter("_log_");
		// A _log_ parameter equal to "0" suppresses the SQL debug log; when it is absent or has
		// any other value, the log is allowed.
		boolean logRequested = !(level!=null && level.equals("0"));


		String selectStatement;
		try {

			if(debugEnabled)log.debug("QueryExecuterForV begin executeQuery");

			CallStatementStep callst = new StatementBuilder(config,request);

			if(debugEnabled)log.debug("QueryExecuterForV begin executeQuery2");

			StatementDriver callstDriver = new StatementDriver(callst);

			if(debugEnabled)log.debug("QueryExecuterForV begin executeQuery3");

			callstDriver.runSteps();

			if(debugEnabled)log.debug("QueryExecuterForV begin executeQuery4");

			selectStatement=callst.toSql();
			if(debugEnabled)log.debug("QueryExecuterForV log="+log+" begin selectStatement "+selectStatement);
			if (logRequested && log.isDebugEnabled()) {

				String connStr = connection.toString();
				// Shortens the connection text to the part from "@" onward, or else drops its
				// first 32 characters; e.g. "Conn@1a2b" becomes "@1a2b".
				int index=connStr.indexOf("@");
				if(index!=-1)connStr = connStr.substring(index);
				else{
					if(connStr.length()>32)connStr=connStr.substring(32);
				}

				if (SysPara.lang==0) {
					log.debug("查询="+connStr+" sql="+selectStatement);
				} else {
					log.debug("QueryExecuterForV "+" database connection="+connStr+" select ="+selectStatement);
				}
				startTime = System.currentTimeMillis();
			}

		} catch (Exception e) {
			// Any failure while building the SQL is rethrown with only its message; the original
			// exception is not attached as the cause.
			throw  new QueryExecuterException (("QueryExecuterForVException Err!"+e.getMessage()));
		}
		statement = connection.createStatement();

		if(debugEnabled)log.debug("QueryExecuterForV begin executeQuery5");

		ResultSet resultSet;
		try {
			resultSet = statement.executeQuery(selectStatement);
		} catch (Exception e) {
			// The Statement is closed only when execution fails, since on success the returned
			// ResultSet depends on it.
			try {
				statement.close();
			} catch (Exception ignore) {
			}
			throw e;
		}

		if(debugEnabled)log.debug("QueryExecuterForV complete executeQuery");

		return resultSet;

	}

	public Statement getStatement(){
		return this.statement;
	}

	public long getStartTime(){
		return this.startTime;
	}

}
