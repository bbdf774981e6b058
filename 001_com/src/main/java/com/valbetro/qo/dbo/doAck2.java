/*
 * Servlet entry point for write operations sent by clients. It logs the call, refuses a do_id
 * repeated too often from one IP according to MonCtrl, wraps the request in DoRequestHttp with an
 * empty DoResponse, and hands both to DefaultRequestProcessor. After success it records the call
 * through MonCtrl.setMonStat and clears the wrapper; any exception, including the throttle
 * refusal, ends in a 500 error if the response is not yet committed.
 */
package com.valbetro.qo.dbo;

import com.app.dbo.ejb.DefaultRequestProcessor;
import com.app.dbo.ejb.RequestProcessor;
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

/*doAck接收的客户端doClient提交来的写操作的sql语句，
把得到的信息转为内部的分析和执行相关事情的消息（DoRequestHttp）对象,
供业务类处理sql语句。
*/

public class doAck2 extends HttpServlet {
   QueryConfig qc=null;
   ArrayList mainal=null;
   MyHashMap hp=null;
   static Logger logger=Logger.getLogger(doAck2.class.getName());
   public void init() {
   	
   }

 /** Process the HTTP request. */
  public  void service(HttpServletRequest  request,HttpServletResponse  response)
          throws ServletException, IOException {
    logger.debug(new StringBuffer("doack doId=").append(request.getParameter("do_id")).
					append(" action=").append(request.getParameter("action")).
					append(" remoteUser=").append(request.getRemoteUser()).
					append(" remoteAddr=").append(request.getRemoteAddr()).toString());
	
	logger.debug(new StringBuffer("doack requestUrl=").append(request.getRequestURL()).
					  append(" serverletpath=").append(request.getServletPath()).
					  append("  URI=").append(request.getRequestURI()).
					  append(" queryString=").append(request.getQueryString()).
					  append(" contextpath=").append(request.getContextPath()).toString());
       long curTime=0L;
      	try {
          // The first pass stores the start time as a request attribute, so a request that reaches
          // this servlet again keeps its original timestamp; a non-numeric value fails
          // Long.valueOf and ends in a 500.
          String _curTime=(String)request.getAttribute("_currentTime_");
         if (_curTime == null) {
           curTime = System.currentTimeMillis();
           request.setAttribute("_currentTime_", String.valueOf(curTime));
          }else curTime=Long.valueOf(_curTime).longValue();
					  
		    String doId = request.getParameter("do_id");
		   
			boolean isSameWhoDoTooTimes=false;
            String ip=request.getRemoteAddr();
             // Throttling is checked only when both do_id and the remote address are present.
             if(doId!=null && ip!=null) {
                 isSameWhoDoTooTimes=MonCtrl.isOftenDoIP(doId,curTime,ip);
             }
	         if (isSameWhoDoTooTimes) {
		    	logger.warn(new StringBuffer("doack ").append(this).append(" do_id=").append(doId).append("    remoteAddr=").append(request.getRemoteAddr()).append(" 太频繁执行").toString());
		        throw new Exception(new StringBuffer("too frequent  do_id=").append(doId).append("  过于频繁的操作，你的IP=").append(request.getRemoteAddr()).toString());
		    }
		    DoRequestI doReq=new  DoRequestHttp(request,response);
		    DoResponseI doResp=new DoResponse();
            RequestProcessor processor=new DefaultRequestProcessor();
   	        logger.debug("doack before processRequest ..");
	        processor.processRequest(doReq,doResp);
		    logger.debug(new StringBuffer("doack completed!......... doack doId=").append(request.getParameter("do_id")).
					append(" action=").append(request.getParameter("action")).
					append(" remoteAddr=").append(request.getRemoteAddr()).toString());
	       // Only successful calls reach this point, so rejected or failed ones are not recorded
	       // here.
	       MonCtrl.setMonStat(curTime,request.getRemoteAddr(),null,null,doId,null);
	       processor=null;
	       // clear drops the wrapper's references to the request, the response and the config.
	       doReq.clear();
		   doReq=null;
		   doResp=null;
 	   }catch(Exception ex) {
 	   	   logger.error(new StringBuffer("doAck err!").append(ex.getMessage()).toString());
 	   	   if (!response.isCommitted()) response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
 	   }
  }

}
