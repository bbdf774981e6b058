/*
 * Handles one web request from start to finish. It runs FoService to fill a fresh FoResponse,
 * stores the resulting "ArrayList" in the session and in the session's DataBean, and then forwards
 * to a JSP. The target defaults to the config's ack JSP, and a forward entry whose fid matches the
 * request's forward parameter replaces it. On failure, the error text goes to the ERRMSG session
 * attribute and the request goes to /error.jsp or to the matching entry's ackErr.
 */
package com.valbetro.qo.fo.ejb;

import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoResponse;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.fo.FoService;
import com.valbetro.qo.util.ErrMsg;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfigForward;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.DataBean;

import java.util.ArrayList;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class FoDisplay implements RequestProcessor{
	/**
	 * These fields are overwritten on every call, so the instance keeps the values from the last
	 * request.
	 */
	ArrayList  arrayList = null;
	MyHashMap addition = null;
	static Logger               logger                  = Logger.getLogger(FoDisplay.class.getName());
	
	BeanManager beanManager = new BeanManager();		//DataBean管理器
	RequestDispatcher rd = null;

	public void processRequest(FoRequestI request) throws Exception{
				
		FoService myService;		//create the Service 
		FoResponseI response;
		try{
		DataBean dataBean = (DataBean) request.getSession().getAttribute("dataBean");
		if (dataBean == null) {
			dataBean = new DataBean();
			request.getSession().setAttribute("dataBean",dataBean);
		}

		logger.debug("processRequest forward=" + (String) request.getParameter("forward"));
					
		myService = new FoService();
		response = new FoResponse();

		myService.execute(request, response);		//get Data
				
		//Stage next 
		String forward = request.getQueryConfig().getAckJsp();
		arrayList = (ArrayList)response.getParameter("ArrayList");
			
		HttpSession httpSession = request.getSession();
        if (arrayList != null) {
			httpSession.setAttribute("ArrayList",arrayList);
			// The session holds the list itself, while the DataBean gets a shallow clone: the
			// outer lists are separate, but the rows inside are shared.
			dataBean.setData("ArrayList",arrayList.clone());
		}
		dataBean.setData("fo_id",request.getParameter("fo_id"));
		dataBean.setData("action",request.getParameter("action"));
		dataBean.setData("FoResponse",response);
		
		//处理forward
		ArrayList forwards = request.getQueryConfig().getForwards();
		// No match stops the loop, so when fids repeat, the last matching entry wins.
		for(int i=0;i<forwards.size();i++){
		    QueryConfigForward qc = (QueryConfigForward)forwards.get(i);
		   
		    if(qc.fid!=null && request.getParameter("forward")!=null 
		        && qc.fid.equalsIgnoreCase((String)request.getParameter("forward"))){
		        forward = qc.ack;
		    }
		}

		logger.debug("foDisplay forward to " + forward);
		rd = request.getSession().getServletContext().getRequestDispatcher(forward);
		rd.forward(request.getHttpRequest(), request.getHttpResponse());
		
		}
		catch(Exception e){
		    request.getSession().setAttribute("ERRMSG",ErrMsg.transException(e));
		    String forward = "/error.jsp";
		    logger.debug("processRequest err forward=" + (String) request.getParameter("forward"));
		    ArrayList forwards = request.getQueryConfig().getForwards();
		    for(int i=0;i<forwards.size();i++){
			QueryConfigForward qc = (QueryConfigForward)forwards.get(i);
		   
			if(qc.fid!=null && request.getParameter("forward")!=null 
			    && qc.fid.equalsIgnoreCase((String)request.getParameter("forward"))){
			    if(qc.ackErr!=null)forward = qc.ackErr;
			}
		    }
		    logger.error("foDisplay impl error!"+e.getMessage()+" forward to " + forward, e);
		    // A response that is already committed can no longer be forwarded, so the original
		    // exception is rethrown.
		    if (request.getHttpResponse().isCommitted()) throw e;
		    rd = request.getSession().getServletContext().getRequestDispatcher(forward);
		    rd.forward(request.getHttpRequest(), request.getHttpResponse());
		}
		
	}
}
