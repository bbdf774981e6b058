/*
 * Adapts one servlet request and response to QueryRequestI so query code can read parameters,
 * attributes, the session and the QueryConfig for the query id. The constructor fixes the query id
 * and raw aggregation type, then loads the config. getParameter resolves a name through request
 * attributes, then request parameters, then session attributes, and caches decoded parameters back
 * as attributes. getType, setDbId and the getDbId fallback depend on the constructor's config, and
 * clear drops the references, so the object is not for use after it.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class QueryRequestHttp implements QueryRequestI
{
    /**
     * Loaded from SysPara for the resolved query id; getQueryConfig throws rather than return it
     * when null.
     */
    public QueryConfig queryConfig=null;
    static Logger logger = Logger.getLogger(QueryRequestHttp.class.getName());

    public HttpServletRequest  request;
    public HttpServletResponse response;
    
    /**
     * Return codes of getType; QueryRequestLocal returns these same constants.
     */
    public static final int TYPE_CHART  = 100;
    public static final int TYPE_AUTO   = 200;
    public static final int TYPE_MANUAL = 300;
    
    //req context
    String qid=null;
    String aggType=null;
    
    /**
     * Holds the result of the last successful URL decode in getParameter and is shared by every
     * call on this object.
     */
    String decodedValue=null;

    public QueryRequestHttp(HttpServletRequest req,HttpServletResponse res)throws Exception
    {
    	this.request = req;
    	this.response = res;
    	// An attribute set earlier on the request takes precedence over the query_id parameter.
    	this.qid = (String)req.getAttribute("query_id");
    	if(this.qid == null){
    		this.qid = req.getParameter("query_id");
    	}
        this.aggType = req.getParameter("agg_type");     
     
    	        queryConfig = SysPara.loadQoConfig(this.qid);
       // Exposes the database type to later readers of this request as the _dbType_ attribute.
       request.setAttribute("_dbType_",SysPara.dbType);
    }

    public void clear()
    {
        queryConfig=null;
        request=null;
        response=null;
    }
    
    public void setDbId(String a) throws Exception
    {
        queryConfig.setValue("db_id",a);
    }
    
    public String getDbId() throws Exception
    {
        // A _db_id_ value found through getParameter (attribute, parameter or session) overrides
        // the db_id stored by setDbId; missing or blank gives "", anything else is trimmed, e.g. "
        // main " becomes "main".
        String dbid = getParameter("_db_id_");
        if(dbid==null)
            dbid=queryConfig.getValue("db_id");
        if(dbid==null || dbid.trim().length() ==0)
            return "";
        else
            return dbid.trim();
    }
    
    public int getType() throws Exception
    {
        // A non-empty chart_type request parameter wins over the config; otherwise auto style with
        // qtype P, V or A is TYPE_AUTO and every other case falls to TYPE_MANUAL.
        if(request.getParameter("chart_type")!=null && request.getParameter("chart_type").length()>0)
        {
            return TYPE_CHART;    
        }
        if(queryConfig.getStyle().equals("auto") &&
            (queryConfig.getValue("qtype").equals("P") || queryConfig.getValue("qtype").equals("V") ||
            queryConfig.getValue("qtype").equals("A"))
            )
        {
            return TYPE_AUTO;
        }
        return TYPE_MANUAL;
    }

    public void setParameter(String n,Object v)
    {
        request.setAttribute(n,v);
    }

    public void removeParameter(String n)
    {
        request.removeAttribute(n);
    }

    public String getParameter(String n)
    {
    	// Attributes come first, so values put with setParameter or cached by an earlier call
    	// shadow the client's parameter.
    	String v = (String)request.getAttribute(n);
        if(v==null)
        {
            // whole statements (_statement_, _maxrowssql_) come only from server code, never from the client
            v = n.equals("_statement_") || n.equals("_maxrowssql_") ? null : request.getParameter(n);
            if (v==null)//自定义提交的参数保存在session中
            {
                // Session values are returned as they are: neither decoded nor copied into the
                // request attributes.
                return (String)request.getSession().getAttribute(n);
            }
            else
            {
              // Example: "_URLENCODE_a%20b" loses the marker and decodes as UTF-8 to "a b"; if
              // decoding throws, the marker-free but still encoded text is kept and the error
              // logged.
              if(v.indexOf("_URLENCODE_")!= -1)
              {
                v = v.replaceAll("_URLENCODE_","");
                try {
					decodedValue= URLDecoder.decode(v, "utf-8");
					v= decodedValue;
				} catch (Exception e) {
					logger.error("getParameter  "+n+" URLDecode error ");
				}
              }
              // Caching makes the decode run once per request; later calls get the decoded text
              // straight from the attributes.
              request.setAttribute(n,v);
            }
        }
        
        return v;
    }
 
    public void setAttribute(String n,Object v)
    {
        request.setAttribute(n,v);
    }

    public void removeAttribute(String n)
    {
        request.removeAttribute(n);
    }

    public Object getAttribute(String n)
    {
        return request.getAttribute(n);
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
        // The constructor already read the raw agg_type parameter, so this fallback only adds a
        // value found as an attribute or in the session.
        if(aggType==null)
            aggType=getParameter("agg_type");
        return aggType;
    }

    public boolean isTimeBasedAggType()
    {
        // Reads the field directly, so a value that only getAggType's fallback finds counts only
        // after getAggType has run; twelve codes match, A followed by - or | and an optional d,
        // dM, mM, dI or mI suffix.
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
        return request;
    }
    
    public HttpServletResponse getHttpResponse()throws Exception
    {
        return response;
    }
    public  HttpSession getSession() throws Exception
    {
        // Throws instead of returning null once clear has dropped the request.
        if(request==null)
            throw new Exception("httpServletRequest is null in getSession");
        return request.getSession();
    }
}
