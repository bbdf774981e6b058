/*
 * Runs DOs through a DoServiceExec worker, which may be borrowed from and returned to an idle pool
 * kept by the registered ClassServerThread. Calls go in order: constructor, then execute or the
 * batch methods, then close. close hands the worker back and nulls it, so a later execute call
 * fails. All batch and connection methods delegate directly to the worker.
 */
package com.valbetro.qo.dbo;

import com.app.dbo.ejb.DoServiceExec;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.ClassServerThread;

import java.sql.Connection;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>Description: DO-Service服务类，通过此类可以执行DO；
 * 使用方法:构造函数，execute,close</p>
 */

public class DoService
{
	static Logger logger =
	Logger.getLogger(DoService.class.getName());
	DoServiceExec worker=null;
	ClassServerThread serverThread = null;
	/**
	 * Workers whose count has reached this limit are not pooled on close.
	 */
	int maxIdleCount = 50;
	public DoService()
	{
	   try{
           // Reuses an idle, reset DoServiceExec pooled under "Do" when possible. Errors are
           // logged and rethrown, so a constructed service always has a worker.
           serverThread = (ClassServerThread)BeanManager.getServerByName("ClassServerThread");
           if(serverThread==null){
           	  // No pool server is registered, so a fresh worker is used and close will not pool
           	  // it.
           	  worker = new DoServiceExec();
           }else{
           	   DoServiceExec idle = (DoServiceExec)serverThread.getIdle("Do");
           	   if(idle!=null){
           		 idle.resetCount();
           		 worker = idle;
           	   }else{
           	       worker = new DoServiceExec();
           	   }
           }
	   }catch(Exception e){
	   	 logger.error(new StringBuffer("DoService construnction Err! "
	   	 ).append("\t").append(e).toString());
	   	 throw new RuntimeException("DoService construction failed", e);
	   }
	}
	public void close()throws Exception
	{
	  if(worker==null)return;
      try{
  	       if(serverThread != null){
  	       	 // For example, a worker with count 49 goes back to the pool, while one at 50 is
  	       	 // discarded.
  	       	 if(worker.count<maxIdleCount){
  	       	 	serverThread.addIdle("Do",worker,Level.DEBUG);
  	       	 }
  	       }
	  }catch(Exception e){
      	// Pool errors are only logged, so close still clears the worker.
      	logger.error(new StringBuffer("DoService close Err! "
      	).append("\t").append(e).toString());
      }
	  worker=null;
	}
	public int execute(DoRequestI httpRequest,DoResponseI httpResponse)throws Exception
	{
		if(worker==null)throw new Exception("不可重复调用,已经Close");
	    return worker.execute(httpRequest,httpResponse);
	}

   public int addBatch(DoRequestI httpRequest,DoResponseI httpResponse)throws Exception
   {
   	    return worker.addBatch(httpRequest,httpResponse);
   }

   public int beginBatch(DoRequestI httpRequest,DoResponseI httpResponse)throws Exception
   {
   	    return worker.beginBatch(httpRequest,httpResponse);
   }
   public int rollbackBatch(DoRequestI httpRequest,DoResponseI httpResponse)throws Exception
   {
   	    return worker.rollbackBatch(httpRequest,httpResponse);
   }
   public int commitBatch(DoRequestI httpRequest,DoResponseI httpResponse)throws Exception
   {
   	    return worker.commitBatch(httpRequest,httpResponse);
   }
   public int[] exeBatch(DoRequestI httpRequest,DoResponseI httpResponse)throws Exception
   {
   	    return worker.execBatch(httpRequest,httpResponse);
   }
   public int clearBatch(DoRequestI httpRequest,DoResponseI httpResponse)throws Exception
   {
   	    return worker.clearBatch(httpRequest,httpResponse);
   }
    public void setCon(Connection con){
        // Acts on the current worker only, so it must be called between construction and close.
        worker.setConnection(con);
    }

    public Connection getCon(){
        return worker.getConnection();
    }
}
