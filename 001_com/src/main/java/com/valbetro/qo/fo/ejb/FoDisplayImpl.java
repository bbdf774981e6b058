/*
 * Handles one web request and forwards it to a JSP. It first makes sure the session holds a
 * DataBean, then runs the request through a new FoService with a fresh FoResponse. It copies the
 * result list and some request parameters into the session and the bean. The target page is the
 * query config's ack JSP unless a configured forward whose fid matches the request's "forward"
 * parameter, ignoring case, names another. On any exception the converted error goes into the
 * session as ERRMSG, and the request is forwarded to /error.jsp or the matching forward's ackErr
 * page. The fields lastResult and dispatcher are overwritten on each call.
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

public class FoDisplayImpl implements FoDisplay {

		ArrayList lastResult = null;
		MyHashMap formData   = null;
		static org.apache.log4j.Logger log =
			org.apache.log4j.Logger.getLogger (com.valbetro.qo.fo.ejb.FoDisplayImpl.class.getName());
		 BeanManager beanManager = new BeanManager();

		 RequestDispatcher dispatcher = null;

		public void processRequest(FoRequestI request) throws Exception
		{

			try
			{
				DataBean dataBean = (DataBean) request.getSession().getAttribute(
						"dataBean");
				// A bean is created only when the session has none, so values set below build up
				// across requests in the same session.
				if (dataBean == null)
				{
					dataBean = new DataBean();
					//databean store in session , not new!
					request.getSession().setAttribute("dataBean",dataBean);
				}

				log.debug ("processRequest forward=" + (String) request.getParameter("forward"));

				FoService service = new FoService();

				FoResponseI response = new FoResponse();
				service.execute(request, response);
				String forward = request.getQueryConfig().getAckJsp();
				// When the response has no "ArrayList" entry, neither the session nor the bean is
				// updated, and values from earlier requests stay in place.
				lastResult = (ArrayList) response.getParameter("ArrayList");
				HttpSession session = request.getSession();
				if (lastResult != null)
				{
					session.setAttribute("ArrayList", lastResult);
					// The bean gets a shallow clone, so adding or removing elements in the
					// session's list later does not change the bean's copy.
					dataBean.setData("ArrayList", lastResult.clone());
				}
				dataBean.setData("fo_id", request.getParameter("fo_id"));
				dataBean.setData("action", request.getParameter("action"));
				dataBean.setData("FoResponse", response);

				String msgs = ((FoResponse)response).getmsg();
				log.debug ("foDisplay forward to msg=" + msgs);

				  //multi forward check
				ArrayList forwards = request.getQueryConfig().getForwards();
				// Every forward is checked, so when several fids match, the last one wins. If none
				// match, the ack JSP stays.
				for (int i=0;i<forwards.size();i++)
				{
					QueryConfigForward qfwd = (QueryConfigForward) forwards.get(i);
					String fid = qfwd.fid;
					if (fid != null && request.getParameter("forward") != null && fid.equalsIgnoreCase((String)request.getParameter("forward")))
					{
						forward = qfwd.ack;
					}
				}
				log.debug ("foDisplay forward to " + forward);
				dispatcher = request.getSession().getServletContext().
					getRequestDispatcher(forward);
				dispatcher.forward(request.getHttpRequest(),
													 request.getHttpResponse());
			}
			catch (Exception e)
			{
				request.getSession().setAttribute("ERRMSG", ErrMsg.transException(e));

				// This is the default error page, used when no forward matches or the matching
				// forward has a null ackErr.
				String forward = "/error.jsp";
	

				log.debug ("processRequest err forward=" + (String) request.getParameter("forward"));

				ArrayList forwards = request.getQueryConfig().getForwards();
				for (int i=0;i<forwards.size();i++)
				{
					QueryConfigForward qfwd = (QueryConfigForward) forwards.get(i);
					String fid = qfwd.fid;
					if (fid != null && request.getParameter("forward") != null && fid.equalsIgnoreCase((String)request.getParameter("forward")))
					{
						if (qfwd.ackErr != null)
							forward = qfwd.ackErr;
					}
				}

				// If this forward throws, the exception leaves processRequest and the error log
				// line below is not written.
				dispatcher = request.getSession().getServletContext().
					getRequestDispatcher(forward);
				dispatcher.forward(request.getHttpRequest(),
													 request.getHttpResponse());

				log.error ("foDisplay impl error!"+ e.getMessage() + " forward to " + forward);


			}
		}
}
