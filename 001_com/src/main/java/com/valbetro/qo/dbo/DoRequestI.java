/*
 * Request interface that lets the same database operations run from a servlet call (DoRequestHttp)
 * or from plain code (DoRequestLocal), using the same parameter, config and db id lookups.
 */
package com.valbetro.qo.dbo;

import com.valbetro.qo.util.QueryConfig;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

// 数据库操作的请求接口，使数据库操作同时支持Web调用及非Web调用

public interface DoRequestI {
   public String getParameter(String name);
   public void setParameter(String name, Object value);
   public void setParameterString(String name, String value, int length);
   public void removeParameter(String name) ;
   /**
    * DoRequestLocal returns null from these three servlet accessors, so callers must handle a
    * null.
    */
   public HttpSession getSession() throws Exception;
   public HttpServletRequest getHttpRequest() throws Exception;
   public HttpServletResponse getHttpResponse() throws Exception;
   public QueryConfig getQueryConfig()throws Exception;
   public String[] getParameterValues(String name) throws Exception;
   public String getDbId()throws Exception;
   public ArrayList getAllNames() throws Exception;
   public void removeAllParameters() throws Exception;
   public void clear();

}
