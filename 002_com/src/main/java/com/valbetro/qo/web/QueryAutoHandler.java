/*
 * Runs a configured query for the current user and turns its result into session data that
 * autoAck.jsp renders as a table. executeQuery first makes sure the context-wide DimBean, the
 * session DataBean and the session's per-page map exist. It then calls the query controller and
 * builds matching lists of column codes and display names from the query config. When an fxjd
 * dimension parameter is present, it replaces each row's dimension code with its name, or with
 * drill-up and drill-down links. Finally it stores the rows and column metadata in the session and
 * forwards to the JSP.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.QueryConfigField;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

  public class QueryAutoHandler  implements RequestProcessor{
  /**
   * Result of the last query run through this instance; element 0 is the list of row maps.
   */
  ArrayList al=null;
  /**
   * Row currently being rewritten; reused by both row loops.
   */
  MyHashMap hm=null;
  private static final Logger log=Logger.getLogger(QueryAutoHandler.class);

  public QueryAutoHandler()
  {
  }

  public  void processRequest(QueryRequestI q) throws Exception
  {

    executeQuery(q);
  }
  /*根据自定义配置文件的内容，查询并组合好数据结果集， 以便jsp展现*/

  public  void executeQuery(QueryRequestI q) throws Exception
  {
     QueryConfig qq=q.getQueryConfig();
     BeanManager bm=new BeanManager();

     DataBean db=(DataBean)q.getSession().getAttribute("dataBean");

     // The DimBean lives in the servlet context, so one instance is shared by every session of the
     // application.
     DimBean ad=(DimBean)q.getSession().getServletContext().getAttribute("ad");
     if (ad==null)
    {
      ad=new DimBean();
      q.getSession().getServletContext().setAttribute("ad",ad);
    }

     if (db==null)
    {
       db=new DataBean();
       q.getSession().setAttribute("dataBean", db);
    }
     
    // Maps each _pageID_ value to its own HashMap, so several pages open in one session keep
    // separate state.
    HashMap hp=(HashMap)q.getSession().getAttribute("_pageIDHP_");
    if (hp==null)
    {
         hp=new HashMap();
         q.getSession().setAttribute("_pageIDHP_",hp);
    }


   String pageID=q.getParameter("_pageID_");
    HashMap myPage=null;
    // Without a _pageID_ parameter the page map is a fresh one that is never stored in the
    // session, so values put into it are reachable only through the request attribute.
    if (pageID!=null)
   {
        myPage=(HashMap)hp.get(pageID);
        if (myPage==null)
        {
             myPage=new HashMap();
             hp.put(pageID,myPage);
        }
   }else
        myPage=new HashMap();

    q.setAttribute("_myPage_",myPage);
    q.setAttribute("_pageID_",pageID);

    try {
          // The controller's result holds the data rows at index 0; the same list is later stored
          // in the session and cloned into the DataBean.
          al=bm.getQueryController().query(q);
    }catch(Exception e){
          log.error("query failed", e);
          throw e;
    }
    ArrayList alData=(ArrayList)al.get(0);

     //add column header
    ArrayList al_field=new ArrayList();
    // Kept index-aligned with al_field, so entry i is the display name of column code i; the width
    // and type maps below are keyed by display name, not by code.
    ArrayList al_field_name=new ArrayList();

    HashMap hm_width=new HashMap();
    HashMap hm_field_type=new HashMap();

    /*如果有钻上去 钻下来的连接 加了fxjd columnn name,则加进来*/

    String fxjd=q.getParameter("fxjd");
    String strDimName="";
    String dimMeName="";
    String dimDownName="";
    // For qtype A the dimension column goes first, named from the fxjd dimension with a fallback
    // to tpa_fxjd when that returns null, and typed char; qtype must be set when fxjd is sent, or
    // equals throws NullPointerException.
    if ((fxjd!=null))
    {
         if (qq.getValue("qtype").equals("A")){
                dimMeName=ad.getDimName("fxjd",fxjd.trim(), q.getHttpRequest());
                if (dimMeName==null){
                       log.debug("fxjd_name=null,so getDimeName tpa_fxjd");
                       dimMeName=ad.getDimName("tpa_fxjd",fxjd.trim(), q.getHttpRequest());
                }
                al_field_name.add(dimMeName);
                q.getSession().setAttribute("fxjd_name",dimMeName);
                myPage.put("fxjd_name",dimMeName);
                al_field.add("fxjd");
                hm_field_type.put(dimMeName,"char");
         }
    }

    ArrayList al_field_=qq.getFields();

    for (int i=0;i<al_field_.size();i++)
    {
      QueryConfigField qc=(QueryConfigField)al_field_.get(i);
      // Fields with display set to false get no column; any other value, including null, is shown.
      if ( (qc.display!=null)&&(qc.display.equals("false"))) continue;
      al_field.add(qc.code);
      if (qc.width!=null)
       hm_width.put(qc.name,qc.width);
      al_field_name.add(qc.name);
      // A field with no type counts as numeric, e.g. a field named Amount with type null maps
      // Amount to numeric.
      hm_field_type.put(qc.name,(qc.type==null)?"numeric":qc.type);
    }

    /*把fxjd的代码换成维度名称，找不到名称时加上钻上去 钻下来的连接*/

    for (int i=0;i<alData.size();i++)
    {
      hm=(MyHashMap)alData.get(i);

      if ((fxjd!=null)  )
      {
          // Runs for every row whenever fxjd is sent, whatever the qtype; each row's fxjd value is
          // looked up as a code of the dimension named by the parameter.
          dimMeName=ad.getDimName(fxjd.trim(),hm.get("fxjd").trim(), q.getHttpRequest());

          // No name found: the cell becomes HTML made of an optional drill-up link, the
          // HTML-escaped code, and an optional drill-down link whose target code comes from
          // getDimCode.
          if (dimMeName==null)
          {
              String strDrillUp="";
              String drillupdim=ad.getDrillUpDim(fxjd,q.getHttpRequest());
              if (drillupdim!=null)
              {
                  // Values are JS-escaped because they sit inside single-quoted strings within a
                  // double-quoted href.
                  strDrillUp="<a href=\"javascript:fun_groupby_changed2('"+escapeJsString(drillupdim) +"','"+escapeJsString(fxjd)+"','%');\"  target=\"mainFrame\" ><img border=0 src=\"/qo/images/arrow_up.gif\"></a>";
              }
              String dimName=strDrillUp+escapeHtml(hm.get("fxjd").trim());
              String strDrillDown="";
              String drilldowndim=ad.getDrillDownDim(fxjd,q.getHttpRequest());
              if (drilldowndim!=null)
              {
                  dimDownName=ad.getDimCode(fxjd.trim(),hm.get("fxjd").trim(), q.getHttpRequest());
                  strDrillDown="<a href=\"javascript:fun_groupby_changed2('"+escapeJsString(drilldowndim) +"','"+escapeJsString(fxjd)+"','"+escapeJsString(dimDownName)+"');\"  target=\"mainFrame\" ><img border=0 src=\"/qo/images/arrow_down.gif\"></a>";
              }

              dimName=dimName+strDrillDown;
              // The raw code is copied to fxjd_ before fxjd is overwritten, so it stays available
              // once the cell holds HTML or a name.
              hm.put("fxjd_",hm.get("fxjd").trim());
              hm.put("fxjd",dimName);

          }
           // The drill branch leaves dimMeName null, so this runs only when the name lookup
           // succeeded.
           if (dimMeName!=null)
          {
              hm.put("fxjd_",hm.get("fxjd").trim());
              hm.put("fxjd",dimMeName);
          }

      }

    }

    // Column lists and maps go into the session, so the JSP reached by the forward reads them
    // there rather than from the request.
    HttpSession sess = q.getSession();
    sess.setAttribute("ArrayList",al);

    sess.setAttribute("XXX",al);

    sess.setAttribute("Field_AL",al_field);
    sess.setAttribute("Field_Name_AL",al_field_name);
    sess.setAttribute("Field_Width",hm_width);
    sess.setAttribute("Field_Type",hm_field_type);
    sess.setAttribute("Tab_Width",qq .getValue("tabwidth"));
    db.setData("query_id",q.getQid());

    myPage.put("query_id",q.getQid());


    // ArrayList.clone is shallow: the DataBean gets a new outer list but shares the inner row list
    // and row maps with the session copy.
    db.setData("ArrayList",al.clone());

    Object obj=null;
    int nPageSize=al_field_name.size();

    for (int i=0;i<nPageSize;i++)
    {
    }

    ArrayList list=(ArrayList)al.get(0);
    for (int i=0;i<list.size();i++)
    {
      hm=(MyHashMap)list.get(i);

      for (int j=0;j<nPageSize;j++)
      {
        String key=(String)al_field.get(j);
      }
    }

    obj=null;

    // The forward always asks for page 1 with isQueryed=true, and it needs a response that has not
    // yet been committed.
    RequestDispatcher rd = q.getSession().getServletContext().getRequestDispatcher("/query/autoAck.jsp?pn=1"+"&isQueryed=true");

    rd.forward(q.getHttpRequest(),q.getHttpResponse());
  }

  /**
   * Escapes the five HTML special characters, e.g. a<b&c becomes a&lt;b&amp;c; null comes back as
   * null.
   */
  private static String escapeHtml(String s)
  {
    if (s==null) return null;
    StringBuffer sb=new StringBuffer(s.length());
    for (int i=0;i<s.length();i++)
    {
      char c=s.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String escapeJsString(String s)
  {
    if (s==null) return null;
    StringBuffer sb=new StringBuffer(s.length());
    for (int i=0;i<s.length();i++)
    {
      char c=s.charAt(i);
      if (Character.isLetterOrDigit(c)||c=='_'||c=='-'||c=='.')
        sb.append(c);
      else
        sb.append(String.format("\\u%04x",(int)c));
    }
    return sb.toString();
  }

}
