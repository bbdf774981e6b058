/*
 * Runs configured SQL operations through DoExecuter objects on one pooled connection.
 * makeConnection or openConnection must come first, and makeConnection also sets auto-commit by
 * whether a transaction is wanted. After that, either executeQueries runs each query id in the
 * request's config, or addBatch calls feed one kept executer that execBatch or clearBatch then
 * finishes. commit and rollback act only while auto-commit is off, and release or close gives the
 * holder back to DbConnectionPool.
 */
package com.valbetro.qo.dbo;

import com.app.dbo.ejb.DoExecuter;
import com.valbetro.qo.util.ConnectionHolder;
import com.valbetro.qo.util.DbConnectionPool;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/*提交的sql语句数据库操作的控制类，此类为sql语句的执行类对象外层，
主要是用于在sql语句进行事务时，提供从联接管理类ConnectionHolder中获得联接，
并把ConnectionHolder中的联接提供给,执行类对象DoExecuter，
同时设置联接的自动提交方式，调用执行类对象的sql语句的execute，batch，
释放连接，关闭连接的方法等。
*/
public class DoController implements  Serializable {
	/**
	 * Database id of the current holder; makeConnection compares it against the requested id to
	 * decide whether the holder can be reused.
	 */
	private String db_id="";
	private Connection con=null;
	private ConnectionHolder oneCon=null;
	private boolean needTran=false;
	/**
	 * Created by the first addBatch and reused by later batch calls until resetExecuter clears it.
	 */
	DoExecuter doExecuterB=null;
	private QueryConfig mainqc;
	private DoRequestI req;
	DoFactory df=null;
	static Logger logger=Logger.getLogger(DoController.class.getName());
	boolean debugC=false;
	
	public DoController() {
		df=new DoFactory();
	}
	public void setConnection(Connection cn) {
		con=cn;
	}
	public Connection getConnection() {
		return con;
	}
	
	/**
	 * Uses the con argument, not the field. Example: ids q1,q2,q3 returning 2,0,3 give 5, because
	 * a zero ends the loop only at the first query.
	 */
	public int executeQueries(DoRequestI req,Connection con)throws Exception {
		 debugC=SysPara.getBoolConfig("debugConnection",false);
		 DoExecuter execb=null;
		 String _log_=req.getParameter("_log_");
		 // The logger is static, so the level set here holds for every instance until another call
		 // sets it.
		 if(_log_!=null && _log_.equals("0"))logger.setLevel(Level.INFO);
		 else logger.setLevel(Level.DEBUG);
		 this.req=req;
		 mainqc=this.req.getQueryConfig();
		 ArrayList al=mainqc.getQueryIds();
		 int cnt=0;
		 Object oid=null;
		 int mi=0;
		 int tmpi=0;
			 for(int i=0;i<al.size();i++) {
			  oid=al.get(i);
			  String sid=(String)oid;
			  QueryConfig qc=SysPara.loadDoConfig(sid);
			  // Each executer reads its own id from do_id, which keeps the last id after the loop.
			  this.req.setParameter("do_id",sid);
			  if(debugC)logger.debug(new StringBuffer("docontrollbean getResultByReqTran fetch do_id=").append(sid).
			   append(" create excuter..").append(" con=").append(con).toString());
			  execb=this.df.createExecuter(qc ,this.req, con);	  
			  if(debugC)logger.debug(new StringBuffer("docontrollbean getResultByReqTran executeQuery do_id=").append(sid).
			   append(" excuter=").append(execb).append(" doController =").append(this).toString());  
			  tmpi=execb.execute();
			  // the first query returning no rows stops the whole chain
			  if(tmpi==0 && mi==0) {
			   	logger.error(new StringBuffer("docontrollbean getResultByReqTran fetch do_id=").append(sid).
			    append(" exec result cnt=0 ,will stop execute the aid").toString());
			    return tmpi;
			   }else {
				   cnt=cnt+tmpi;
			   }
			   mi++;
		}
	   return cnt;
	}
	
	public int resetExecuter()throws Exception {
	    this.doExecuterB=null;
	    return 0;
	}
	/**
	 * The executer is built once, from the first call's do_id and con, and later calls reuse it.
	 * Always returns 0; the executer's select value goes back as "_select_", with null becoming
	 * "".
	 */
	public int addBatch(DoRequestI req,Connection con,DoResponseI rs)throws Exception {
	  String _log_=req.getParameter("_log_");
	  logger.debug(new StringBuffer("docontrollbean addBatchByReqTran logf ").append(_log_).toString());
	  if(_log_!=null && _log_.equals("0"))logger.setLevel(Level.INFO);
	  else logger.setLevel(Level.DEBUG);	
	  this.req=req;
	  String doId=req.getParameter("do_id");
	  logger.debug(new StringBuffer("docontrollbean addBatchByReqTran fetch do_id=").append(doId).toString());
	  QueryConfig qc =SysPara.loadDoConfig(doId);
	  this.req.setParameter("do_id",doId);
	  if(this.doExecuterB==null) {
	     this.doExecuterB=this.df.createExecuter(qc,this.req, con);
	     logger.debug(new StringBuffer("docontrollbean addBatchByReqTran new doExecuterB").append(doExecuterB).toString());
	     System.out.println(new StringBuffer("docontrollbean addBatchByReqTran new doExecuterB").append(doExecuterB)
	     .append("  doController=").append(this).toString());
	  }
	  this.doExecuterB.addToBatch();
	  int ret=0;
	  String _select_="";
	  _select_=this.doExecuterB.getSelectValue();
	  if(_select_==null)_select_="";
	  rs.setParameter("_select_",_select_);
	  return ret;
	}
	
