/*
 * Declares what a file-operation request offers to its callers. Parameters are Objects read, set
 * and removed by name, with a multi-value lookup and an iterator. It also gives the query config
 * and the servlet request, response, session and config it runs under. Most getters throw
 * Exception.
 */
package com.valbetro.qo.fo;

import com.valbetro.qo.util.QueryConfig;

import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A file-operation request: the members FoRequestHttp and FoRequestLocal have and their callers use.
 */
public interface FoRequestI {
  public Object getParameter(String name);

  public void setParameter(String name, Object value);

  public void removeParameter(String name);

  public String[] getParameterValues(String name) throws Exception;

  public Iterator getIterator();

  public QueryConfig getQueryConfig() throws Exception;

  public HttpServletRequest getHttpRequest() throws Exception;

  public HttpServletResponse getHttpResponse() throws Exception;

  public HttpSession getSession() throws Exception;

  public void setServletConfig(ServletConfig servletConfig);

  public ServletConfig getServletConfig();
}
