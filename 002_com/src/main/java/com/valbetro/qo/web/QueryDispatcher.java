/*
 * Routes a query request to chart, automatic-table or hand-coded handling by the type code from
 * the request; for charts it builds the image and forwards to the result JSP with its URL.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.chart.ChartBuilderFactory;
import com.valbetro.qo.util.MyHashMap;

import java.util.ArrayList;

import javax.servlet.RequestDispatcher;

import org.apache.log4j.Logger;

/*根据用户的定义，派现不同分支的处理子类*/
public class QueryDispatcher implements RequestProcessor{
  ArrayList results=null;
  MyHashMap params=null;
  private static final Logger log=Logger.getLogger(QueryDispatcher.class);


  public QueryDispatcher()
  {

  }

 
/* 判断是哪一个请求参数：图形(100) 自动化(200) 硬编码(300) 以便派给对应的处理类*/

 public  void processRequest(QueryRequestI q) throws Exception
 {

    // Any type other than 100, 200 or 300 falls through with no handler and no forward.
    int returnType=q.getType();
    switch( returnType)
    {

      case  100 :  dispatchChart(q); break;

      case  200 : QueryAutoHandler qa=new QueryAutoHandler();
      qa.processRequest(q);
      break;

      case  300 : QueryDisplayForManu qm=new QueryDisplayForManu();
      qm.processRequest(q);
      break;

    }

 }



   /*处理图形的请求*/

    public void dispatchChart(QueryRequestI q) throws Exception
    {

      // The chart file name from the builder goes into both a DisplayChart URL and a separate
      // filename parameter.
      String filename=new ChartBuilderFactory(q.getHttpRequest()).getChartBuilder().buildChart();
      String graphURL=q.getHttpRequest().getContextPath()+"/DisplayChart?filename="+filename;
      RequestDispatcher rd=null;

      log.debug("QueryDisplayForChart filename="+filename+" get display style:"+q.getQueryConfig().getValue("style"));

      // Style auto uses the shared autoAck.jsp, and any other style uses the query's own ack JSP;
      // style must be set, or equals throws NullPointerException.
      if (q.getQueryConfig().getValue("style").equals("auto"))
      {

        rd=q.getSession().getServletContext().getRequestDispatcher("/query/autoAck.jsp?pn=1"+"&isQueryed=true"+"&graphURL="+graphURL+"&filename="+filename);

      }else
       rd=q.getSession().getServletContext().getRequestDispatcher(q.getQueryConfig().getAckJsp()+"?pn=1"+"&isQueryed=true"+"&graphURL="+graphURL+"&filename="+filename);
       rd.forward(q.getHttpRequest(),q.getHttpResponse());
    }


}
