/*
 * Offers the same String lookups and attribute helpers as FoRequestWrapper but loads no query
 * configuration. Constructing it reads only the "fo_id" and "act_type" parameters and touches
 * nothing beyond the request.
 */
package com.valbetro.qo.fo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FoRequestWrapperAlt {
  public HttpServletRequest request;
  public HttpServletResponse response;
  public static final int CODE_FIRST = 100;
  public static final int CODE_SECOND = 200;
  public static final int CODE_THIRD = 300;
  String foId = null;
  String actType = null;

  public FoRequestWrapperAlt(HttpServletRequest req, HttpServletResponse res) throws
      Exception {
    this.request = req;
    this.response = res;

    foId = (String) request.getParameter("fo_id");
    actType = (String) request.getParameter("act_type");

  }

  /**
   * Get a value from the request: first parameters, then attributes, then the session.
   */
  public String lookupParameter(String name) {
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
    // Casts each found value to String, so a non-String attribute or session value throws
    // ClassCastException. With attribute "a" set to "x" and parameter "a=y", this returns "x",
    // while lookupParameter returns "y".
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

  /**
   * Replaces only the stored value; the request's own "act_type" parameter is unchanged.
   */
  public void setActType(String actType) {
    this.actType = actType;
  }

  public String getActType() {
    return actType;
  }

}
