/*
 * Servlet entry point for a query request: it applies a per-IP frequency check, records monitoring
 * data, and hands the request to DefaultQueryProcessor through a QueryRequestHttp wrapper. The
 * request attribute _currentTime_ carries a single timestamp for the whole request. _conhashcode_
 * is joined to query_id to form the key for both the frequency check and the statistics. Callers
 * that query too often are forwarded to /error.jsp, and other failures become status 500.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class queryAck2 extends HttpServlet {
   QueryConfig queryConfig = null;
   ArrayList mainal = null;
   MyHashMap paramMap = null;

   static Logger logger = Logger.getLogger(queryAck2.class.getName());

   public queryAck2() { }

   public void init()  {  }

   public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException  {
      String hashCode = (String)req.getAttribute("_conhashcode_");
      if (hashCode == null) hashCode = "";
      try {
         long curTimeOfMillis = 0;
         // Reuses a timestamp already set earlier in this request; otherwise it stores the current
         // time, so later code reading the attribute sees the same value.
         String curTime = (String)req.getAttribute("_currentTime_");
         if (curTime == null) {
            curTimeOfMillis = System.currentTimeMillis();
            req.setAttribute("_currentTime_", String.valueOf(curTimeOfMillis));
         }
         else{
            curTimeOfMillis = Long.valueOf(curTime).longValue();;
         }

         String query_id = req.getParameter("query_id");
         boolean isOftenQueryIP = false;
         String remoteAddr = req.getRemoteAddr();
         // The check runs only when both query_id and the remote address are present; otherwise
         // isOftenQueryIP stays false and the request proceeds.
         if (query_id != null && remoteAddr != null) {
            if(SysPara.enableBLog) logger.debug(new StringBuffer("queryAck  query_id=").append(query_id).append(" hash=").append(hashCode).toString());
            isOftenQueryIP = MonCtrl.isOftenQueryIP(new StringBuffer(query_id).append("_").append(hashCode).toString(),curTimeOfMillis,remoteAddr);
         }
         if (isOftenQueryIP) {// 太频繁 则退出
            logger.warn(new StringBuffer("queryack ").append(this).append(" query_id=").append(query_id).append("    remoteAddr=").append(remoteAddr).append(" 太频繁执行").toString());
            // The message begins with "too frequent", which the catch block matches to choose the
            // error page.
            throw new Exception(new StringBuffer("too frequent  query_id=").append(query_id).append("  过于频繁的操作，你的IP=").append(remoteAddr).toString());
         }

         QueryRequestI qr = new QueryRequestHttp(req,res);
         QueryProcessor qp = new DefaultQueryProcessor();

         // String.valueOf turns a null query_id into "null" here, so statistics are recorded even
         // when the frequency check was skipped.
         MonCtrl.setMonStat(curTimeOfMillis,remoteAddr,new StringBuffer(String.valueOf(query_id)).append("_").append(hashCode).toString(),null,null,null);

         qp.processRequest(qr);
         // clear runs only when processRequest returns normally; an exception skips it.
         qr.clear();
         qr = null;

      }
      catch(Exception e) {
         String err = e.getMessage();
         logger.error(new StringBuffer("queryAck2 err!").append(e.getMessage()).toString());
         // Only the frequency error reaches /error.jsp, via ERRMSG in the session. Other errors
         // are logged and, if the response is not yet committed, answered with status 500.
         if (err != null && err.indexOf("too freq") != -1) {
            req.getSession().setAttribute("ERRMSG",err);
            ServletContext sc = req.getSession().getServletContext();
            RequestDispatcher rd = sc.getRequestDispatcher("/error.jsp");
            rd.forward(req,res);
         }
         else if (!res.isCommitted()) {
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         }
      }
   }
}
