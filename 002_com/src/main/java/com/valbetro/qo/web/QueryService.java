/*
 * Facade that obtains a QueryServiceExec and forwards each query call to it. The constructor
 * borrows an idle executor named Query from the ClassServerThread registered with BeanManager and
 * bumps its use count, or creates a new executor when there is no server thread or no idle one.
 * close hands the executor back to the idle pool and nulls it. Each query method first checks the
 * executor, so a closed service, or one whose construction failed, throws instead of querying; the
 * usable order is construct, query, close.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.query.ejb.QueryServiceExec;
import com.valbetro.qo.util.MyHashMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class QueryService
{
    /**
     * Null when construction failed and after close; every query method throws while it is null.
     */
    QueryServiceExec executor=null;
    static Logger logger = Logger.getLogger(QueryService.class.getName());
    ClassServerThread  serverThread = null;
    /**
     * Executors used this many times or more are not pooled again by close: useCount 99 goes back,
     * 100 is dropped.
     */
    int maxIdle=100;

  public QueryService()
  {
      try {
          serverThread = (ClassServerThread)BeanManager.getServerByName("ClassServerThread");
          // With no registered server thread there is no pool, so this instance gets a fresh
          // executor of its own.
          if (serverThread==null)
          {
             executor = (QueryServiceExec)new QueryServiceExec();
          }
          else
          {
					  executor =(QueryServiceExec)serverThread.getIdle("Query");
					  if (executor==null)
						  executor = (QueryServiceExec)new QueryServiceExec();
					  else
					  {
						// Only reused executors have their count bumped here.
						executor.bumpUseCount();
					  }
			}

      }catch(Exception e)
      {
          // Construction errors are only logged; the executor can stay null, and query calls then
          // throw.
          logger.error("QueryService construnction Err! \t"+e);
      }
  }

  public void close() throws Exception
  {
	   // Closing twice, or closing after construction failed, does nothing.
	   if(executor==null)
		  return;
      try {
    	  // Without a server thread the executor is simply dropped; pool errors are logged and the
    	  // executor is still released below.
    	  if(serverThread!=null )
          {
    		if(executor.useCount<maxIdle)
                serverThread.addIdle("Query",executor,Level.DEBUG);
          }
      }catch(Exception e)
      {
          logger.error("QueryService close Err! \t"+e);
      }
      // Cleared even when returning it to the pool failed, which is what makes later calls throw.
      executor=null;
  }

    /**
     * The Tran variants pass the caller's Connection on to the executor together with the request.
     */
    public  String getOneFieldValueTran(QueryRequestI request,
                                    Connection conn,
                                    String defaultValue) throws Exception
    {
        if(executor==null)
            throw new Exception("不可重复调用,已经Close");
        return  executor.queryValueWithConnection(request,
                                              conn,
                                              defaultValue
                                              );
    }

    public  String getOneFieldValue(QueryRequestI request,
                                    String defaultValue) throws Exception
    {
        if(executor==null)
            throw new Exception("不可重复调用,已经Close");
        
			    return  executor.queryValue(request,
                                              defaultValue
                                              );
    }
    
    public MyHashMap getOneRowValueTran(
                                        QueryRequestI request,
                                        Connection conn,
                                        String defaultValue) throws Exception
    {
        if(executor==null)
            throw new Exception("不可重复调用,已经Close");
        return executor.queryRecord(
                                        request,
                                        conn,
                                        defaultValue
                                        );
    }
    
    /**
     * Same as getOneRowValueTran but forwarded to queryFirstRecord.
     */
    public MyHashMap getFirstRowValueTran(
                                        QueryRequestI request,
                                        Connection conn,
                                        String defaultValue) throws Exception
    {


        if(executor==null)
            throw new Exception("不可重复调用,已经Close");
        return executor.queryFirstRecord(
                                        request,
                                        conn,
                                        defaultValue
                                        );
    }

    public MyHashMap getOneRowValue(
                                        QueryRequestI request) throws Exception
    {
        if(executor==null)
            throw new Exception("不可重复调用,已经Close");
        return executor.queryRecordSingle(
                                              request
                                              );
    }

    public MyHashMap getFirstRowValue(
                                        QueryRequestI request) throws Exception
    {
        if(executor==null)
            throw new Exception("不可重复调用,已经Close");
        return executor.queryFirstRow(
                                      request
                                      );
    }

  public ArrayList getMultipleRows(
                                      QueryRequestI request) throws Exception
  {
      if(executor==null)
          throw new Exception("不可重复调用,已经Close");
      return executor.queryRows(
                                     request
                                    );
  }
   
   
   
  public ResultSet getResultSet(QueryRequestI request) throws Exception
  {
      if(executor==null)
          throw new Exception("不可重复调用,已经Close");
      return executor.queryResultSet(
                                     request
                                    );
  }   
   
  public  ArrayList getMultipleRowsSplit(
                                      QueryRequestI request) throws Exception
 {
     if(executor==null)
         throw new Exception("不可重复调用,已经Close");
         return executor.queryPaged(
                                    request
                                   );
 }


  public  ArrayList getMultipleRowsTran(
                                      QueryRequestI request,
                                      Connection conn) throws Exception
  {
      if(executor==null)
          throw new Exception("不可重复调用,已经Close");
      return executor.queryRowsWithConnection(request,
                                              conn);
  }



  /**
   * Unlike the query methods, the connection accessors do not check the executor, so they must be
   * called before close.
   */
  public void setCon(Connection nextStmt)
  {
      executor.setConnection(nextStmt);
  }

  public Connection getCon()
  {
      return executor.getConnection();
  }
  
  
  /**
   * TableInfo calls this with a qo_tableinfo request to get a table's column map.
   */
  public HashMap getTableInfo(QueryRequestI request)throws Exception
  {
      if(executor==null)
            throw new Exception("不可重复调用,已经Close");
      return  executor.queryTableMeta(request);
  }

}
