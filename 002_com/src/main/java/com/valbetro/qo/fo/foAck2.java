/*
 * Servlet entry point for a request. It logs the request, wraps it as a FoRequestHttp carrying the
 * servlet configuration saved by init, and passes it to FoDisplay.processRequest. Any exception
 * from wrapping or processing is caught and logged, and a 500 status is sent only when nothing has
 * been committed yet.
 */
package com.valbetro.qo.fo;

import com.valbetro.qo.fo.ejb.FoDisplay;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class foAck2
    extends HttpServlet
{
  QueryConfig qc = null;
  ArrayList mainal = null;
  MyHashMap hp = null;
  private ServletConfig config;
  static Logger log = Logger.getLogger(foAck2.class);

  public foAck2()
  {

  }

  /**
   * Keeps the container's configuration so that each request wrapper can be given it through
   * setServletConfig.
   */
  public final void init(ServletConfig config) throws ServletException
  {
    this.config = config;

  }

  public void service(HttpServletRequest request, HttpServletResponse response) throws
      ServletException, IOException
  {
    log.debug("foack foId=" + request.getParameter("fo_id") +
              " action=" + request.getParameter("action")+" remoteUser="+request.getRemoteUser()+
              " remoteAddr="+request.getRemoteAddr());
    log.debug("foack requestUrl=" + request.getRequestURL() +
              " serverletpath=" + request.getServletPath() +
              "  URI=" + request.getRequestURI() +
              " queryString="+request.getQueryString()+
              " contextpath="+request.getContextPath());
    try
    {
      // Building the wrapper reads "fo_id" and loads its query configuration. Anything thrown
      // there is handled by the same catch as the processing step.
      FoRequestI req = new FoRequestHttp(request, response);
      req.setServletConfig(config);
      new FoDisplay().processRequest(req);
      log.debug(
          "foack completed!......... foack foId="+request.getParameter("fo_id")+" action="+request.getParameter("action")+
          "remoteAddr="+request.getRemoteAddr());
    }
    catch (Exception e)
    {
      // The error is logged with its stack trace and the client gets an error status if the
      // response is not yet committed.
      log.error("foAck err!" + e.getMessage(), e);
      if (!response.isCommitted())
      {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
  }
}
