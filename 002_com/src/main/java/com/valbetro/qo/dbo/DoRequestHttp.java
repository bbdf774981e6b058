/*
 * Wraps a servlet request and response behind DoRequestI, so DO code reads parameters without
 * touching the servlet API. The constructor reads do_id and act_type through getParameter and
 * loads the matching QueryConfig from SysPara. Values stored with setParameter become request
 * attributes, and these take precedence over client parameters and session values in both
 * getParameter and getParameterValues. clear drops every reference, so the methods that
 * dereference request or queryConfig must not be used after it.
 */
package com.valbetro.qo.dbo;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DoRequestHttp implements DoRequestI
{
	public QueryConfig queryConfig = null;
	public HttpServletRequest request;
	public HttpServletResponse response;

	String doId = null;
	String actType = null;
	public DoRequestHttp(HttpServletRequest httpRequest,HttpServletResponse httpResponse)throws Exception
	{
		try
		{
			// Assigned before the lookups below, because getParameter reads from the request and
			// its session.
			this.request = httpRequest;
			this.response=httpResponse;
			doId = getParameter("do_id");
			actType = getParameter("act_type");
			queryConfig=SysPara.loadDoConfig(doId);
		} catch (Exception e)
		{
			throw e;
		}
	}

	public QueryConfig getQueryConfig() throws Exception
	{
		if(queryConfig==null) throw new Exception("qc is null in getQueryConfig");
		return queryConfig;
	}
   
    public void clear()
    {
    	queryConfig = null;
    	request=null;
    	response=null;
    	doId=null;
    	actType=null;
    }
	public HttpServletRequest getHttpRequest() throws Exception
	{
		return this.request;
	}
	public HttpServletResponse getHttpResponse()throws Exception{
		return this.response;
	}
	public HttpSession getSession() throws Exception
	{
		if(request == null)throw new Exception("httpServletRequest is null in getSession");
		return request.getSession();
	}
	/**
	 * 取数据库id
	 * @throws Exception
	 * @return String
	 */
	public String getDbId()throws Exception
	{
		String s=null;
		// A per-request "_db_id_" parameter overrides the configured db_id. If both are missing or
		// blank the result is "", otherwise the value is trimmed, e.g. " ora1 " becomes "ora1".
		s=(String)request.getParameter("_db_id_");
		if(s==null)s=queryConfig.getValue("db_id");
         if(s==null||s.trim().length()==0){
         	return "";
         }
         else{
         	 return s.trim();
         }
	}
	/**
	 * 从文本框或session中取参数
	 * @param name String
	 * @return String
	 */
	public String getParameter(String name)
	{
        String s=null;
		if(name==null)return null;
         // Lookup order is request attribute, then client parameter, then session attribute, and
         // the first non-null value wins.
         s=(String)request.getAttribute(name);
         if(s==null){
         	// the SQL of fastSQL comes only from server code (setParameter), never from the client
         	String ret=name.equals("_statement_")?null:request.getParameter(name);
			 if(ret==null) {
				 return (String)request.getSession().getAttribute(name);
		     }else {
			 	return ret;
			 }
         }else
         	return s;

	}

	public void setParameter(String name, Object value)
	{
		request.setAttribute(name,value) ;
	}
   public void removeParameter(String name)
   {
         request.removeAttribute(name);
   }
   public void removeAllParameters()throws Exception
   {
   	   // Only attributes whose names match client parameter names are removed; attributes stored
   	   // under other names survive.
   	   ArrayList names = this.getAllNames();
   	   if(names == null)return;
   	   for(int i=0;i<names.size();i++){
           String name = (String)names.get(i);
           request.removeAttribute(name);
   	   }
   }
    /**
     * 取相同名称数值
     * @throws Exception
     * @return String[]
     */
    public String[] getParameterValues(String name)throws Exception
    {
    	String[]s=null;
        if(name==null)return null;
    	Object obj=request.getAttribute(name);
    	if(obj!=null){
    		// An attribute holds one value, so it is returned as a one-element array and hides any
    		// client values with the same name.
    		s=new String[1];
    		s[0]=(String)obj;
    		return s;
    	}
        return request.getParameterValues(name);
    }
   /**
    * 取所有变量名
    * @throws Exception
    * @return ArrayList
    */
   public ArrayList getAllNames()throws Exception
	{
		Enumeration em=null;
		ArrayList names = null;
		em = request.getParameterNames();
		while(em.hasMoreElements()){
			// The list is created lazily, so a request with no parameters yields null rather than
			// an empty list.
			if(names == null){
		    	names = new ArrayList();
		    }
           names.add((String)em.nextElement());
		}
		return names;
	}
}
