/*
 * Runs configured queries on a pooled database connection and turns their rows into lists of maps
 * for pages. A caller passes a request, and makeConnection borrows a ConnectionHolder from
 * DbConnectionPool for the request's db id. Each ...Tran method then loads a QueryConfig for every
 * query id of the request's main config and publishes the first query's field lists as request and
 * page attributes. It runs a QueryExecuter and then collects rows, returns the last ResultSet, or
 * reads column metadata. On success the connection goes back to the pool as idle, and on an
 * exception it is released; con, oneCon and db_id carry the held connection from one call to the
 * next.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.query.ejb.QueryExecuter;
import com.valbetro.qo.query.exception.InvalidParameterException;
import com.valbetro.qo.util.ConnectionHolder;
import com.valbetro.qo.util.DField;
import com.valbetro.qo.util.DbConnectionPool;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.QueryConfigException;
import com.valbetro.qo.util.QueryConfigField;
import com.valbetro.qo.util.SysPara;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class QueryController implements Serializable
{
	/**
	 * Raw JDBC connection of oneCon, passed as con2 to the ...Tran methods; setIdleConnection
	 * clears it.
	 */
	private Connection con 					= null;
  /**
   * Pool key that oneCon was borrowed for; makeConnection compares it with the next request's key
   * to decide whether to switch.
   */
  private String db_id 						= "";
	/**
	 * Non-null while a pooled connection is borrowed; makeConnection reuses it instead of
	 * borrowing again.
	 */
	private ConnectionHolder oneCon = null;
	/**
	 * qc is the config of the query currently being run, while mainqc is the request's top-level
	 * config that lists the query ids and drives export and customizing.
	 */
	private QueryConfig qc;
	private QueryConfig mainqc;
	private QueryRequestI req;
	/**
	 * Builds the executer for each query and the exporter and customizer for the combined result.
	 */
	QueryFactory qf = null;
	/**
	 * Re-read from the debugConnection setting on every getResultByReq call; when true it also
	 * forces DEBUG logging in getResultByReqTran.
	 */
	boolean debug = false;
	static Logger log = Logger.getLogger(QueryController.class.getName());	
  public QueryController()
	{
		qf = new QueryFactory();
	}
	/**
	 * Replaces only con, not oneCon, so a held oneCon is still what gets returned to the pool.
	 */
	public void setConnection(Connection icon)
	{
		con = icon;
	}
	public Connection getConnection()
	{
		return con;
	}

	public ArrayList executeQuery(QueryRequestI req) throws QueryConfigException, InvalidParameterException,Exception
	{
		ArrayList lvarReturn = null;
		return lvarReturn;
	}

	/**
	 * Borrows a connection, collects every query's rows through getResultByReqTran, and returns
	 * the connection to the pool as idle.
	 */
	public ArrayList getResultByReq(QueryRequestI req) throws QueryConfigException, InvalidParameterException,Exception
	{
		debug = SysPara.getBoolConfig("debugConnection",false);
		if (debug) log.debug("***********"+this+" makeconnection con= "+con+" oneCon= "+oneCon+" old db_id="+db_id+" new db id="+req.getDbId());
		makeConnection(req.getDbId());
		if (debug) log.debug("makeconnection ok ");
    ArrayList lvarReturn = null;
		try
		{
		  lvarReturn = getResultByReqTran(req,con);
			String qid = req.getQid();
		}
		catch (Exception e)
		{
			log.error("querycontrollbean getResultByReq  "+e);
			// A failed run goes through releaseConnection instead of the idle path, and the
			// original exception is rethrown.
			releaseConnection();
			throw(e);
		}
		if (debug) log.debug("querycontrollbean setIdleConnection");
		// Reached only when the run succeeded.
		setIdleConnection();
		return lvarReturn;
	}


	public ResultSet getResultSetByReq(QueryRequestI req) throws QueryConfigException, InvalidParameterException,Exception
	{
		makeConnection(req.getDbId());
		
    ResultSet lvarReturn = null;
		try
		{
		  lvarReturn = getResultSetByReqTran(req,con);
		} 
		catch (Exception e)
		{
			log.debug("querycontrollbean getResultByReq2 "+e);
			releaseConnection();
			throw(e);
		}
		// the connection stays with this controller while the caller reads the result set; its next query gives it back
		return lvarReturn;
	}


