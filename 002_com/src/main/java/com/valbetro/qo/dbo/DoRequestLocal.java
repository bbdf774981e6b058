/*
 * Serves DO requests raised from server code with no servlet involved, keeping every parameter in
 * one HashMap. The constructor records do_id as a parameter and loads its QueryConfig from
 * SysPara. The servlet getters return null and getParameterValues returns an empty array, so
 * callers must handle both. The setAttribute and getAttribute pair reads and writes the same map
 * as the parameter methods.
 */
package com.valbetro.qo.dbo;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DoRequestLocal implements DoRequestI
{
	public QueryConfig queryConfig = null;
	HashMap attributes = new HashMap();

	String doId = null;
	String actType = null;
	public DoRequestLocal(String doId)throws Exception
	{
		try
		{
			this.doId=doId;
			// Stored in the map so that getParameter("do_id") answers as it would for an HTTP
			// request; a null doId is not stored.
			setParameter("do_id", doId);
			queryConfig=SysPara.loadDoConfig(doId);
		  } 
		catch(Exception e)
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
    	attributes.clear();
    	attributes=null;
    	doId=null;
    	actType=null;
    }
	public HttpServletRequest getHttpRequest() throws Exception
	{
		return null;
	}
    public HttpServletResponse getHttpResponse()throws Exception{
    	return null;
    }
	public HttpSession getSession() throws Exception
	{
		return null;
	}
	/**
	 * 取数据库标识
	 * @throws Exception
	 * @return String
	 */
	public String getDbId()throws Exception
	{
		String s=null;
		// Same rule as the HTTP version, except that the override comes only from the map.
		s=(String)attributes.get("_db_id_");
		if(s==null)s=queryConfig.getValue("db_id");
         if(s==null||s.trim().length()==0){
         	return "";
         }
         else{
         	return s.trim();
         }
	}
	public void setParameter(String name,Object value){
		// Null is skipped rather than stored, so setting null keeps any earlier value;
		// removeParameter is the way to drop one.
		if(value==null)return;
        attributes.put(name,value);
	}
	public void removeParameter(String name){
		  attributes.remove(name);
	}
	public void removeAllParameters()throws Exception{
		 attributes.clear();
	}
	public String getParameter(String name)
	{
		  String s=null;
	      return (String)attributes.get(name);
	}
    public void setAttribute(String name,Object value){
    	if(value==null)return ;
    	attributes.put(name,value);
    }
    public void removeAttribute(String name)
    {
        attributes.remove(name);
    }
    public Object getAttribute(String name)
    {
      return attributes.get(name);
    }
    public String[] getParameterValues(String name)throws Exception{
        // Multi-valued parameters have no local source, so the result is always empty and never
        // null.
        return new String[0];
    }
    public ArrayList getAllNames()throws Exception{
   		 Iterator em=null;
		 ArrayList names = null;
		 em = attributes.keySet().iterator();
		 while(em.hasNext()){
			// Returns null when the map is empty.
			if(names == null){
				names = new ArrayList();
			}
			names.add((String)em.next());
		 }
		 return names;
    }
    public String allNameValues()throws Exception{
    	Iterator it = attributes.keySet().iterator();
    	StringBuffer sb = new StringBuffer(256);
    	while(it.hasNext()){
    		String name = (String) it.next();
    		sb.append(new StringBuffer()
    		.append("name=").append(name).append(" value=").append(attributes.get(name)).toString());
    		// Each pair ends with "\n\r", e.g. "name=do_id value=Q1\n\r".
    		sb.append("\n\r");
    	}
    	return sb.toString();
    }
}
