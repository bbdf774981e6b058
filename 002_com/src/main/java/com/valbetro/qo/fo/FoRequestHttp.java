/*
 * Adapts a servlet request and response to the FoRequestI interface. Values are read by
 * getParameter, which searches request attributes, then request parameters, then the session. They
 * are written by setParameter and removeParameter as request attributes, so a value set in code
 * hides a submitted parameter of the same name. The constructor reads "fo_id" and "act_type"
 * through that same lookup and loads the matching query configuration before any other call.
 */
package com.valbetro.qo.fo;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class FoRequestHttp
    implements FoRequestI {
  public QueryConfig queryConfig = null;
  public HttpServletRequest request;
  public HttpServletResponse response;
  public ServletConfig servletConfig;
  String foId = null;
  String actType = null;

  public FoRequestHttp(HttpServletRequest req, HttpServletResponse res) throws
      Exception {
    this.request = req;
    this.response = res;

    foId = (String) this.getParameter("fo_id");
    System.out.println("fo_id=" + foId);
    actType = (String) this.getParameter("act_type");
    queryConfig = SysPara.loadFoConfig(foId);
  }

  public void setServletConfig(javax.servlet.ServletConfig servletConfig) {
    this.servletConfig = servletConfig;
  }

  public ServletConfig getServletConfig() {
    return servletConfig;
  }

  public QueryConfig getQueryConfig() throws Exception {
    if (queryConfig == null) {
      throw new Exception("qc is null in getQueryConfig");
    }
    return queryConfig;
  }

  public HttpServletRequest getHttpRequest() throws Exception {
    return request;
  }

  public HttpServletResponse getHttpResponse() throws Exception {
    return response;
  }

  public HttpSession getSession() throws Exception {
    if (request == null) {
      throw new Exception("httpServletRequest is null in getSession");
    }
    return request.getSession();
  }

  /**
   * Returns the first non-null value found. For example, with attribute "fo_id" unset and
   * parameter "fo_id=7", the result is the String "7". A name missing from all three places gives
   * null, and the final session lookup creates a session if none exists.
   */
  public Object getParameter(String name) {
    Object o = null;
    o = request.getAttribute(name);

    if (o == null) {
      o = request.getParameter(name);
      if (o == null) {
        return request.getSession().getAttribute(name);
      }
    }
    return o;
  }

  public void setParameter(String name, Object value) {
    request.setAttribute(name, value);
  }

  public void removeParameter(String name) {
    request.removeAttribute(name);
  }

  public String[] getParameterValues(String name) throws Exception {
    return request.getParameterValues(name);
  }

  /**
   * @return an iterator over an empty key set
   */
  public Iterator getIterator() {
    final HashMap empty = new HashMap();
    Set emptySet = empty.keySet();
    return emptySet.iterator();
  }

}
