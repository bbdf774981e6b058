/*
 * Implements QueryRequestI without a servlet: parameters and attributes share one map, so
 * setParameter and setAttribute are interchangeable and getParameter reads the value back as a
 * String. Each object is built for a query id, either loading its QueryConfig from SysPara or
 * taking a given one, and stores that id as query_id and the database type as _dbType_. The HTTP
 * accessors return null, and clear discards the map, so the object must not be reused afterwards.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class QueryRequestLocal implements QueryRequestI
{
    public QueryConfig queryConfig=null;//local
    static Logger logger = Logger.getLogger(QueryRequestLocal.class.getName());

    //req context
    String qid=null;
    String aggType=null;
    /**
     * Single store for parameters and attributes; entries read by getParameter, getType or getDbId
     * must be Strings or the cast fails.
     */
    HashMap attributes = new HashMap(); 

    public QueryRequestLocal(String qid)throws Exception
    {
        this.qid=qid;
        setParameter("query_id", qid);
        queryConfig = SysPara.loadQoConfig(qid);
        attributes.put("_dbType_",SysPara.dbType);
    }

    /**
     * Uses the caller's config as given, with no lookup by qid.
     */
    public QueryRequestLocal(String qid,QueryConfig qc)throws Exception
    {
    	  this.qid=qid;
        setParameter("query_id", qid);
        queryConfig = qc;
          attributes.put("_dbType_",SysPara.dbType);
    }
    
    public void clear()
    {
        attributes.clear();
        queryConfig=null;
        attributes=null;
    }
    
	public int getType() throws Exception
    {
       
        // chart_type is read from the map, the counterpart of the HTTP request parameter.
        if(attributes.get("chart_type")!=null 
            && ((String)attributes.get("chart_type")).length()>0)
        {
            return QueryRequestHttp.TYPE_CHART;    
        }
        if(queryConfig.getStyle().equals("auto") &&
                (queryConfig.getValue("qtype").equals("P") || queryConfig.getValue("qtype").equals("V") ||
                queryConfig.getValue("qtype").equals("A"))
                )
        {
            return QueryRequestHttp.TYPE_AUTO;
        }
        
        // Unlike the HTTP version, manual type needs style manu and an ack JSP; any other
        // combination throws rather than defaulting.
        if(queryConfig.getAckJsp()!=null && queryConfig.getStyle().equals("manu"))
        {
            return QueryRequestHttp.TYPE_MANUAL;
        }
        
		throw new Exception("QueryRequest getType err!");
    }
    
    /**
     * Writes both keys into the config, but getDbId consults the map first, so a _db_id_ or db_id
     * map entry still wins over this value.
     */
    public void  setDbId(String a) throws Exception
    {
        queryConfig.setValue("db_id",a);
        queryConfig.setValue("_db_id_",a);
    }

    public String getDbId() throws Exception
    {
        // Lookup order is map _db_id_, map db_id, then config db_id; null or blank gives "",
        // anything else is trimmed.
        String dbid=(String)attributes.get("_db_id_");;
        if(dbid ==null )
            dbid=(String)attributes.get("db_id");
        if(dbid ==null )
            dbid=queryConfig.getValue("db_id");
        if(dbid==null || dbid.trim().length()==0)
            return "";
        else
            return dbid.trim();
    }

    public void setParameter(String n,Object v)
    {
        attributes.put(n,v);
    }

    public void removeParameter(String n)
    {
        attributes.remove(n);
    }

    public String getParameter(String n)
    {
        // No URL decoding and no session fallback, unlike the HTTP implementation.
        String v=(String)attributes.get(n);
        return v;
    }    
    
    public void setAttribute(String n,Object v)
    {
        attributes.put(n,v);
    }

    public void removeAttribute(String n)
    {
        attributes.remove(n);
    }

    public Object getAttribute(String n)
    {
				Object v=attributes.get(n);
				return v;
    }
    
    public void setQid(String str)
    {
        this.qid=str;
    }
    public String getQid()
    {
        return qid;
    }

  public void setAggType(String str)
  {
      aggType=str;
  }

  public String getAggType()
  {
      if(aggType==null)
          aggType=getParameter("agg_type");
      return aggType;
  }

    public boolean isTimeBasedAggType()
    {
        // Same twelve codes as the HTTP version, checked on the field as set directly or as filled
        // by getAggType.
        if(aggType!=null)
        {
	        if(aggType.equals("A-") 	||  aggType.equals("A|") ||
	            aggType.equals("A-d")   ||  aggType.equals("A|d")  ||
	            aggType.equals("A-dM") ||   aggType.equals("A|dM") ||
	            aggType.equals("A-mM") ||  aggType.equals("A|mM") ||
	            aggType.equals("A-dI") ||   aggType.equals("A|dI") ||
	            aggType.equals("A-mI")  ||  aggType.equals("A|mI")
	        )
	            return true;
        }
        return false;
    }

  public QueryConfig getQueryConfig()throws Exception
  {
      if(queryConfig==null)
          throw new Exception("qc is null in getQueryConfig");
      return queryConfig;
  }

  public HttpServletRequest getHttpRequest()throws Exception
  {
      return null;
  }
  public HttpServletResponse getHttpResponse()throws Exception
  {
      return null;
  }
  public  HttpSession getSession() throws Exception
  {
      return null;
  }
}
