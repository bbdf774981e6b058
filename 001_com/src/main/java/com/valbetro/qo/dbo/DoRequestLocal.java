/*
 * Request for calls made outside the web layer. Every parameter and attribute lives in one
 * HashMap, the servlet accessors return null, and the constructor stores do_id and loads its
 * QueryConfig.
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

import org.apache.log4j.Logger;

public class DoRequestLocal  implements DoRequestI{
    public QueryConfig queryConfig = null;
    static Logger logger=Logger.getLogger(DoRequestLocal.class.getName());
    /**
     * Shared by the parameter and attribute methods, so setAttribute and setParameter with the
     * same name overwrite each other.
     */
    HashMap params=new HashMap();
    String doId = null;
    String actType = null;
    
    public DoRequestLocal(String doId) throws Exception {
      this.doId=doId;
      // setParameter skips nulls, so a null doId leaves do_id absent.
      this.setParameter("do_id",this.doId);
      queryConfig = SysPara.loadDoConfig(doId);
    }
    public QueryConfig getQueryConfig()throws Exception {
      if (queryConfig != null)
        return queryConfig;
      else
        throw new Exception("qc is null in getQueryConfig");
    }

    /**
     * Once params is null, any later parameter call on this instance throws NullPointerException.
     */
    public void clear() {
      this.queryConfig = null;
      this.params.clear();
      this.params = null;
      doId = null;
      actType = null;
    }

    public HttpServletRequest getHttpRequest()throws Exception {
      return null;
    }

    public HttpServletResponse getHttpResponse() throws Exception {
    	return null;
    }

    public HttpSession getSession() throws Exception {
      return null;
    }
    public String getDbId()throws Exception {
    	String db_id=(String)this.params.get("_db_id_");
    	if(db_id==null) db_id=this.queryConfig.getValue("db_id");
    	if(db_id==null || db_id.trim().length()==0) return "";
    	else return db_id.trim();
    }

    public void setParameter(String name, Object value) {
      // A null value is ignored rather than clearing the key; removeParameter is the way to delete
      // one.
      if(value==null) return;
      this.params.put(name,value);
    }
    public void setParameterString(String name, String value, int length) {
      if (value == null)
       return;
      if (value.length() > length) {
       value = value.substring(0, length);
      }
      this.params.put(name,value);
    }

    public void removeParameter(String name) {
    	this.params.remove(name);
    }
    public void removeAllParameters() throws Exception {
      this.params.clear();
    }
    /**
     * Casts the stored object, so a non-String value put in through setParameter or setAttribute
     * makes this throw ClassCastException.
     */
    public String getParameter(String name) {
      return (String)this.params.get(name);
    }
    public void setAttribute(String name, Object value) {
    	if(value==null) return;
        this.params.put(name,value);
    }
    public void removeAttribute(String name) {
      this.params.remove(name);
    }
    public Object getAttribute(String name) {
        return this.params.get(name);
    }
    /**
     * There are no multi-valued parameters here, so this is always an empty array.
     */
    public String[] getParameterValues(String name) throws Exception {
        return new String[0];
    }
    /**
     * Returns null, not an empty list, when the map is empty; key order follows the HashMap and is
     * not fixed.
     */
    public ArrayList getAllNames() throws Exception {
      ArrayList su = null;
      Iterator it=params.keySet().iterator();
      while (it.hasNext()) {
        if (su == null) su = new ArrayList();
        String val = (String)it.next();
        su.add(val);
      }
      return su;
    }
   /**
    * Builds a text dump for logging, with one "name=… value=…" entry per key, each ended by
    * "\n\r".
    */
   public String allNameValues() throws Exception {
   	 Iterator it=params.keySet().iterator();
   	 String aname=null;
   	 Object aval=null;
   	 StringBuffer sb=new StringBuffer(256);
     while(it.hasNext()) {
     	 aname=(String)it.next();
     	 aval=this.params.get(aname);
     	 sb.append(new StringBuffer("name=").append(aname).append(" value=").append(aval).toString());
     	 sb.append("\n\r");
     }
     return sb.toString();
  }
}