/**
 * Turns a field label of the form "m:root:code" or "dim:root:code" into a name looked up from
 * MBean or DimBean; DimBean also receives the HTTP request. Each bean is created once and cached
 * in BeanManager under "m" or "ad". Any other text, a blank lookup result, or a value with no
 * inner colon comes back unchanged. For example, "m:A:B" gives root "A" and code "B", while "m:AB"
 * is returned as is.
 */
String resolveValue(String parm,QueryRequestI req) throws Exception
{
	if (parm == null) return parm;
	String ktype = null;
 	// The length test needs at least one character after the root, so "m:x" (trimmed length 3) is
 	// returned unchanged.
 	if (parm.startsWith("m:") && parm.trim().length() > 3)
	{
	    ktype = "m";
      MBean mb = (MBean)BeanManager.getBean(ktype);
			if (mb == null) 
			{
				mb = new MBean();
				BeanManager.setBean(ktype,mb);
			}
      String value = parm.substring(2);
			if (value == null) return null;
			if (value.indexOf(":") == -1 ||  value.endsWith(":") || value.startsWith(":"))
				return parm;
      // The split happens at the first colon, so "m:A:B:C" gives root "A" and code "B:C".
      String root = value.substring(0,value.indexOf(":"));
      String code = value.substring(value.indexOf(":")+1);
  		String lvarReturn = mb.getName(root,code);
			if (lvarReturn == null || lvarReturn.trim().length() == 0) return parm;
			return lvarReturn;
	}
	else if (parm.startsWith("dim:") && parm.trim().length() > 5)
	{
	    ktype = "ad";
      DimBean mb = (DimBean)BeanManager.getBean(ktype);
			if (mb == null) 
			{
				mb = new DimBean();
				BeanManager.setBean(ktype,mb);
			}
      String value = parm.substring(4);
			if (value == null) return null;
			if (value.indexOf(":") == -1 ||  value.endsWith(":") || value.startsWith(":"))
				return parm;
      String root = value.substring(0,value.indexOf(":"));
      String code = value.substring(value.indexOf(":")+1);
  		String lvarReturn = mb.getDimName(root,code,req.getHttpRequest());
			if (lvarReturn == null || lvarReturn.trim().length() == 0) return parm;
			return lvarReturn;
	}
	else return parm;
}


	/**
	 * Runs every query id of the request's main config on con2 and stores each result's rows as a
	 * list of MyHashMap under its sequence number. It then passes that map through the exporter
	 * and customizer built from mainqc. The first query alone defines the column headers that
	 * pages read from the request attributes and from the _myPage_ map.
	 */
	public  ArrayList getResultByReqTran(QueryRequestI req, Connection con2) 
					throws QueryConfigException,InvalidParameterException,Exception
  {
		if (debug) log.debug("querycontrollbean getResultByReqTran with con");
  	// "_log_"=0 lowers logging to INFO and anything else gives DEBUG; log is static, so the level
  	// set here applies to every controller.
  	String log_mode = req.getParameter("_log_");
		if (log_mode != null && log_mode.equals("0"))
		{
			log.setLevel(Level.INFO);
		}
		else log.setLevel(Level.DEBUG);
		if (debug) log.setLevel(Level.DEBUG);
  	HashMap lvarReturn = new HashMap();
  	ResultSet rs = null;
    ArrayList al = new ArrayList();
  	ArrayList fieldal = new ArrayList();
  	ArrayList fieldnal = new ArrayList();
  	HashMap fieldW = new HashMap();
  	HashMap fieldTab = new HashMap();
  	HashMap fieldT = new HashMap();
  	String page_id = (String)req.getAttribute("_pageID_");
  	HashMap myPage = (HashMap)req.getAttribute("_myPage_");
		if (debug) log.debug("querycontrollbean 2 ");
  	String code_role = req.getParameter("_code_role_");
  	this.req = req;
  	mainqc = this.req.getQueryConfig();
		if (debug) log.debug("querycontrollbean 3 ");
  	// Exposes the request's qid as parameter query_id before any executer is built from the
  	// request.
  	this.req.setParameter("query_id",this.req.getQid());
		if (debug) log.debug("querycontrollbean getResultByReqTran query_id="+this.req.getQid());
  	ArrayList qids = mainqc.getQueryIds();
  	int iseq = 0;
  	int i1 = 0;
  	for (int iqid = 0;iqid < qids.size();iqid++)
  	{
			String query_id = (String)qids.get(iqid);
			if (debug) log.debug("querycontrollbean getResultByReqTran fetch query_id="+query_id);
			// Blank ids are skipped without advancing iseq, so the next real query still counts as
			// the first.
			if (query_id.trim().length() == 0) continue;
			qc = SysPara.loadQoConfig(query_id);
			if (debug) log.debug("querycontrollbean before execQuery query_id="+query_id+" qc "+qc);
			if (iseq == 0)  // build the field lists from the first query
  		{
  			ArrayList fields = qc.getFields();
  			for (int i = 0;i < fields.size();i++)
  			{
  				QueryConfigField qcf = (QueryConfigField)fields.get(i);
  				fieldal.add(qcf.code);				
  			 
  				String fname = qcf.name;
  				String ftype = qcf.type;
					fname = resolveValue(fname,req);
  				String fwidth = qcf.width;
					// These maps are keyed by the resolved display name, so two fields with the
					// same name share one width, tab and type entry, while fieldnal keeps both.
					if (fwidth != null) fieldW.put(fname,fwidth);
  				String ftab = qcf.tab;
					if (ftab != null) fieldTab.put(fname,ftab);
  				fieldnal.add(fname);
  				// A field with no type is treated as numeric.
  				if (ftype == null)
  					fieldT.put(fname,"numeric");
  				else
  					fieldT.put(fname,ftype);
  			}		
  			req.setAttribute("Field_AL",fieldal);
				req.setAttribute("Field_Name_AL",fieldnal);
  			req.setAttribute("Field_Width",fieldW);
  			req.setAttribute("Field_Type",fieldT);
  			req.setAttribute("Field_Tab",fieldTab);
				String tab_width = qc.getValue("tabwidth");
  			req.setAttribute("Tab_Width",tab_width);
  			if (myPage != null)
  			{
  				myPage.put("Field_AL",fieldal);
  				myPage.put("Field_Name_AL",fieldnal);
  				myPage.put("Field_Width",fieldW);
  				myPage.put("Field_Type",fieldT);
  				myPage.put("Field_Tab",fieldTab);
  				myPage.put("Tab_Width",tab_width);
  			}
  		}
  		QueryExecuter qe = qf.createExecuter(qc,req,con2);
			if (debug) log.debug("querycontrollbean after createExecuter");
  		rs = qe.executeQuery();
  		i1 = 0;
  		// Caps rows per query at maxPageRows (default 500). "_ignoreMaxPageRows_"=1 sets the cap
  		// to 0, which disables the check below. With 500, the loop breaks right after the 500th
  		// row is added.
  		int im = SysPara.getIntConfig("maxPageRows",500);
  		String  isFile = req.getParameter("_ignoreMaxPageRows_");
  		if (isFile != null && isFile.equals("1")) im = 0;
  		  ResultSetMetaData rsm = rs.getMetaData();
			  if (debug) log.debug("querycontrollbean after executeQuery rsm.getColumnCount()="+rsm.getColumnCount());
  		  ArrayList rsal = new ArrayList();
  		  while (rs.next())
  		  {
  		 	  MyHashMap dbdata = new MyHashMap();
  		 	  // 1-based row number stored as a string, for example "1" for the first row.
  		 	  dbdata.put("__qo_seq__",String.valueOf(i1 + 1));
  		 	  for (int i = 1;i <= rsm.getColumnCount();i++)
  		 	  {
  		 		  String fieldname = rsm.getColumnName(i);
  				  String value = rs.getString(fieldname);
  					// A column whose name ends in _df is expanded by DField.fillMap into the row
  					// instead of being stored under its own name, and it skips the role check.
  					if (fieldname.endsWith("_df"))
  					{
  						DField df1 = new DField(fieldname,value);
  						df1.fillMap(dbdata);
  						continue;
  					}
  		 		  // resolveRole may replace the value with "_NA_" when the caller's role is not
  		 		  // allowed for this field.
  		 		  dbdata.put(fieldname,this.resolveRole(qc,code_role,fieldname,value));
  		 	  }
  		 	  rsal.add(dbdata);
  		 	  i1++;
  		    if (im > 0 && i1 >= im)
  		    {
  			    log.error("querycontrollbean 超限,停止装载数据 maxPageRows="+im);
  			    break;
  		    }
  		}
		  String s = con2.toString();
  		// Keeps only the text after the first 32 characters of the connection's string form as a
  		// log label; shorter strings are used whole.
  		if (s.length() > 32) s = s.substring(32);

  		// Elapsed time is measured from the executer's start time. Over 1000 ms the unit text
  		// gains a "!", and over 60000 ms both timestamps are logged as well.
  		if (i1 == 0)
  		{
  			long tt = System.currentTimeMillis();
  			long ti = tt - qe.getStartTime();
				if (ti > 60000) log.debug("t="+tt+" starttime="+qe.getStartTime());
  			String unit = "毫秒";
  			if (ti > 1000) unit = unit+"!";
  			if (SysPara.lang == 0)
          log.debug("查询="+s+" 无记录 "+ti+unit);
        else log.debug("database query i=0 , no rows retrieved. cost="+(tt-qe.getStartTime())+"ms");
      }
  		else
  		{
  			long tt = System.currentTimeMillis();
  			long ti = tt - qe.getStartTime();
				if (ti > 60000) log.debug("t="+tt+" starttime="+qe.getStartTime());
  			String unit = "毫秒";
  			if (ti > 1000) unit = unit+"!";
  			if (log.isDebugEnabled() )
  			{
  				if (SysPara.lang == 0)
            log.debug("查询="+s+" "+i1+"行记录 "+(tt-qe.getStartTime())+unit);
          else log.debug("database query "+i1+" rows retrieved! cost="+(tt-qe.getStartTime())+"ms");
  			}
  		}
  		// A failure to close the result set is ignored so the remaining queries still run.
  		try
  		{
  			if (rs != null)
  				rs.close();
  		}
  		catch (Exception efinal)
  		{
  		}
  		// Rows of the n-th executed query are stored under key "n", starting at "0".
  		lvarReturn.put(String.valueOf(iseq),rsal);
      iseq++;
  	}
		if (debug) log.debug("  endGetQueryId");
  	HashMap hp = qf.createExporter(mainqc,req,con2).export(lvarReturn);
    al = qf.createCustomizer(mainqc,req,con2).customize(hp);
  	if (myPage != null)
  	{
  		myPage.put("ArrayList", al);
  	}
  	return al;
	}


  /**
   * Performs the same field setup as getResultByReqTran but keeps no rows. It runs each query in
   * turn and returns the last ResultSet still open, and the caller must read and close it while
   * the controller keeps the connection.
   */
  public  ResultSet getResultSetByReqTran(QueryRequestI req, Connection con2) 
					throws QueryConfigException,InvalidParameterException,Exception
  {
  	String log_mode = req.getParameter("_log_");
		if (log_mode != null && log_mode.equals("0"))
		{
			log.setLevel(Level.INFO);
		}
		else log.setLevel(Level.DEBUG);
  	HashMap lvarReturn = new HashMap();
  	ResultSet rs = null;
  	ArrayList fieldal = new ArrayList();
  	ArrayList fieldnal = new ArrayList();
  	HashMap fieldW = new HashMap();
  	HashMap fieldTab = new HashMap();
   	HashMap fieldT = new HashMap();
  	String page_id = (String)req.getAttribute("_pageID_");
  	HashMap myPage = (HashMap)req.getAttribute("_myPage_");
		log.debug("getResultByReqTran2 pageId="+page_id+" myPage="+myPage);
  	String code_role = req.getParameter("_code_role_");
  	this.req = req;
  	mainqc = this.req.getQueryConfig();
  	this.req.setParameter("query_id",this.req.getQid());
  	ArrayList qids = mainqc.getQueryIds();
  	int iseq = 0;
  	for (int iqid = 0;iqid < qids.size();iqid++)
  	{
			String query_id = (String)qids.get(iqid);
			qc = SysPara.loadQoConfig(query_id);
			if (iseq == 0)  // build the field lists from the first query
  		{
  			ArrayList fields = qc.getFields();
  			for (int i = 0;i < fields.size();i++)
  			{
  				QueryConfigField qcf = (QueryConfigField)fields.get(i);
  				fieldal.add(qcf.code);				
  			 
  				String fname = qcf.name;
  				String ftype = qcf.type;
					fname = resolveValue(fname,req);
  				String fwidth = qcf.width;
					if (fwidth != null) fieldW.put(fname,fwidth);
  				String ftab = qcf.tab;
					if (ftab != null) fieldTab.put(fname,ftab);
  				fieldnal.add(fname);
  				if (ftype == null)
  					fieldT.put(fname,"numeric");
  				else
  					fieldT.put(fname,ftype);
  			}		
  			req.setAttribute("Field_AL",fieldal);
				req.setAttribute("Field_Name_AL",fieldnal);
  			req.setAttribute("Field_Width",fieldW);
  			req.setAttribute("Field_Type",fieldT);
  			req.setAttribute("Field_Tab",fieldTab);
				String tab_width = qc.getValue("tabwidth");
  			req.setAttribute("Tab_Width",tab_width);
  			if (myPage != null)
  			{
  				myPage.put("Field_AL",fieldal);
  				myPage.put("Field_Name_AL",fieldnal);
  				myPage.put("Field_Width",fieldW);
  				myPage.put("Field_Type",fieldT);
  				myPage.put("Field_Tab",fieldTab);
  				myPage.put("Tab_Width",tab_width);
  			}
  		}
  		QueryExecuter qe = qf.createExecuter(qc,req,con2);
			log.debug("querycontrollbean before export  Query query_id="+query_id);
			// Closes the previous query's result set so only the final one stays open.
			try
			{
				if (rs != null)
					rs.close();
			}
			catch (Exception eprev)
			{
			}
  		rs = qe.executeQuery();
			ResultSetMetaData rsm = rs.getMetaData();
  		lvarReturn.put(String.valueOf(iseq),null);
      iseq++;
  	}
  	return rs;
	}


  /**
   * Returns "_NA_" when the field with this code lists roles and the caller's role is not among
   * them; otherwise returns the database value. A null role, a field without roles, or a column
   * that is not a configured field keeps the value. For example, roles "admin,mgr" become
   * ",admin,mgr," for the search: role "mgr" finds ",mgr," and keeps the value, while "ad" finds
   * no ",ad," and gives "_NA_".
   */
  private String resolveRole(QueryConfig qc,String coderole,String field_code,String dbValue) throws Exception
	{
		if (coderole == null) return dbValue;
    String rvalue = null;		
		ArrayList al = qc.getFields();
		for (int i = 0;i < al.size();i++)
		{
			QueryConfigField qcf = (QueryConfigField)al.get(i);
			String c = qcf.code;
			if (c != null && c.equals(field_code))
			{
				String roles = qcf.role;
				if (roles != null && roles.trim().length() > 0)
				{
					if (roles.trim().endsWith(",") == false) roles = roles.trim()+",";
					else roles = roles.trim();
					// Trailing commas are stripped from the caller's role, so "mgr," matches like
					// "mgr".
					int ipos = (","+roles).indexOf(","+coderole.trim().replaceAll(",$","")+",");
					if (ipos == -1) rvalue = "_NA_";
				}
			}
		}
		if (rvalue == null) rvalue = dbValue;
		return rvalue;
	}

	/**
	 * Switches pools only when both the held id and the new id are longer than one character and
	 * differ. In that case the held connection goes idle and a new one is borrowed; for example,
	 * held "A1" with requested "B2" switches. A one-character id never triggers a switch, so any
	 * held connection is reused.
	 */
	public synchronized void makeConnection(String db_id2) throws Exception
	{
		if (debug) log.debug("querycontroller makeConnection ..db_id="+db_id2+" oneCon="+oneCon);
		if (this.db_id.trim().length() > 1 && db_id2.trim().length() > 1 && this.db_id.equals(db_id2) == false)
		{
			setIdleConnection();
			this.db_id = "";
		}
		if (oneCon == null)
		{
			oneCon = DbConnectionPool.getConnection(db_id2);
			db_id = db_id2;
			con = oneCon.connection;
			if (debug) log.debug(" makeConnection  this="+this+" db_id="+db_id2+" oneCon="+oneCon+" con="+oneCon.connection);
		}
		else
		{
			if (debug) log.debug(" makeConnection reUse this="+this+" db_id="+db_id2+" oneCon="+oneCon);
		}
	}

	/**
	 * Returns the connection to the pool for reuse. oneCon is cleared even when the pool call
	 * fails, so the next makeConnection always borrows anew.
	 */
	private void setIdleConnection()
	{
		try
		{
			con = null;
			DbConnectionPool.setIdleConnection(oneCon);
			if (debug) log.debug("querycontrollbean setIdleConnection oneCon: "+oneCon);
			oneCon = null;
		}
		catch (Exception e)
		{
			oneCon = null;
			log.error("querycontrollbean setIdleConnection error: "+e.getMessage());
		}
	}

	/**
	 * Hands the connection back through the pool's release path after a failure; oneCon is cleared
	 * whether or not that call succeeds.
	 */
	private void releaseConnection()
	{
		try
		{
			DbConnectionPool.releaseConnection(oneCon);
			log.debug("querycontrollbean releaseConnection oneCon: "+oneCon+" con="+oneCon.connection);
			oneCon = null;
		}
		catch (Exception e)
		{
			oneCon = null;
			log.error("querycontrollbean releaseConnection error: "+e.getMessage());
		}
	}
	/**
	 * If the controller is collected while still holding a connection, the connection is returned
	 * to the pool as idle; any error is ignored.
	 */
	protected void finalize()
	{
		try{super.finalize();}catch(Throwable t){}
		try 
		{
			if (oneCon != null) //idle it if the object is release
			{
				log.debug("querycontrollbean finalized releaseConnection oneCon: "+oneCon);
				DbConnectionPool.setIdleConnection(oneCon);
				
			}
		}
		catch (Exception e)
		{
		}
	}
  /**
   * Uses the same borrow, run and return pattern as getResultByReq, but returns column metadata
   * instead of rows.
   */
  public HashMap getMetaData(QueryRequestI req) throws Exception
  {
  	HashMap lvarReturn = null;
    makeConnection(req.getDbId());
    try
		{
		  lvarReturn = fetchColumnMeta(req,con);
		} 
		catch (Exception e)
		{
			log.debug("getMetaData releaseConnection "+e);
			releaseConnection();
			throw(e);
		}
		setIdleConnection();
		return lvarReturn;
	}

  /**
   * Runs each query and maps every column name to "type,displaySize,precision,scale,nullable". The
   * type is the java.sql.Types code, and nullable is the ResultSetMetaData value: 0 for no nulls,
   * 1 for nullable, 2 for unknown. A column name repeated in a later query overwrites the earlier
   * entry.
   */
  public HashMap fetchColumnMeta(QueryRequestI req, Connection con2) 
					throws QueryConfigException,InvalidParameterException,Exception
	{
		String log_mode = req.getParameter("_log_");
		if (log_mode != null && log_mode.equals("0"))
		{
			log.setLevel(Level.INFO);
		}
		else log.setLevel(Level.DEBUG);
		HashMap returnData = new HashMap();
		String code_role = req.getParameter("_code_role_");
		this.req = req;
		mainqc = this.req.getQueryConfig();
		this.req.setParameter("query_id",this.req.getQid());
		ArrayList qids = mainqc.getQueryIds();
		ResultSet rs = null;
		for (int iqid = 0;iqid < qids.size();iqid++)
		{
			String query_id = (String)qids.get(iqid);
			qc = SysPara.loadQoConfig(query_id);
			QueryExecuter qe = qf.createExecuter(qc,req,con2);
			rs = qe.executeQuery();
			ResultSetMetaData rsm = rs.getMetaData();
			for (int i = 1;i <= rsm.getColumnCount();i++)
			{
				String colName = rsm.getColumnName(i);
				int colType = rsm.getColumnType(i);
				int ds = rsm.getColumnDisplaySize(i);
				int p = rsm.getPrecision(i);
				int s = rsm.getScale(i);
				int k = rsm.isNullable(i);// isNull
				
				
				String v = String.valueOf(colType)+","+
				String.valueOf(ds)+","+
				String.valueOf(p)+","+
				String.valueOf(s)+","+
				String.valueOf(k);
				returnData.put(colName,v);
			}
			try
			{
				if (rs != null)
					rs.close();
			}
			catch (Exception efinal)
			{
			}
		}
		
		return returnData;
	}
}
