/*
 * Wraps a servlet request for code that works with String values, offering two lookups that search
 * parameters, attributes and the session in different orders. The constructor reads "fo_id" and
 * "act_type" straight from the submitted parameters and loads the query configuration for that id.
 * The action type can later be replaced with setActType.
 */
package com.valbetro.qo.fo;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FoRequestWrapper {
  public QueryConfig queryConfig = null;
  public HttpServletRequest request;
  public HttpServletResponse response;
  public static final int CODE_FIRST = 100;
  public static final int CODE_SECOND = 200;
  public static final int CODE_THIRD = 300;
  String foId = null;
  String actType = null;

  public FoRequestWrapper(HttpServletRequest req, HttpServletResponse res) throws
      Exception {
    this.request = req;
    this.response = res;

    foId = (String) request.getParameter("fo_id");
    actType = (String) request.getParameter("act_type");
    queryConfig = SysPara.loadFoConfig(foId);
  }

  /**
   * Get a value from the request: first parameters, then attributes, then the session.
   */
  public String lookupParameter(String name) {
    // Every value found is cast to String, so a non-String attribute or session value under this
    // name throws ClassCastException. Because parameters are checked first, parameter "a=1" wins
    // here even when attribute "a" is also set.
    String o = null;
    o = (String) request.getParameter(name);
    if (o == null) {
      o = (String) request.getAttribute(name);
      if (o == null) {
        o = (String) request.getSession().getAttribute(name);
      }
    }
    return o;
  }

  /**
   * Get a value from the request: first attributes, then parameters, then the session.
   */
  public String lookupAttribute(String name) {
    String o = null;
    o = (String) request.getAttribute(name);
    if (o == null) {
      o = (String) request.getParameter(name);
      if (o == null) {
        o = (String) request.getSession().getAttribute(name);
      }
    }
    return o;
  }

  public void setAttribute(String name, Object value) {
    request.setAttribute(name, value);
  }

  public void removeAttribute(String name) {
    request.removeAttribute(name);
  }

  public void setActType(String actType) {
    this.actType = actType;
  }

  public String getActType() {
    return actType;
  }

}