	/**
	 * Returns an empty array when no addBatch has created an executer yet.
	 */
	public int[] execBatch(DoRequestI req,Connection con)throws Exception {
	  int[] ret=null;
	  String _log_=req.getParameter("_log_");
	  logger.debug(new StringBuffer("docontrollbean execBatchByReqTran logf ").append(_log_).toString());
	  if(_log_!=null && _log_.equals("0"))logger.setLevel(Level.INFO);
	  else logger.setLevel(Level.DEBUG);
	  this.req=req;
	  if(this.doExecuterB==null) {
	  	logger.error(new StringBuffer("docontrollbean execBatchByReqTran doExecuterB=null,可能没做addbatch就直接做execbatch了").toString());
	  	return new int[0];
	  }
	  
	  ret= this.doExecuterB.executeBatch();
	  return ret;
	}
	
	public int clearBatch(DoRequestI req,Connection con)throws Exception {
	  int ret=0;
	  String _log_=req.getParameter("_log_");
	  if(_log_!=null && _log_.equals("0"))logger.setLevel(Level.INFO);
	  else logger.setLevel(Level.DEBUG);
	  this.req=req;
	  if(this.doExecuterB==null) {
	  	logger.error("docontrollbean clearBatchByReqTran doExecuterB=null");
	  	return ret;
	  }
	  this.doExecuterB.clearBatch();
	  return ret;
	}
	/**
	 * Fetches with an empty db id and leaves db_id and auto-commit as they are.
	 */
	public void openConnection()throws Exception {
	   if(this.oneCon==null) {
 	     this.oneCon=DbConnectionPool.getConnection("");
 	     con=this.oneCon.connection;
	   }
	}
	public void makeConnection(String db_id,boolean needTran)throws Exception {
	   debugC=SysPara.getBoolConfig("debugConnection",false);
	   if(debugC) logger.debug(new StringBuffer("doController makeConnectionTran this.db_id=").append(this.db_id)
	      .append(" db_id=").append(db_id).append("  begin this=").append(this).append(" oneCon=").append(this.oneCon).toString());
	   // With "a" held, a call for "b" closes the holder and fetches one for "b"; a call for "a"
	   // keeps the same holder.
	   if(this.db_id!=null && db_id!=null && !this.db_id.equals(db_id) && this.oneCon!=null) {
           this.close();
           this.db_id="";
	   }
	   if(this.oneCon==null) {
 	       this.oneCon=DbConnectionPool.getConnection(db_id);
 	       this.db_id=db_id;
 	       con=this.oneCon.connection;
 	   }
 	   if(debugC)logger.debug(new StringBuffer("makeDoConnection1 this=").append(this).append(" oneCon=").append(this.oneCon).append(" con=").append(con).toString());
	   // Recovers con from the holder if it was cleared, for example by setConnection(null).
	   if(this.oneCon!=null && this.con==null) {
	     con=this.oneCon.connection;
	     logger.debug(new StringBuffer("makeDoConnection1 this=").append(this).append(" oneCon=").append(this.oneCon).append(" set con=").append(con).toString()); 
	   }
 	   this.needTran=needTran;
 	   try {
 	       // A reused connection may still have auto-commit off from an earlier transaction; a
 	       // failure here is only logged.
 	       if(this.con!=null && !this.con.getAutoCommit() && !this.needTran) this.con.setAutoCommit(true);
 	   }catch(Exception ex0) {
		   logger.error(new StringBuffer(" setAutoCommit1 ").append(ex0).toString());
	   }
	   try {
 	       // If the transaction cannot start, the connection goes back to the pool before the
 	       // exception is rethrown.
 	       if(this.needTran && this.con!=null && this.con.getAutoCommit()) this.con.setAutoCommit(false);
 	   }catch(Exception ex0) {
		   logger.error(new StringBuffer("setAutoCommit2 ").append(ex0).toString());
		   this.release();
		   throw ex0;
	   }
	   if(debugC) logger.debug(new StringBuffer("get connection=").append(this.con).append(" ok").toString());
	}
	
	public Connection getCurrentConnection() {
	  return this.con;
	}
	/**
	 * con is dereferenced directly, so a connection must be set first.
	 */
	public void commit()throws Exception {
	  if(!this.con.getAutoCommit())this.con.commit();
	}
	public void rollback()throws Exception {
	  if(!this.con.getAutoCommit())this.con.rollback();
	}
	
	public void release() {
	  this.returnConnection();
	}
	/**
	 * If the pool call throws, the holder stays set but con is still cleared.
	 */
	private void returnConnection() {
	      try {
	        DbConnectionPool.releaseConnection(oneCon);
            this.oneCon=null;
	      }catch(Exception ex) {
	      	
	      }
	      this.con=null;
	}
	public void close() {
	   this.closeConnection();
	}
	/**
	 * Unlike returnConnection, this clears the holder even when the pool call fails.
	 */
	private void closeConnection() {
	    try {
	     	DbConnectionPool.setIdleConnection(oneCon);
	        this.oneCon=null;
	    }catch(Exception exx) {
	        this.oneCon=null;
	    }
	    this.con=null;
	}
	/**
	 * A holder never given back by release or close goes to setIdleConnection when the object is
	 * collected.
	 */
	protected void finalize() {
	    try {
	    	super.finalize();
	   }catch(Throwable ey) {
	   }
	   try {
	   	  if(this.oneCon!=null)DbConnectionPool.setIdleConnection(oneCon);
	   }catch(Exception ex) {
	   	
	   }
	}
}
