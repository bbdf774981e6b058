/*
 * Runs a configured query as plain SQL text with no bound parameters. executeQuery2 has
 * StatementBuilderForA build the SQL through StatementDriver and wraps any build error in
 * QueryExecuterException. It executes the text on a new Statement, closing it only if execution
 * fails; on success the caller owns the statement behind the ResultSet.
 */
package com.valbetro.qo.query.ejb;

import com.valbetro.qo.query.exception.QueryExecuterException;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class SimpleQueryExecuter   implements QueryExecuter
{
        QueryConfig config;
        QueryRequestI request;
        Connection con;

        static Logger logger = Logger.getLogger(SimpleQueryExecuter.class.getName());;
        long startTime=0;

    public SimpleQueryExecuter(QueryConfig config,QueryRequestI request,Connection con) {
        this.config = config;
        this.request = request;
        this.con = con;
    }

    public ResultSet executeQuery2()  throws Exception {
         String sql = null;
         Statement stmt=null;

         try {
              CallStatementStep sb = new StatementBuilderForA(config,request);
              StatementDriver sd = new StatementDriver(sb);
              sd.runSteps();
              sql = sb.toSql();
              logger.debug("QueryExecuterForA select ="+sql);
              // startTime is set only after the SQL is built, so getStartTime stays zero if
              // building fails.
              startTime=System.currentTimeMillis();
             }catch (Exception e) {
              throw new QueryExecuterException("QueryExecuterException Err!"+ e.getMessage()) ;
            }

      stmt = con.createStatement();
      ResultSet rs2;
      try {
          rs2 = stmt.executeQuery(sql);
      } catch (Exception e) {
          try {
              stmt.close();
          } catch (Exception ignore) {
          }
          throw e;
      }
      return rs2;
    }

   public  long getStartTime() {
        return startTime;
   }
}
