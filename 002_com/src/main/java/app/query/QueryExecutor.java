/*
 * Builds a SQL query from a request and runs it on a JDBC connection supplied by the caller.
 * executeQuery passes a StatementBuilder to a QueryParser, reads the SQL back from the builder
 * once parsing is done, may log it at debug level, and then runs it. The Statement it creates is
 * stored in a field, returned by getStatement, and stays null until a query has run.
 */
package app.query;

import com.valbetro.qo.query.exception.QueryExecuterException;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class QueryExecutor implements QueryExecutable {
    QueryConfig config;
    QueryRequestI request;
    Connection connection;
    Statement statement;
    static Logger logger = Logger.getLogger(QueryExecutor.class.getName());

    public QueryExecutor(QueryConfig config, QueryRequestI request, Connection conn) throws Exception {
        this.config = config;
        this.request = request;
        this.connection = conn;
    }

    /**
     * Errors while building, parsing or logging are rethrown as QueryExecuterException, keeping
     * only the message. Errors from createStatement or executeQuery propagate unchanged. Each call
     * replaces the stored Statement.
     */
    public ResultSet executeQuery() throws Exception {
        ResultSet rs = null;
        SqlClauseProvider stmtBuilder;
        QueryParser parser;
        String sql;

        String _log_ = request.getParameter("_log_");

        // "_log_=0" turns off debug output of the generated SQL
        boolean logSql = !(_log_ != null && _log_.equals("0"));

        try {
            stmtBuilder = new StatementBuilder(config, request);
            parser = new QueryParser(stmtBuilder);
            parser.parse();

            // The SQL is read only after parse() has finished driving the builder.
            sql = stmtBuilder.getSql();
			if (logSql && logger.isDebugEnabled())
			{
                // A value of 0 selects the Chinese log text, and any other value selects the
                // English text.
                if (SysPara.lang==0) {
                    // substring(32) drops the first 32 characters of the connection's text. A
                    // shorter string throws, and the catch below turns that into a
                    // QueryExecuterException.
                    logger.debug(new StringBuffer("数据库查询:").append("连接号=").append(connection.toString().substring(32)).append(" 语句=").append(sql).toString());
                } else {
                    logger.debug(new StringBuffer("QueryExecuterForV ").append(" database connection=").append(connection.toString().substring(32)).append(" select =").append(sql).toString());
                }
			}
        }

        catch (Exception e) {
            throw new QueryExecuterException(new StringBuffer("QueryExecuterForVException ").append("Err!").append(e.getMessage()).toString());
        }

        statement = connection.createStatement();
        rs = statement.executeQuery(sql);
        return rs;
    }

    public Statement getStatement() {
        return statement;
    }
}
