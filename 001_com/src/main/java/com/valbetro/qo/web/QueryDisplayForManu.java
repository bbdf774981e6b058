/*
 * Runs a configured query and prepares its result page. Rows are paged either from a separate
 * count statement (useSplitQuery) or by slicing the first result list in memory. The code then
 * builds parallel lists of visible field codes and display names plus width, type and tab maps,
 * and turns the "fxjd" dimension column into names or drill-up/drill-down links. Everything goes
 * into the session, a per-session DataBean and a per-page map before forwarding to the result JSP.
 * The fields dimBean and m are set by displayIt2 and read by resolveDisplayValue, so displayIt2
 * must load them before display names are resolved.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.QueryConfigField;
import com.valbetro.qo.util.QueryConfigForward;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.ComUtil;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
* <p>该类负责显示查询结果页面，支持维层次（上钻/下钻）改变</p>
 */
public class QueryDisplayForManu implements RequestProcessor{
	/** 
	* 结果集
	*/
	ArrayList results = null;
	/**
	 * Row currently being rewritten in the fxjd loop of displayIt2; reassigned for every row.
	 */
	MyHashMap current = null;
	static org.apache.log4j.Logger logger;
	/**
	 * Dispatcher reused for both the result forward and the error forward.
	 */
	RequestDispatcher rd = null;
	/**
	 * Loaded from the servlet context attribute "ada" by displayIt2 and dereferenced without a
	 * null check by resolveDisplayValue.
	 */
	DimBean dimBean=null;
	MBean m=null;
	static{
		logger =  org.apache.log4j.Logger.getLogger(QueryDisplayForManu.class.getName());
	}
	
  /**
   * Always takes the displayIt2 path; displayIt is not reached from here.
   */
  public void processRequest(QueryRequestI request) throws Exception {
	displayIt2(request);
  }

