/*
 * Holds one pooled connection and runs configured data operations through DoExecuter handlers made
 * by DoFactory. makeConnection or openConnection takes a PooledConnection from DbConnectionPool,
 * and makeConnection also sets auto-commit to match needTran. executeByRequest runs each id in the
 * request's QueryConfig on the connection it is given. The batch methods share one executor,
 * doExecuterB. commit and rollback act only when auto-commit is off. close hands the connection
 * back as idle with auto-commit restored, while release returns it through releaseConnection.
 */
package com.valbetro.qo.dbo;

import com.app.dbo.ejb.DoExecuter;
import com.valbetro.qo.util.DbConnectionPool;
import com.valbetro.qo.util.PooledConnection;
import com.valbetro.qo.util.QueryConfig;

import java.sql.Connection;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * 持有一个数据库连接，按请求执行单个或批量的数据库操作。
 */
public class DoController  implements java.io.Serializable{

	private String db_id="";
	  private Connection con=null;
	  private PooledConnection oneCon=null;
	  private boolean needTran=false;
		 /**
		  * The first addBatch after beginBatch creates this shared executor, and it is reused
		  * until beginBatch clears it.
		  */
		 DoExecuter doExecuterB=null;
	  private QueryConfig mainqc;
	  private DoRequestI req;
	  DoFactory df=null;
	  static Logger logger = Logger.getLogger(DoController.class.getName());  
	  
	  public DoController() {
		  df=new DoFactory();
	  }
		public void setConnection(Connection con) {
		  this.con = con;
	  }

	  public Connection getConnection() {
		  return con;
	  }

  boolean debugC=false;
	  /**
	   * 依次执行请求配置中的各个 do_id，返回累计的处理条数
	   */
	  public int executeByRequest(DoRequestI req,Connection con)throws Exception {
		  debugC=com.valbetro.qo.util.SysPara.getBoolConfig("debugConnection",false);
		  this.req = req;
		  mainqc = this.req.getQueryConfig();
		  ArrayList listTableBean = mainqc.getQueryIds();
		  int ir=0;
		  DoExecuter mainDoBean = null;
		  int i=0;
		  // Each id is written to the request's do_id before its handler is built, so afterwards
		  // do_id holds the last id.
		  for (int j = 0; j < listTableBean.size(); j++) {
			  String id = (String) listTableBean.get(j);
			  QueryConfig currentQueryConfig  = com.valbetro.qo.util.SysPara.
			   loadDoConfig(id);
				req.setParameter("do_id",id);
				mainDoBean = df.createHandler(currentQueryConfig,this.req,con);
				int  iresult=0;
				iresult = mainDoBean.executeUpdate2();
				// Only the first id can stop the run: zero rows there returns 0 at once and later
				// ids are skipped. For example, counts A=1 and B=0 add up to 1.
				if(iresult==0&&i==0){
					logger.error("docontrollbean getResultByReqTran fetch do_id="+id+" exec result cnt=0 ,will stop execute the aid");
					return iresult;
				}
			  
				ir=ir+iresult;
				i=i+1;
			 
		  }
		  return ir;
	  }

	  public int beginBatch()throws Exception {
			doExecuterB=null;
		  logger.debug("数据库操作beginBatch in doController="+this);

		 
		  	System.out.println("数据库操作beginBatch in doController ="+this);
		 
		  return 0;
	  }
	  public int addBatch(DoRequestI req,Connection con,DoResponseI res)throws Exception {
		this.req = req;
		
		String do_id=req.getParameter("do_id");
		logger.debug("docontrollbean addBatchByReqTran fetch do_id="+do_id);
		QueryConfig currentQueryConfig = com.valbetro.qo.util.SysPara.loadDoConfig(do_id);
		req.setParameter("do_id", do_id);
		// The handler is built from the first do_id only. Later calls reuse it whatever their
		// do_id, so beginBatch has to run before switching operations.
		if(doExecuterB==null){
			doExecuterB = df.createHandler(currentQueryConfig,this.req,con);
			logger.debug("docontrollbean addBatchByReqTran new doExecuterB"+doExecuterB);

				System.out.println("docontrollbean addBatchByReqTran new doExecuterB"+doExecuterB+"  doController="+this);
			
		}
		doExecuterB.addBatch();
		String _select_="";
		
		// The executor's last SQL goes to the response as _select_, with "" when there is none.
		_select_=doExecuterB.getLastSql();

		if(_select_==null)_select_="";
		res.setParameter("_select_",_select_);

		return 0;
	  }

