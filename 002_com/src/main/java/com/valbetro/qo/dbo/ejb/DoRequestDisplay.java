/*
 * Runs a data-operation request through DoService and then forwards the servlet request to a
 * result page chosen from the request. It keeps state in the session: a "dataBean" DataBean and a
 * "_pageIDHP_" map that holds one data map per page, keyed by the "_pageID_" parameter. The
 * operation's do_id, and for inserts the response object, are recorded in both places. A matching
 * "forward" code selects the ack page, certain actions fall back to the query config's ack JSP,
 * and "delByIndexFields" re-runs the last query using its stored conditions. Any failure is stored
 * in the session as "ERRMSG" and sent to /error.jsp, unless the response is already committed.
 */
package com.valbetro.qo.dbo.ejb;

import com.valbetro.qo.dbo.DoAutoValue;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.ErrMsg;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.QueryConfigForward;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.ConCodeValue;
import com.valbetro.qo.web.DataBean;
import com.valbetro.qo.web.QueryDisplayForManu;
import com.valbetro.qo.web.QueryRequestHttp;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;

import org.apache.log4j.Logger;

public class DoRequestDisplay implements DoRequestProcessor {
    ArrayList items=null;
    MyHashMap sessionMap=null;
    static Logger logger=Logger.getLogger(DoRequestDisplay.class.getName());
    RequestDispatcher dispatcher=null;
    static DoAutoValue autoValue= new DoAutoValue();

