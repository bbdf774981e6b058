/*
 * Servlet entry for query requests: it stamps a request time and refuses the request when MonCtrl
 * reports that the query_id is run too often from the client's address. It then records the
 * access, wraps the servlet request and response in a QueryRequestHttp and hands it to
 * QueryDispatcher. Failures end either on error.jsp or as an HTTP 500.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class queryAck2 extends  HttpServlet  {
 QueryConfig qc=null;
 ArrayList mainal=null;
 MyHashMap  hp=null;
 private static final Logger log=Logger.getLogger(queryAck2.class);


  public queryAck2() { }

    public void init() {
   }


  /** Service method*/
    public void service(HttpServletRequest q, HttpServletResponse res)
            throws ServletException, IOException {

      try {
        long currentTime=0L;
        // Reuses a time already stored on the request, so a request that passes here again keeps
        // its first timestamp; the stored value is a decimal string of milliseconds.
        String currentTimeStr=(String)q.getAttribute("_currentTime_");

        if (currentTimeStr==null)
        {
          currentTime=System.currentTimeMillis();
          q.setAttribute("_currentTime_",String.valueOf(currentTime));
        }else
        {
          currentTime=Long.valueOf(currentTimeStr);
        }

       String query_id =q.getParameter("query_id");

       /*检查该IP是否查询过于频繁*/

       boolean bOftenQueryIP=false;

       String  remoteAddr=q.getRemoteAddr();

         // The frequency check runs only when both query_id and the remote address are non-null.
         if (query_id!=null&&remoteAddr!=null)  bOftenQueryIP=MonCtrl.isOftenQueryIP(query_id, currentTime,remoteAddr);

      
       if (bOftenQueryIP)
       {
           log.warn("queryack "+ this+" query_id="+query_id+"    remoteAddr="+remoteAddr+" 太频繁执行" );
           // The message must contain "too freq", which the outer catch matches to send the user
           // to error.jsp.
           throw new Exception("too frequent  query_id="+query_id+"  过于频繁的操作，你的IP="+remoteAddr);
       }

       QueryRequestI queryRequest=new QueryRequestHttp(q,res);

       //main switch process

       RequestProcessor rp=new QueryDispatcher();
        try{
          // Called before processing, so it runs even for requests that later fail.
          MonCtrl.setMonStat(currentTime , remoteAddr,query_id, null,null ,null) ;
          rp.processRequest(queryRequest);
        }catch( Exception e)
        {
          throw e;
        }

       // Reached only after processing succeeds; an exception skips it.
       queryRequest.clear();

       Object obj=null;
    }catch(Exception e){
      // Rate-limit errors are shown to the user on error.jsp; all other errors are logged and
      // answered with an error status.
      log.error("queryAck2 err!"+ e.getMessage(), e) ;
      String msg=e.getMessage();
      if (msg!=null&&msg.indexOf("too freq")!=-1)
      {
        q.getSession().setAttribute("ERRMSG",msg);
        q.getSession().getServletContext().getRequestDispatcher("/error.jsp").forward(q,res);
      }else if (!res.isCommitted())
      {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }

      return;
    }

   }