	/** 
	* 在servlet或 action中显示 首页
	* 该方法与displayIt有两处不同
	*    1.并不一开始就根据pn判断是否分页，而是获取全部的结果集，后再进行分页
	*    2.判断维是否需要层次变化，若需要，则在维显示字段前增加特定显示格式
	* @param request
	* @throws Exception
	*/
	public void displayIt2(final QueryRequestI request) throws Exception{
		// When _ifexe_ is exactly "false" no query runs; justrun forwards to the result page,
		// which then shows whatever data the session already holds.
		String _ifexe_=request.getParameter("_ifexe_");
		if(_ifexe_!=null&&_ifexe_.equals("false"))
		{
			justrun(request);
			return;
		}
		try{
//		    1.查询条件控制器
			QueryConfig qc = request.getQueryConfig();
			
			BeanManager cgl = new BeanManager();

			dimBean = (DimBean)request.getSession().getServletContext().getAttribute("ada");
			if (dimBean == null){	throw new Exception(" ad dimbean is null");	}
			
			m = (MBean)request.getSession().getServletContext().getAttribute("m");
			
			if (m == null){		throw new Exception(" m mBean is null");	}
			// One DataBean per session, created lazily and reused by every later query in that
			// session.
			DataBean dataBean=(DataBean)request.getSession().getAttribute("dataBean");
			if(dataBean==null){
				dataBean=new DataBean();
				request.getSession().setAttribute("dataBean",dataBean);		
			}
			logger.debug("QueryDisplayForManu  dataBean= "+dataBean+" session="+request.getSession().toString()+" sessionid="+request.getSession().getId());
			// Maps each _pageID_ to its own HashMap so several result pages in one session keep
			// separate paging state; without _pageID_ a fresh map is used and reaches the JSP only
			// through the _myPage_ request attribute.
			HashMap pageIDHP=(HashMap)request.getSession().getAttribute("_pageIDHP_");
//			分页查询
			if(pageIDHP==null){
				pageIDHP=new HashMap();
				request.getSession().setAttribute("_pageIDHP_",pageIDHP);	
			}
			String _pageID_=(String)request.getParameter("_pageID_");
			HashMap map = null;
			if(_pageID_!=null)
			{
				map=(HashMap)pageIDHP.get(_pageID_);
				if(map==null)
				{
					map = new HashMap();
					pageIDHP.put(_pageID_,map);
				}
			}
			else{
				map = new HashMap();
			}
			boolean useSplitQuery=false;
			String splitSQL="";
			int pn=1;
			String split = request.getParameter("useSplitQuery");	
			if(split!=null)
			  map.put("useSplitQuery",split);
			// Split paging needs both a configured "table" and a "pn" parameter; if either is
			// missing it falls back to in-memory paging. A non-numeric pn throws and leads to the
			// error page.
			if(split!=null && split.equalsIgnoreCase("true")) {
				useSplitQuery = true;
				String tableName=qc.getValue("table");
				
				String pnStr = request.getParameter("pn");
	
				if(tableName==null){
					useSplitQuery=false;
					logger.error(" useSplitQuery=true,but table=null,reset it to false!");
				}
				if(pnStr==null){
					useSplitQuery=false;
					logger.error("  useSplitQuery=true,but pn=null!");
				}
				else{
					pn = Integer.valueOf(pnStr).intValue();
				}
			}
			// Set before the query call, so both are already on the request while the query
			// controller handles it.
			request.setAttribute("_myPage_",map);
			request.setAttribute("_pageID_",_pageID_);
			
			// The result is a list of lists; element 0 holds the row maps (MyHashMap) that the
			// code below pages and rewrites.
			results = (ArrayList) cgl.getQueryController().query(request);
			
			ArrayList resultsNoSplit=null;
			String _ifNeedNoSplit=(String)request.getParameter("ifNeedNoSplit");
			// Copies the outer list and each inner list so that paging, which trims or replaces
			// inner lists, leaves this full copy intact; the row maps themselves are shared, so
			// the fxjd rewrite below also shows up in this copy.
			if(_ifNeedNoSplit!=null&&_ifNeedNoSplit.equals("true"))
			{	
				resultsNoSplit=(ArrayList)results.clone();
				for(int i=0;i<resultsNoSplit.size();i++)
					resultsNoSplit.set(i,((ArrayList)resultsNoSplit.get(i)).clone());
			}
			if(_ifNeedNoSplit!=null)  
				map.put("ifNeedNoSplit",_ifNeedNoSplit);
				
			int total=0;
			if(useSplitQuery) {
				String totalcnt = request.getParameter("_totalcnt_");
				String pn1=request.getParameter("pn");
				// The count statement runs only for page 1. Later pages need _totalcnt_ passed
				// back as a parameter; a missing or non-numeric value makes Integer.valueOf throw,
				// which leads to the error page.
				if(pn1!=null && pn1.equals("1") )
				{	
				// Runs the statement from _maxrowssql_ through the "qo_fastsql" query, optionally
				// on the database named by _db_id_.
				QueryRequestI splitRequest=new QueryRequestLocal("qo_fastsql");
				String dbid = request.getParameter("_db_id_");
				if(dbid!=null)
					splitRequest.setDbId(dbid);
				splitRequest.setParameter("_statement_",request.getParameter("_maxrowssql_"));	
				ArrayList totalal = (ArrayList) cgl.getQueryController().query(splitRequest).get(0);									

				if(totalal.size()==0){
						total=0;
					}
				 if(totalal.size()>1) {
					    total=0;
				}
				// The total is read from column "cnt" of the first returned row, trimmed.
				totalcnt = (((MyHashMap) totalal.get(0)).get2("cnt")).trim();			
			}
			request.setParameter("_totalcnt_",totalcnt);	
			total = Integer.valueOf(totalcnt).intValue(); 
			//获取默认分页设置数目
			int number = SysPara.pageRows;
			String  _pageRowsString = request.getParameter("_pageRows_");
			if(ComUtil.isNumberStrict(_pageRowsString)){
				number = Integer.valueOf(_pageRowsString).intValue();
			}
			if(number==0){
				number = 10;
			}
			//默认前台显示10列
    		
			int start=0;
			int totalpn;
			// Ceiling division, e.g. total 25 and number 10 give 25/10+1 = 3 pages; total 20 gives
			// exactly 2.
			if (total%number==0)
              totalpn = total/number;
			else
			  totalpn = total/number+1;
			//总页数
			request.setParameter("_totalpn_",String.valueOf(totalpn));

			// Previous and next pages are clamped to the valid range: with pn 1 of 3 pages, prev
			// is 1 and next 2; with pn 3, prev is 2 and next stays 3.
			int _prepn = (pn-1)==0?1:(pn-1);
			request.setParameter("_prepn_",String.valueOf(_prepn>=totalpn?totalpn:_prepn));
			String nextpn = String.valueOf((pn+1)>=totalpn?totalpn:pn+1);
			request.setParameter("_nextpn_",nextpn);

			boolean more = total>number?true:false;
			if (!more){
				start = 1;
			}
			if(pn>totalpn){
				pn = totalpn;
			}
			request.setParameter("_pn_",String.valueOf(pn));
			}
			
			// Without split paging, the rows fetched are sliced or truncated in memory here.
			if(!useSplitQuery)
			{
				results = (ArrayList) this.resolveForwardPaginate(results,request);
			}

			//处理维
			ArrayList field = (ArrayList) results.get(0);
			
			//处理字段 -- code AL (维层级设置)
			ArrayList fieldal = new ArrayList();
			//处理字段 -- 显示 AL（维层级设置）
			ArrayList field_name_al = new ArrayList();
			// Width, type and tab maps are keyed by display name, so two fields with the same
			// display name share one entry.
			HashMap field_width=new HashMap();

//			处理字段 -- type
			HashMap field_type = new HashMap();
			HashMap field_tab = new HashMap();
			
			String fxjd=request.getParameter("fxjd");//维code
			request.getAggType();
			String indexField=null;
			String showcondition="";
			// For analysis queries (qtype "A") the grouping dimension becomes the first column,
			// named from catalog "fxjd" or, failing that, "tpa_fxjd".
			if(fxjd!=null&&qc.getValue("qtype").equals("A"))
			{
		
				String fxjd_nm=dimBean.getDimName("fxjd",fxjd.trim(),request.getHttpRequest());//维显示
				if(fxjd_nm==null){
					fxjd_nm=dimBean.getDimName("tpa_fxjd",fxjd.trim(),request.getHttpRequest());//维显示
				}
				field_name_al.add(fxjd_nm);
				request.getSession().setAttribute("fxjd_name",fxjd_nm);
				fieldal.add("fxjd");
				field_type.put(fxjd_nm, "char");
				
			}
			ArrayList fieldconf = qc.getFields();
			for(int i=0;i<fieldconf.size();i++){
				QueryConfigField qcf = (QueryConfigField) fieldconf.get(i);
                // The index field is recorded before the display check, so a hidden field can
                // still be the index; if several are marked, the last one wins.
                if(qcf.indexField!=null && qcf.indexField.equalsIgnoreCase("true"))
					indexField=qcf.code;
				//display为false的字段不显示
				if(qcf.display!= null && qcf.display.equalsIgnoreCase("false"))
				{
						continue;
				}
				//mtype=9的字段只在按时间汇总时显示
				else
				if(qcf.mtype != null && qcf.mtype.equals("9"))
				{
					if(!request.isTimeBasedAggType())
						continue;
				}
				fieldal.add(qcf.code);
				//指标的显示字段支持m:
				String fd =resolveDisplayValue(qcf.name,request);
				String width=qcf.width;
				if(width!=null)
					field_width.put(fd,width);
				String tab=qcf.tab;
				if(tab!=null)
					field_tab.put(fd,tab);					
				field_name_al.add(fd);
				field_type.put(fd,qcf.type==null?"numeric":qcf.type);
			}

			// Each row's fxjd code becomes a dimension name looked up in the catalog named by fxjd
			// itself. If no name is found, HTML is built instead: an up-arrow link when a drill-up
			// dimension exists, the raw code, then a down-arrow link carrying the dimension code
			// when a drill-down exists.
			for(int i=0,j=field.size();i<j;i++){
				//维代码替换为维显示名称
				current = (MyHashMap) field.get(i);
				
				if(fxjd != null){
					String fxjd_nm=dimBean.getDimName(fxjd.trim(),((String)current.get("fxjd")).trim(),request.getHttpRequest());//维显示
				
									//維前置替換
				if(fxjd_nm==null){
					String not=dimBean.getDrillUpDim(fxjd,request.getHttpRequest());
					String str_not="";
					if(not!=null)
					{
							str_not=str_not+"<a href=\"javascript:fun_groupby_changed2('"+not+"','"+fxjd+"','%');\"  target=\"mainFrame\" ><img border=0 src=\""+request.getHttpRequest().getContextPath()+"/images/arrow_up.gif\"></a>";
					}
					str_not=str_not+ ((String)current.get("fxjd")).trim();
					String yy=dimBean.getDrillDownDim(fxjd,request.getHttpRequest());
					if(yy!=null)
					{
						String kk=dimBean.getDimCode(fxjd.trim(),((String)current.get("fxjd")).trim(),request.getHttpRequest());
						str_not=str_not+"<a href=\"javascript:fun_groupby_changed2('"+yy+"','"+fxjd+"','"+kk+"');\"  target=\"mainFrame\" ><img border=0 src=\""+request.getHttpRequest().getContextPath()+"/images/arrow_down.gif\"></a>";
				    }
				
				
						// The raw code is kept in fxjd_ before fxjd is overwritten with display
						// text.
						current.put("fxjd_",((String)current.get("fxjd")).trim());
						current.put("fxjd",str_not);
					
				}
				
					if(fxjd_nm != null){
							current.put("fxjd_",((String)current.get("fxjd")).trim());	
							current.put("fxjd",fxjd_nm);	
							}
				
				}
			}
		    HttpSession session = request.getSession();			
		//设定显示数据
			session.setAttribute("ArrayList",results);
			session.setAttribute("Field_AL",fieldal);
			session.setAttribute("Field_Name_AL",field_name_al);
			session.setAttribute("Field_Width",field_width);
			session.setAttribute("Field_Type",field_type);
			session.setAttribute("Field_Tab",field_tab);
			session.setAttribute("Tab_Width",qc.getValue("tabwidth"));
			
//			set topjsp
			session.setAttribute("QC_Top_Jsp",qc.getValue("topjsp"));
			
			map.put("QC_Top_Jsp",qc.getValue("topjsp"));
			// The DataBean gets a shallow copy of the outer list; the inner lists and row maps are
			// still shared with the session copy.
			Object al=results.clone();
			dataBean.setData("ArrayList",al);
			logger.debug("QueryDisplayForManu put query_id="+request.getQid()+" al size="+((ArrayList)al).size()+" arraylist="+System.identityHashCode(al));
			if(_ifNeedNoSplit!=null&&_ifNeedNoSplit.equals("true"))
			{
				dataBean.setData("ArrayListNoSplit",resultsNoSplit);	
				map.put("ArrayListNoSplit",resultsNoSplit);	
			}
			dataBean.setData("query_id",request.getQid());
			session.setAttribute("query_id",request.getQid());
			map.put("query_id",request.getQid());
			dataBean.setData("est_max",request.getParameter("est_max"));
			session.setAttribute("est_max",request.getParameter("est_max"));
			
			map.put("est_max",request.getParameter("est_max"));
			dataBean.setData("_totalcnt_",request.getParameter("_totalcnt_"));
			dataBean.setData("_totalpn_",request.getParameter("_totalpn_"));
			dataBean.setData("_prepn_",request.getParameter("_prepn_"));
			dataBean.setData("_nextpn_",request.getParameter("_nextpn_"));
			dataBean.setData("_pn_",request.getParameter("_pn_"));
			
			map.put("_totalcnt_",request.getParameter("_totalcnt_"));
			map.put("_totalpn_",request.getParameter("_totalpn_"));
			map.put("_prepn_",request.getParameter("_prepn_"));
			map.put("_nextpn_",request.getParameter("_nextpn_"));
			map.put("_pn_",request.getParameter("_pn_"));		
			
			// The ConCodeValue list on the request (if any) gets the current page appended, and
			// each code/value pair is then copied onto the HTTP request as an attribute for the
			// JSP; it is stored in the DataBean even when null.
			ArrayList rarray=(ArrayList)request.getAttribute("con_al");
			if(rarray!=null)
			{
				rarray.add(new ConCodeValue("pn",request.getParameter("_pn_")));
			}
			dataBean.setData(request.getQid()+"_con_al",rarray);
			map.put("con_al",rarray);		
		    if(rarray!=null&&rarray.size()>0)
			{
				ConCodeValue ccv=null;
				for(int i=0;i<rarray.size();i++)
				{
				ccv=(ConCodeValue)rarray.get(i);
				request.getHttpRequest().setAttribute(ccv.getCode(),ccv.getValue());
				}				
			}	
			
			if(indexField!=null)
				{
					dataBean.setData("IndexField",indexField);
					map.put("IndexField",indexField);
				}
		//转向定义结果页
			String ackJsp = resolveForward(qc,request);//假如用户没有定义转向，则转向缺省页
			if (SysPara.enableBLog){
				logger.debug(" SysPara.enableBLog "+SysPara.enableBLog+" QueryDisplayForManu forward to "+ackJsp);
			}
			// The forward URL always carries pn=1; the page actually shown is in _pn_ in the
			// DataBean and page map.
			ackJsp +="?pn=1&isQueryed=true";

			rd  =	request.getSession().getServletContext().getRequestDispatcher(ackJsp);
			rd.forward( request.getHttpRequest(), request.getHttpResponse() );
			
		}catch(Exception ex){
			// Any failure above stores the exception text in session attribute ERRMSG and forwards
			// to /error.jsp.
			request.getSession().setAttribute("ERRMSG",ex.toString());	
			rd = request.getSession().getServletContext().getRequestDispatcher("/error.jsp");
			rd.forward( request.getHttpRequest(), request.getHttpResponse() );		  
			logger.error("queryack2 getResult error!" +  ex.getMessage());
		}
	}
	
