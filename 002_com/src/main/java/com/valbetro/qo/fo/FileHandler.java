/*
 * Wraps a servlet request and response for file operations. The constructor reads fo_id and
 * act_type and builds a QueryConfig for file records keyed by file_id. The lookup methods then
 * search request parameters, request attributes and the session in two different priority orders.
 */
package com.valbetro.qo.fo;

import com.valbetro.qo.util.ConstantUtil;
import com.valbetro.qo.util.QueryConfig;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * 封装servlet请求与应答，负责参数读取；
 *
 *
 **/
public class FileHandler {

  public HttpServletRequest request;
  public HttpServletResponse response;
  public QueryConfig queryConfig = null;
  public final static int ACTION_LEVEL_1 = 100;
  public final static int ACTION_LEVEL_2 = 200;
  public final static int ACTION_LEVEL_3 = 300;
  String foId = null;
  String actType = null;
  public FileHandler(HttpServletRequest request,HttpServletResponse response)throws Exception {
    this.request = request;
    this.response = response;
    foId = (String) request.getParameter("fo_id");
    actType = (String) request.getParameter("act_type");
	String foConfigURL = ConstantUtil.getFoConfigURL();
    // A missing fo_id parameter leaves foId null, and that null goes to QueryConfig as is.
    queryConfig = new QueryConfig(foId, "file", "file_id", foConfigURL);
  }


   /**
    * Looks in the request parameter first, then the request attribute, then the session attribute.
    * An attribute that is not a String fails the cast with ClassCastException.
    */
   public String findParameter(String key) {
        Object  tmp = null;
	String value=null;
        value = request.getParameter(key);
	if (value ==null) {

            tmp = request.getAttribute(key);

            if (tmp == null) {
                value = (String)request.getSession().getAttribute(key);
            }else 
            	value=(String)tmp;
        }
	 return value;
  }
  /**
   * Checks the request attribute first, so a value stored by setAttribute overrides a same-named
   * parameter here, but not in findParameter.
   */
  public String findAttribute(String key) {
       Object  tmp = null;
	String value=null;
        tmp = request.getAttribute(key);
	if (tmp == null) {
		value = request.getParameter(key);
		if (value==null){
		        value = (String)request.getSession().getAttribute(key);
		}else 
            	value=(String)value;
        }else 
            	value=(String)tmp;
	 return value;
  }
  public void setAttribute(String key, Object o) {
        request.setAttribute(key, o);
    }
  public void removeAttribute(String key)
  {
  	request.removeAttribute(key);
  
  }
  /**
   * Replaces the act_type read in the constructor; the request itself is not changed.
   */
  public void setActType(String  actType) {
         this.actType=actType;
  }
  public String getActType() {
         return actType;
  }
 
}