		public int[] execBatch(DoRequestI req,Connection con)throws Exception {
			this.req=req;
			// Without a prior addBatch this returns an empty array instead of throwing.
			if(doExecuterB==null){
				logger.error("docontrollbean execBatchByReqTran doExecuterB=null,可能没做addbatch就直接做execbatch了");
				return new int[0];
			}

			int[] doRet = doExecuterB.executeBatch();

		return doRet;
		
	  }

	  public int clearBatch(DoRequestI req,Connection con)throws Exception {
		this.req=req;
		if(doExecuterB==null){
			logger.error("docontrollbean clearBatchByReqTran doExecuterB=null");
			return 0;
		}

		doExecuterB.clearBatch();


		return 0;
	  }


	  public void openConnection() throws  Exception {

				// Takes a connection from the pool for database id "" only when none is held. An
				// existing connection is kept whatever its database.
				if(oneCon==null)
				{
					oneCon=com.valbetro.qo.util.DbConnectionPool.getConnection("");
					con=oneCon.connection;
				
				 }

	  }
	
	
	public void  makeConnection(String db_id,boolean needTran)throws Exception{
		
	
		debugC=com.valbetro.qo.util.SysPara.getBoolConfig("debugConnection",false);
	if(debugC) logger.debug("doController makeConnectionTran db_id="+db_id+"  begin this="+this+" oneCon="+oneCon);

		// Asking for a different db_id closes the held connection first, so a new one is fetched
		// below.
		if(!this.db_id.equals(db_id)&&oneCon!=null){
			close();
			this.db_id="";
		}//换成另一个数据库时先关闭原来的连接
		if(oneCon==null)	{
			oneCon=com.valbetro.qo.util.DbConnectionPool.getConnection(db_id);
			this.db_id=db_id;
			con=oneCon.connection;
		
		}
		if(debugC) logger.debug("makeConnectionTran finish this="+this+" oneCon="+oneCon);


		this.needTran=needTran;
		// Auto-commit is brought in line with needTran. A failure to start a transaction gives the
		// connection back and is thrown; a failure to leave one is only logged.
		if(!con.getAutoCommit()&&!needTran){
			try { 
				con.setAutoCommit(true);
			}
			catch (Exception e){
				logger.error(e);
			}	

		}
		// A failure to turn off auto-commit releases the connection and rethrows, leaving con
		// null.
		if(needTran&&con.getAutoCommit()){
			try { 
				con.setAutoCommit(false);
			}
			catch (Exception e){
				logger.error(e);
				release();
				throw e;
			}	
		}
	}

	public Connection getCurrentConnection(){
		
		 return con;  

	}

	/**
	 * In auto-commit mode commit and rollback do nothing.
	 */
	public void commit()throws  Exception{	
		if(!con.getAutoCommit()){
			con.commit();
		}
	}

	  public void rollback() throws  Exception{	
		if(!con.getAutoCommit()){
			con.rollback();
		}
	  }

  public void release() {
	releaseOwnedConnection();

  }

	/**
	 * The references are cleared even if the pool call throws, so the controller never keeps a
	 * connection it may already have given back.
	 */
	private void  releaseOwnedConnection() {
	
    		try{
			    DbConnectionPool.releaseConnection(oneCon); 
		    	oneCon=null;
    		}catch(Exception e){
				oneCon=null;
    		}
			con=null;
		
	}
  public void close() {
	closeOwnedConnection();

  }

	private void  closeOwnedConnection() {
	
    		try{
			    // Auto-commit is turned back on before the connection goes idle, so the next user
			    // does not inherit an open transaction.
			    if(!con.getAutoCommit()) con.setAutoCommit(true);
			    DbConnectionPool.setIdleConnection(oneCon); 
		    	oneCon=null;
    		}catch(Exception e){
				oneCon=null;
    		}
			con=null;
		
	}
    /**
     * A connection still held at collection time is handed back to the pool as idle.
     */
    protected void finalize() {
 	try{
 		 super.finalize();
 	}catch(Throwable e){}
 		try{	
 			if(oneCon!=null)
 				DbConnectionPool.setIdleConnection(oneCon);
 		}catch(Exception e){
 			
 		}
	}  
}