	/**
	 * Forward-only path used when _ifexe_ is "false"; no query runs and no display data is
	 * refreshed.
	 */
	public void justrun(QueryRequestI request) throws Exception
	{
		try{
			QueryConfig qc = request.getQueryConfig();
//			转向定义结果页
				String ackJsp = resolveForward(qc,request);//假如用户没有定义转向，则转向缺省页
				ackJsp +="?pn=1&isQueryed=true";

				rd  =	request.getSession().getServletContext().getRequestDispatcher(ackJsp);
				rd.forward( request.getHttpRequest(), request.getHttpResponse() );

    	}catch(Exception ex){
		request.getSession().setAttribute("ERRMSG",ex.toString());	
		rd = request.getSession().getServletContext().getRequestDispatcher("/error.jsp");
		rd.forward( request.getHttpRequest(), request.getHttpResponse() );		  
		logger.error("queryack2 getResult error!" +  ex.getMessage());
	}
	}
	
	/**
	 * Simpler path without paging, dimension rewriting or forward selection; it stores the
	 * QueryConfig and the raw results in the session and forwards to the default result page.
	 */
	public void displayIt(QueryRequestI request) throws Exception{
	//	1.查询条件控制器
		BeanManager cgl = new BeanManager();
		logger.debug("queryack2 begin getbyreq....................");
		results = (ArrayList) cgl.getQueryController().query(request);
			HttpSession session = request.getSession();			
		//设定显示数据
			session.setAttribute("QueryConfig",request.getQueryConfig());
			session.setAttribute("ArrayList",results);
		//转向定义结果页
			String ackJsp = request.getQueryConfig().getAckJsp();
			logger.debug("QueryDisplayForManu");
			ackJsp +="?pn=1";
			request.getSession().getServletContext().getRequestDispatcher(ackJsp).forward( request.getHttpRequest(), request.getHttpResponse() );
	}

