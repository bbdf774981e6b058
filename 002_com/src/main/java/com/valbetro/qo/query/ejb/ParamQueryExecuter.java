/*
 * Runs a configured query as a callable statement with values taken from the request.
 * executeQuery2 has CallStatementBuilder build the SQL through StatementDriver, prepares it, binds
 * one parameter per configured condition and executes it. Build errors are rethrown as
 * QueryExecuterException, while binding or execution errors close the statement first. On success
 * the statement stays open under the returned ResultSet, and the caller owns closing it.
 */
package com.valbetro.qo.query.ejb;

import com.valbetro.qo.query.exception.QueryExecuterException;
import com.valbetro.qo.util.DbConfigBean;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.ConCodeValue;
import com.valbetro.qo.web.QueryRequestI;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ParamQueryExecuter implements QueryExecuter {
    QueryConfig config;
    QueryRequestI request;
    Connection con;
 
    static Logger logger = Logger.getLogger(ParamQueryExecuter.class.
                                        getName());
    long startTime=0;

    public ParamQueryExecuter(QueryConfig config, QueryRequestI request,
                              Connection con) {
        this.config = config;
        this.request = request;
        this.con = con;
    }

    public ResultSet executeQuery2() throws Exception {
        String sql = null;
        CallableStatement pStmt=null;

        try {
            CallStatementStep sb = new CallStatementBuilder(config, request);
            StatementDriver sd = new StatementDriver(sb);
            sd.runSteps();
            sql = sb.toSql();
            logger.debug("QueryExecuterForP select ="+sql);
            // startTime is taken after the SQL is built and before execution, so getStartTime
            // reports zero until a build has succeeded.
            startTime=System.currentTimeMillis();
        }catch (Exception e) {
             throw new QueryExecuterException("QueryExecuterExeception Err!" +
                 e.getMessage()) ;
        }
        pStmt = con.prepareCall(sql);
        ResultSet rs2;
        try {
            bindParameters(pStmt);
            rs2 = pStmt.executeQuery();
        } catch (Exception e) {
            try {
                pStmt.close();
            } catch (Exception ignore) {
            }
            throw e;
        }
        return rs2;

    }
   public long getStartTime() {
        return startTime;
       }
   /**
    * Parameter positions follow the order of config.getConditions, one index per condition,
    * starting at 1. The index advances even when a condition's type matches no branch and nothing
    * is bound.
    */
   private void bindParameters(CallableStatement pst) {
        int i=1;
        String s;
        String s2="%";
        ArrayList al;
        ArrayList conlist= new ArrayList();
        try {
            al  = config.getConditions();
            for (int j = 0; j < al.size(); j++) {
                DbConfigBean dcb = (DbConfigBean) al.get(j);
                s = request.getParameter(dcb.ip);
                logger.debug("QueryControlBean getpara " + dcb.ip + " s="+ s);
                if( s==null) s="";
                // Only non-blank inputs are recorded for the session list, in condition order.
                if( s.trim().length()>0)  {
                    conlist.add(new ConCodeValue(dcb.ip,s));
                }
                if( (dcb.user.equalsIgnoreCase("char") )  && ( s.trim().length()>0)) {
                    logger.debug("string i=" + i + " s=" + s);
                    pst.setString(i,s);
                }
                // A blank char condition binds the % wildcard in place of an empty string.
                if( (dcb.user.equalsIgnoreCase("char") )  && ( s.trim().length()==0)){
                    s=s2;
                    logger.debug("s=null set to %,string i=" + i + " s=" + s);
                    pst.setString(i,s);
                }
                if( (dcb.user.equalsIgnoreCase("int") )  && ( s.trim().length()>0)){
                     logger.debug("int i=" + i + " s=" + s);
                    pst.setInt(i,Integer.valueOf(s).intValue());
                }
                if( (dcb.user.equalsIgnoreCase("long") )  && ( s.trim().length()>0)){
                     logger.debug("long i=" + i + " s=" + s);
                    pst.setLong(i,Long.valueOf(s).longValue());
                }
                if( (dcb.user.equalsIgnoreCase("datetime") )  && ( s.trim().length()>0)){
                    logger.debug("date i=" + i + " s=" + s);
                    // Slashes and backslashes become dashes so that java.sql.Date.valueOf can
                    // parse the value; for example, 2003/5/7 becomes 2003-5-7.
                    s=s.replace('/','-');
                    s=s.replace('\\','-');
                    logger.debug("date i=" + i + " s=" + s);
                    pst.setDate(i,java.sql.Date. valueOf(s));
                }
                if( (dcb.user.equalsIgnoreCase("numeric") )  && ( s.trim().length()>0)){
                    logger.debug("numeric i=" + i + " s=" + s);
                    pst.setBigDecimal(i,new BigDecimal(s));
                }
                // Blank typed values bind SQL NULL of the matching type; blank char values were
                // already bound to %.
                if( s.trim().length()==0 ) {
                    if( dcb.user.equalsIgnoreCase("int") ) pst.setNull(i,Types.INTEGER);
                    if( dcb.user.equalsIgnoreCase("long") ) pst.setNull(i,Types.BIGINT);
                    if( dcb.user.equalsIgnoreCase("datetime") ) pst.setNull(i,Types.DATE);
                    if( dcb.user.equalsIgnoreCase("numeric") ) pst.setNull(i,Types.NUMERIC);
                }
                i++;
            }
            //set the con_al ,store condition input information.
            if (request.getSession()!=null) request.getSession().setAttribute("con_al",conlist);
          } catch (Exception e2) {
               logger.error("querycontrolbean setparaForP error!" + e2.getMessage(), e2);
               // Any failure, including a malformed number or date, surfaces as
               // IllegalArgumentException with the cause attached, and con_al is then not stored.
               throw new IllegalArgumentException("querycontrolbean setparaForP error!" + e2.getMessage(), e2);
           }
   }
}
