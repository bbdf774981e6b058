/*
 * Servlet entry point that runs one do request through DoRequestDisplay and then records a
 * monitoring entry. It first fixes a start time in the _currentTime_ request attribute and reuses
 * a value set earlier in the same request. It then wraps the HTTP request and response and
 * processes them. MonCtrl.setMonStat receives that start time, the client address and do_id. Any
 * exception is logged and answered with status 500 when the response is still uncommitted.
 */
package com.valbetro.qo.dbo;

import com.valbetro.qo.dbo.ejb.DoRequestDisplay;
import com.valbetro.qo.dbo.ejb.DoRequestProcessor;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.MonCtrl;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet that processes do requests and records monitoring statistics.
  */

public class doAck2
    extends HttpServlet {

  QueryConfig qc = null;
  ArrayList mainal = null;
  MyHashMap hp = null;

  static Logger log;
  static Class loadedClass;

  static {
    Class cls=loadedClass;
    if(cls==null){
       try{

          cls= Class.forName("com.valbetro.qo.dbo.doAck2");
      }catch(ClassNotFoundException ex){
           throw new NoClassDefFoundError(ex.getMessage());
         }

        loadedClass=cls;
    }

    log = Logger.getLogger(cls.getName());
  }


  public void init() {
  }

  public void service(HttpServletRequest request, HttpServletResponse response) throws
      ServletException, IOException {
    String doId=null;

    log.debug(new StringBuffer().append("doack doId=").append(request.getParameter("do_id"))
	          .append(" action=").append(request.getParameter("action"))
              .append(" remoteUser=").append(request.getRemoteUser())
              .append(" remoteAddr=").append(request.getRemoteAddr())
              .toString());
    log.debug(new StringBuffer().append("doack requestUrl="+request.getRequestURL())
              .append(" serverletpath="+request.getServletPath())
              .append("  URI="+request.getRequestURI())
              .append(" queryString="+request.getQueryString())
              .append(" contextpath="+request.getContextPath())
            .toString());

       try {
        long  curTime_Id=0;
        // Keeps a start time already stored on this request; otherwise it stores the current time
        // so that later stages read the same value.
        String  stime=(String)request.getAttribute("_currentTime_");
         if(stime==null) {
                curTime_Id=System.currentTimeMillis();
                request.setAttribute("_currentTime_",String.valueOf(curTime_Id));
          }
         else
            curTime_Id=Long.valueOf(stime).longValue();

        doId = request.getParameter("do_id");
        int recordCnt = 0;
        String ipAddr = request.getRemoteAddr();
        DoRequestI doRequest = new DoRequestHttp(request,response);
        DoResponse doResponse = new DoResponse();
        DoRequestProcessor doService = new DoRequestDisplay();
		log.debug("doack before processRequest ..");
        doService.process(doRequest,doResponse);
		log.debug(new StringBuffer().append("doack completed!......... doack doId=").append(request.getParameter("do_id"))
	          .append(" action=").append(request.getParameter("action"))
              .append(" remoteAddr=").append(request.getRemoteAddr())
              .toString());

      // Called only after processing succeeds, so a failed request records no monitoring entry.
      MonCtrl.setMonStat(curTime_Id, ipAddr , null, null, doId , null);

      doRequest.clear();doRequest=null;
    }
    catch (Exception ex) {
      log.error(new StringBuffer().append("doAck err!").append(ex.getMessage()).
                toString(), ex);
      // The status cannot be changed once the response is committed, so the error page is sent
      // only before that point.
      if (!response.isCommitted()) {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
  }

}