	/**
	 * The "forward" parameter is matched against the configured forwards' codes and the first
	 * match's page is returned; a missing parameter or no match gives the default result page.
	 */
	private String resolveForward(QueryConfig qc,QueryRequestI request) throws Exception{
		String ack = request.getParameter("forward");
		if(ack==null){
			return qc.getAckJsp();
		}else{
			ArrayList forwards = qc.getForwards();
			for(int i=0;i<forwards.size();i++){
				QueryConfigForward forward = (QueryConfigForward) forwards.get(i);
				String forwardVal = forward.code;
				if(forwardVal!=null&&forwardVal.equals(ack)){
					return forward.ack;
				}
			}
		}
		return qc.getAckJsp();
	}
	
	/**
	 * Without pn, every inner list is cut to SysPara.maxRows rows (200 if that is 0): a 250-row
	 * list loses indices 249 down to 200. With pn, only list 0 is replaced by the requested page.
	 */
	private ArrayList resolveForwardPaginate(ArrayList results,QueryRequestI request) throws Exception{
    	int pn = 0;
		int maxrow = SysPara.maxRows;
		String pageRows = request.getParameter("pn");
		if(pageRows==null){
			if(maxrow == 0){
				maxrow = 200;
			}
			for(int i=0;i<results.size();i++){
				ArrayList al = (ArrayList)results.get(i);
				for(int j=(al.size()-1); j>(maxrow-1);j--){
					al.remove(j);
				}
			}
			return results;
		}else{
			pn = Integer.valueOf(pageRows).intValue();
//			取出field
			ArrayList field1 = (ArrayList) results.get(0);
			int total = field1.size();	
			request.setParameter("_totalcnt_",String.valueOf(total));				
			int number=SysPara.pageRows;
			String  _pageRowsString = request.getParameter("_pageRows_");
			if(ComUtil.isNumberStrict(_pageRowsString))
				number = Integer.valueOf(_pageRowsString).intValue();
			if(number==0)
				number = 10;
			//默认前台显示10列
			int start=0;
			int totalpn;
			if (total%number==0)
               totalpn = total/number;
			else
			  totalpn = total/number+1;
			//总页数
			request.setParameter("_totalpn_",String.valueOf(totalpn));
			int _prepn = (pn-1)==0?1:(pn-1);
			request.setParameter("_prepn_",String.valueOf(_prepn>=totalpn?totalpn:_prepn));
			String nextpn = String.valueOf((pn+1)>=totalpn?totalpn:pn+1);
			request.setParameter("_nextpn_",nextpn);
			boolean more = field1.size()>number?true:false;
			if (!more){
				start = 1;
			}
			// With no rows, totalpn is 0 and pn is clamped to 0, so the unsliced (empty) results
			// are returned.
			if(pn>totalpn)
				pn = totalpn;
			request.setParameter("_pn_",String.valueOf(pn));
			if(pn!=0)
			{
				// Example: pn 3, page size 10, total 25 gives start 20 and nu 30, so rows 20 to 24
				// are copied.
				start = (pn-1)*number;
		   int nu = number*pn;
		   ArrayList newResults = new ArrayList();
           int indextemp=0;
		  	for(int i=start;i<nu&&i<total;i++)
		  	{
			// indextemp always equals the new list's size, so this appends in order.
			newResults.add(indextemp,field1.get(i));
			++indextemp;
		  	}
		  	results.set(0,newResults);
			}
			else
				return results;
		}
		return results;
	}
	
	
	/**
	 * Resolves "m:cat:code" through m.n and "dim:cat:code" through dimBean.getDimName, splitting
	 * at the first inner colon: "m:A:B:C" gives category "A" and code "B:C". An empty or null
	 * lookup, a missing colon, or a leading or trailing colon returns the input unchanged.
	 */
	String resolveDisplayValue(String displayValue,QueryRequestI request) throws Exception {
		if(displayValue==null) {
			return displayValue;
		}
		if(displayValue.startsWith("m:")&&displayValue.trim().length()>3) {
			String _temp = displayValue.substring(2);
			if(_temp==null) {
				return null;
			}
//			必须包含:
			if(_temp.indexOf(":")>-1&&!_temp.endsWith(":")&&!_temp.startsWith(":")) {
				String cataID = _temp.substring(0,_temp.indexOf(":"));
				String codeName = _temp.substring(_temp.indexOf(":")+1);
				String dim_nm = m.n(cataID, codeName);
				if(dim_nm==null||dim_nm.trim().length()==0) {
					return displayValue;
				}
				return dim_nm;
			}else {
				return displayValue;
			}
		}
		else if(displayValue.startsWith("dim:")&&displayValue.trim().length()>5) {
			String _temp = displayValue.substring(4);
			if(_temp==null) {
				return null;
			}
//			必须包含:
			if(_temp.indexOf(":")>-1&&!_temp.endsWith(":")
					&&!_temp.startsWith(":")) {
				String cataID = _temp.substring(0,_temp.indexOf(":"));
				String codeName = _temp.substring(_temp.indexOf(":")+1);
				String dim_nm = dimBean.getDimName(cataID, codeName,
						request.getHttpRequest());
				if(dim_nm==null||dim_nm.trim().length()==0) {
					return displayValue;
				}
				return dim_nm;
			}else {
				return displayValue;
			}
		}else {
			return displayValue;
		}
	}
}
