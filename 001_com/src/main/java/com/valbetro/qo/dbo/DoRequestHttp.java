/*
 * Adapts a servlet request to DoRequestI. Reads look through request attributes, then client
 * parameters, then the session, while every write goes to request attributes, so values set by
 * server code override what the client sent. The constructor reads do_id and loads its QueryConfig
 * at once.
 */
package com.valbetro.qo.dbo;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

// 提交的sql语句封装为的HttpServletRequest对象供系统用统一的格式处理数据。

public class DoRequestHttp implements DoRequestI {
    public QueryConfig queryConfig = null;
    public HttpServletRequest request;
    public HttpServletResponse response;
    String doId = null;
    String actType = null;

    public DoRequestHttp(HttpServletRequest request,
                       HttpServletResponse response) throws Exception {
      this.request = request;
      this.response = response;
      doId = getParameter( "do_id");
      actType = getParameter( "act_type");
      queryConfig = SysPara.loadDoConfig(doId);
    }
    public QueryConfig getQueryConfig()throws Exception {
      if (queryConfig != null)
        return queryConfig;
      else
        throw new Exception("qc is null in getQueryConfig");
    }

    public void clear() {
      this.queryConfig = null;
      this.request = null;
      this.response = null;
      doId = null;
      actType = null;
    }

    public HttpServletRequest getHttpRequest()throws Exception {
      return this.request;
    }

    public HttpServletResponse getHttpResponse() throws Exception {
    	return this.response;
    }

    public HttpSession getSession() throws Exception {
      if (request == null)
        throw new Exception("httpServletRequest is null in getSession");
      return this.request.getSession();
    }
    /**
     * Takes "_db_id_" from client parameters only, not attributes, then falls back to the config's
     * db_id; the result is trimmed, and a blank one becomes "".
     */
    public String getDbId()throws Exception {
    	String db_id=this.request.getParameter("_db_id_");
    	if(db_id==null) db_id=this.queryConfig.getValue("db_id");
    	if(db_id==null || db_id.trim().length()==0) return "";
    	else return db_id.trim();
    }

    // looks up request attributes first, then request parameters, then session attributes
    public String getParameter(String name) {
      if (name == null) {
        return null;
      }
      String tmps=null;
      tmps = (String) this.request.getAttribute(name);
      if(tmps==null) {
        // the SQL of fastSQL comes only from server code (setParameter), never from the client
        tmps = name.equals("_statement_") ? null : this.request.getParameter(name);
        // request.getSession() creates a session when none exists, so a lookup that misses here
        // can start one.
        if (tmps == null) tmps = (String) request.getSession().getAttribute(name);
        return tmps;
      }else return tmps;
    }

    /**
     * Any object may be stored, but getParameter casts to String, so values meant to be read back
     * through it must be strings.
     */
    public void setParameter(String name, Object value) {
      this.request.setAttribute(name, value);
    }
    /**
     * Truncates to length characters, so "abcdef" with 4 stores "abcd"; a null value leaves any
     * existing attribute untouched.
     */
    public void setParameterString(String name, String value, int length) {
     if (value == null)
      return;
     if (value.length() > length) {
      value = value.substring(0, length);
     }
     this.request.setAttribute(name, value);
    }

    public void removeParameter(String name) {
      this.request.removeAttribute(name);
    }

    /**
     * Removes only attributes whose names match client parameter names, since getAllNames lists
     * parameter names; attributes under other names remain.
     */
    public void removeAllParameters() throws Exception {
      ArrayList arr = getAllNames();
      if (arr == null) return;
      for (int i = 0; i < arr.size(); i++) {
        this.request.removeAttribute((String) arr.get(i));
      }
    }

    public String[] getParameterValues(String name) throws Exception {
      if (name == null) return null;
      String value = (String) this.request.getAttribute(name);
      // An attribute wins over client values and comes back as a one-element array.
      if (value != null) {
        String aValue[] = new String[1];
        aValue[0] = value;
        return aValue;
      }
      return this.request.getParameterValues(name);
    }
    /**
     * Returns null, not an empty list, when the request has no parameters.
     */
    public ArrayList getAllNames() throws Exception {
      ArrayList su = null;
      Enumeration e = this.request.getParameterNames();
      while (e.hasMoreElements()) {
        if (su == null) su = new ArrayList();
        String val = (String) e.nextElement();
        su.add(val);
      }
      return su;
    }

}
