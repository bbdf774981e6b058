/*
 * Contract that lets query code read parameters, attributes, the query id, aggregation type,
 * database id and QueryConfig without knowing whether they come from a servlet request or an
 * in-memory map; the HTTP accessors return null for the map-backed implementation, and clear ends
 * an object's use.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.QueryConfig;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface QueryRequestI
{
    /**
     * Both implementations return one of the QueryRequestHttp TYPE_ constants.
     */
    public int getType() throws Exception;

    public void setParameter(String n,Object v);

    public void removeParameter(String n);

    public String getParameter(String n);

    public void setQid(String str);

    public String getQid();

    public void setAggType(String str);

    public String getAggType();

    public String getDbId() throws Exception;

    public boolean isTimeBasedAggType();

    public  HttpSession getSession() throws Exception;

    public HttpServletRequest getHttpRequest()throws Exception;
    
    public HttpServletResponse getHttpResponse()throws Exception;


    public QueryConfig getQueryConfig()throws Exception;

    public void setAttribute(String n,Object v);

    public void removeAttribute(String n);

    public Object getAttribute(String n);

    public void setDbId(String a)throws Exception;

    public void clear();
}
