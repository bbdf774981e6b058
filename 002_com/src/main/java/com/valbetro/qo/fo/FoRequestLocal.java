/*
 * Implements FoRequestI without a servlet request, keeping every value in one in-memory map.
 * Parameters and attributes share that map, so setAttribute("x", v) is also visible through
 * getParameter("x"), and getIterator walks the same keys. The servlet-facing accessors return null
 * and getParameterValues returns an empty array, so code that reads HTTP objects from this class
 * gets nothing back. Its two constructors differ only in how the query configuration is loaded.
 */
package com.valbetro.qo.fo;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class FoRequestLocal
    implements FoRequestI
{
  public QueryConfig queryConfig = null;
  public ServletConfig servletConfig;
  /**
   * Single store behind both the parameter and the attribute methods. A second put with the same
   * name replaces the earlier value.
   */
  HashMap parameters = new HashMap();
  String foId = null;
  String actType = null;

  public FoRequestLocal(String foId) throws Exception
  {
    this.foId = foId;
    queryConfig = SysPara.loadFoConfig(foId);
  }

  /**
   * Loads the configuration through loadCommonConfig using the resource id, role group and custom
   * SQL, rather than from the id alone.
   */
  public FoRequestLocal(String foId, String resId, String roleGroup,
                        String sys_cusSql)
      throws Exception
  {
    this.foId = foId;
    queryConfig = SysPara.loadCommonConfig(foId, resId, roleGroup, sys_cusSql);
  }

  public QueryConfig getQueryConfig() throws Exception
  {
    if (queryConfig == null)
    {
      throw new Exception("qc is null in getQueryConfig");
    }
    return queryConfig;
  }

  public HttpServletRequest getHttpRequest() throws Exception
  {
    return null;
  }

  public HttpServletResponse getHttpResponse() throws Exception
  {
    return null;
  }

  public HttpSession getSession() throws Exception
  {
    return null;
  }

  public void setParameter(String name, Object value)
  {
    parameters.put(name, value);
  }

  public void removeParameter(String name)
  {
    parameters.remove(name);
  }

  /**
   * Get a value from the local parameter map.
   */
  public Object getParameter(String name)
  {
    Object o = null;
    o = parameters.get(name);
    return o;
  }

  public void setAttribute(String name, Object value)
  {
    parameters.put(name, value);
  }

  public void removeAttribute(String name)
  {
    parameters.remove(name);
  }

  /**
   * Get a value from the local parameter map.
   */
  public Object getAttribute(String name)
  {
    Object o = null;
    o = parameters.get(name);
    return o;
  }

  /**
   * Always returns an empty array for a local request.
   */
  public String[] getParameterValues(String name) throws Exception
  {
    return new String[0];
  }

  /**
   * @return Iterator over the parameter names
   */
  public Iterator getIterator()
  {
    return parameters.keySet().iterator();
  }

  public void setServletConfig(javax.servlet.ServletConfig servletConfig)
  {
    this.servletConfig = servletConfig;
  }

  public ServletConfig getServletConfig()
  {
    return servletConfig;
  }

  public String toString()
  {
    return parameters.toString();
  }
}