    public void process(DoRequestI dreq, DoResponseI dresp) throws Exception
    {
        try{
            // The session bean is created on first use, so the later steps always have somewhere
            // to store do_id and dresp.
            DataBean databean=(DataBean)dreq.getSession().getAttribute("dataBean");
            if( databean==null) {
                databean=new DataBean();
                dreq.getSession().setAttribute("dataBean",databean);
            }
            // Maps each page id to that page's own data map, so several open pages can keep
            // separate query state in one session.
            HashMap pageIDMap = (HashMap)dreq.getSession().getAttribute("_pageIDHP_");
            if (pageIDMap == null) {
                pageIDMap = new HashMap();
                dreq.getSession().setAttribute("_pageIDHP_", pageIDMap);
            }
            // pageData stays null when the parameter is missing or unknown; only the session bean
            // is then updated, and delByIndexFields reads its query from the bean instead.
            String pageID = (String)dreq.getParameter("_pageID_");
            HashMap pageData = null;
            if (pageID != null) {
                 pageData = (HashMap)pageIDMap.get(pageID);
            }
            logger.debug("--------------pageId="+pageID);

            DoService ds=new DoService();
            // ret is the count returned by DoService; it feeds both the RESPONSE message and the
            // cnt query parameter.
            int ret=ds.execute(dreq,dresp);
            // Null unless the request carries a "forward" code matching one of the config's
            // forwards.
            String ackPage=this.findAckPage(dreq.getQueryConfig(),dreq);
            if(ackPage!=null){
                databean.setData("do_id",dreq.getParameter("do_id"));
                if (pageData != null) {
                    pageData.put("do_id",dreq.getParameter("do_id"));
                }
                // Only Insert and batchInsert store the response object; other actions leave any
                // earlier dresp value in place.
                if(dreq.getParameter("action").equals("Insert")||
                   dreq.getParameter("action").equals("batchInsert")){
                    databean.setData("dresp",dresp);
                    logger.debug("--------------dataBean="+databean+" dresp "+dresp);
                    if (pageData != null) {
                        pageData.put("dresp",dresp);
                    }
                }
                if(SysPara.enableBLog) logger.debug("DoDisplayImpl forward to " + ackPage);
                // lang 0 selects the Chinese message, and any other value selects the English one;
                // both embed ret.
                if(SysPara.lang ==0)
                   dreq.getSession().setAttribute("RESPONSE",ret+"条记录操作成功!");
                else
                   dreq.getSession().setAttribute("RESPONSE",ret+" record updated!");
                // The count is appended to the page path, for example ret=3 with ack "/ok.jsp"
                // gives "/ok.jsp?cnt=3".
                dispatcher=dreq.getSession().getServletContext().getRequestDispatcher(ackPage + "?cnt=" + ret);
                dispatcher.forward(dreq.getHttpRequest(), dreq.getHttpResponse()); 
                // Returning here skips the default-ack branch and the delByIndexFields handling,
                // since the request has already been forwarded.
                return;
            }                      
            else if(dreq.getParameter("action").equals("batchInsert") || 
			        dreq.getParameter("action").equals("batchUpdate") ||
                    dreq.getParameter("action").equals("Insert") ||
                    dreq.getParameter("action").equals("fastSQL") ||
                    dreq.getParameter("action").equals("delByIndexField") ||
                    dreq.getParameter("action").equals("updateByIndexField")
                    ){
               if(SysPara.lang ==0)
                   dreq.getSession().setAttribute("RESPONSE",ret+"条记录操作成功!");
               else
                   dreq.getSession().setAttribute("RESPONSE",ret+" record updated!");
               databean.setData("do_id",dreq.getParameter("do_id"));
               if (pageData != null) {
                   pageData.put("do_id",dreq.getParameter("do_id"));
               }
               if(dreq.getParameter("action").equals("Insert")||
                   dreq.getParameter("action").equals("batchInsert")){
                   databean.setData("dresp",dresp);
                   logger.debug("--------------dataBean="+databean+" dresp "+dresp);
                   if (pageData != null) {
                       pageData.put("dresp",dresp);
                   }
               }
               dispatcher=dreq.getSession().getServletContext().getRequestDispatcher(dreq.getQueryConfig().getAckJsp() + "?cnt=" + ret);
               dispatcher.forward(dreq.getHttpRequest(), dreq.getHttpResponse()); 
            }
            // Without page data, the query id comes from the request parameter or else from the
            // bean, and the conditions come from the bean key queryID+"_con_al"; for example query
            // id "q1" reads "q1_con_al".
            if (pageData == null && dreq.getParameter("action").equals("delByIndexFields")){ //delete using where conditions
                String queryID=(String)dreq.getParameter("query_id");
                if (queryID!=null && !("".equals(queryID))){
                }else{
                    queryID=(String)databean.getData("query_id");
                }
                if (queryID==null){
                    throw new Exception("System error: query_id=null at DoDisplayImpl,failed to "+
                                       "get last query's query_id");
                }
                ArrayList vfields=(ArrayList)databean.getData(queryID+"_con_al");
                if (vfields==null){
                    throw new Exception("System error: con_al=null at DoDisplayImpl,failed to get "+
                                        			"last query's con by getAckJsp");
                }
                // Each stored condition is set as a request attribute before the query runs, and
                // the same codes are removed afterwards so they do not linger on the request.
                if (vfields!=null && vfields.size()>0)
                for(int i=0;i<vfields.size();i++){
                    ConCodeValue ccv=(ConCodeValue)vfields.get(i);
                    dreq.getHttpRequest().setAttribute(ccv.getCode(),ccv.getValue());
                }
                dreq.getHttpRequest().setAttribute("query_id",queryID);
                QueryRequestHttp queryReq=new QueryRequestHttp(dreq.getHttpRequest(),dreq.getHttpResponse());
                new QueryDisplayForManu().processRequest(queryReq);
                if (vfields!=null && vfields.size()>0)
                for(int i=0;i<vfields.size();i++){
                    ConCodeValue ccv=(ConCodeValue)vfields.get(i);
                    dreq.getHttpRequest().removeAttribute(ccv.getCode());
                }
            }
            // Same replay as above, but the query id and the conditions come from this page's own
            // map, with conditions under the fixed key "con_al".
            if (pageData != null && dreq.getParameter("action").equals("delByIndexFields")){
                String queryID=(String)dreq.getParameter("query_id");
                if (queryID!=null && !("".equals(queryID))){
                }else{
                    queryID=(String)pageData.get("query_id");
                }
                if (queryID==null){
                    throw new Exception("System error: query_id=null at DoDisplayImpl,failed to "+
                                       "get last query's query_id");
                }
                ArrayList vfields=(ArrayList)pageData.get("con_al");
                if (vfields==null){
                    throw new Exception("System error: con_al=null at DoDisplayImpl,failed to get "+
                                        			"last query's con by getAckJsp");
                }
                if (vfields!=null && vfields.size()>0)
                for(int i=0;i<vfields.size();i++){
                    ConCodeValue ccv=(ConCodeValue)vfields.get(i);
                    dreq.getHttpRequest().setAttribute(ccv.getCode(),ccv.getValue());
                }
                dreq.getHttpRequest().setAttribute("query_id",queryID);
                QueryRequestHttp queryReq=new QueryRequestHttp(dreq.getHttpRequest(),dreq.getHttpResponse());
                new QueryDisplayForManu().processRequest(queryReq);
                if (vfields!=null && vfields.size()>0){
                    for(int i=0;i<vfields.size();i++){
                        ConCodeValue ccv=(ConCodeValue)vfields.get(i);
                        dreq.getHttpRequest().removeAttribute(ccv.getCode());
                   }
                   return;
                }
            }
        }catch(Exception ex){
			// The exception is translated into a message and stored in the session for the error
			// page.
			dreq.getSession().setAttribute("ERRMSG",ErrMsg.transException(ex));
            logger.error("doDisplayImpl error!"+ex.getMessage(), ex);
            // A committed response can no longer be forwarded, so the exception is passed to the
            // caller instead.
            if (dreq.getHttpResponse().isCommitted()) throw ex;
            dispatcher=dreq.getSession().getServletContext().getRequestDispatcher("/error.jsp");
            dispatcher.forward(dreq.getHttpRequest(), dreq.getHttpResponse()); 
        } 
    }

    /**
     * Scans the configured forwards in order and returns the ack of the first one whose code
     * equals the "forward" parameter. Entries with a null code are skipped, and the method returns
     * null when there is no parameter or no match.
     */
    private String findAckPage(QueryConfig qconfig,DoRequestI req) throws Exception
    {
        String forwardKey = (String)req.getParameter("forward");
        if( forwardKey==null) return null;
        ArrayList forwards = qconfig.getForwards();
        for(int i=0;i < forwards.size();i++) {
            QueryConfigForward qcForward = (QueryConfigForward)forwards.get(i);
            if( qcForward.code==null) continue;
            if( qcForward.code.equals(forwardKey))
                 return qcForward.ack;
        }
        return null;
    }
}
