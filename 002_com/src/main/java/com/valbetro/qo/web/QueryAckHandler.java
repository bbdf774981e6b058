/*
 * Runs the request's query, pages the first result list, gathers display metadata from the query
 * configuration and forwards to a result JSP. processQuery parses the paging parameters and runs
 * the query through BeanManager's controller. In split mode it computes page parameters from a
 * separately counted total; otherwise paginate cuts the list in memory. It then resolves field
 * names, rewrites each row's "fxjd" cell, and publishes everything through the session and a
 * session-held DataBean. Any exception stores its text as ERRMSG and forwards to /error.jsp.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class QueryAckHandler implements RequestProcessor {
	/**
	 * Holds the latest query result; processQuery and showQueryAck both overwrite it on each call.
	 */
	ArrayList resultLists = null;
	MyHashMap mhm2 = null;
	static Logger log = Logger.getLogger(QueryAckHandler.class.getName());
	RequestDispatcher dispatcher = null;

	public void processRequest(QueryRequestI qri) throws Exception {

		processQuery(qri);
		
	}

	public void processQuery(QueryRequestI qri) throws Exception {
		QueryConfig qc = qri.getQueryConfig();
		BeanManager bm = new BeanManager();
		// Both beans are reused from the session. A missing DimBean is created but not stored,
		// while a missing DataBean is stored so later requests share it.
		DimBean ad = (DimBean)qri.getSession().getAttribute("ad");
		if(ad==null)ad=new DimBean();
		DataBean dataBean=(DataBean)qri.getSession().getAttribute("dataBean");
		if(dataBean==null) {
			dataBean=new DataBean();
			qri.getSession().setAttribute("dataBean",dataBean);
		}
		try {
			boolean ifUseSplit = false;
			String tableName = "";
			String useSplitQuery = qri.getParameter("useSplitQuery");
			int pn = 1;
			// In split mode the query returns one page and the total is counted separately. The
			// mode is turned off with an error log when the config has no "table" or the request
			// has no "pn". A non-numeric pn throws here and ends at the error page.
			if (useSplitQuery != null && useSplitQuery.equalsIgnoreCase("true")) {
				ifUseSplit = true;
				tableName = qc.getValue("table");
				String pn_string = qri.getParameter("pn");
				if (tableName == null) {
					ifUseSplit = false;
					log.error(" useSplitQuery=true,but table=null,reset it to false!");
				}
				if (pn_string == null) {
					ifUseSplit = false;
					log.error("  useSplitQuery=true,but pn=null!");
				}
				if (pn_string != null)
					pn = Integer.valueOf(pn_string).intValue();
			}
			resultLists = bm.getQueryController().query(qri);
			ArrayList resultLists3 = null;
			String ifNeedNoSplit = qri.getParameter("ifNeedNoSplit");
			// Keeps a shallow clone for "ArrayListNoSplit". When paginate cuts a page it replaces
			// element 0 of resultLists itself, so the clone still holds the uncut first list.
			if (ifNeedNoSplit != null && ifNeedNoSplit.equals("true")) {
				resultLists3 = (ArrayList) resultLists.clone();

			}

			if (ifUseSplit) {
				int cnt = 0;
				log.debug("pn=" + qri.getParameter("pn"));
				log.debug("_pn_=" + qri.getParameter("_pn_"));
				log.debug("_totalcnt_=" + qri.getParameter("_totalcnt_"));
				String totalcnts = qri.getParameter("_totalcnt_");

				String pn_string = qri.getParameter("pn");
				// On page 1 the total is recounted by running the request's "_maxrowssql_"
				// statement as query "qo_fastsql" and reading column "cnt" of its first row. On
				// later pages the "_totalcnt_" value sent back by the page is reused.
				if (pn_string != null && pn_string.equals("1")) {
					 
					QueryRequestI qri2 = new QueryRequestLocal("qo_fastsql");
					ArrayList resultLists4 = null;
					qri2.setParameter("_statement_", qri.getParameter("_maxrowssql_"));
					resultLists4 = bm.getQueryController().query(qri2);
					ArrayList alx = (ArrayList)resultLists4.get(0);

					if(alx.size()==0){
						cnt = 0;
					}
					if(alx.size()>1){
						cnt = 0;
					}
					//放入qr
					totalcnts=((MyHashMap)alx.get(0)).get2("cnt").trim();
				}
				qri.setParameter("_totalcnt_",totalcnts);
				cnt = Integer.valueOf(totalcnts).intValue();
				
				// The page count rounds up and pageRows defaults to 10 when SysPara.pageRows is 0;
				// with 10 per page, cnt 25 gives 3 pages and cnt 20 gives 2.
				short pageRows = SysPara.pageRows;
				if (pageRows == 0)
					pageRows = 10;
				int pns = 0;
				boolean ifNextPnExist = false;
				int nextPn = 0;
				if (cnt % pageRows == 0)
					pns = cnt / pageRows;
				else
					pns = cnt / pageRows + 1;
				//放入qr
				qri.setParameter("_totalpn_", pns + "");
				// Previous and next are clamped to at most pns: pn 1 with pns 3 gives _prepn_ 1
				// and _nextpn_ 2, and pn 3 gives _nextpn_ 3. With pns 0 both become 0.
				int prePn = pn - 1 == 0 ? 1 : pn - 1;

				//放入qr
				qri.setParameter("_prepn_", (prePn >= pns ? pns : prePn) + "");
				//放入qr
				qri.setParameter("_nextpn_", (pn + 1 >= pns ? pns : pn + 1) + "");
				if (cnt <= pageRows)
					ifNextPnExist = true;

				// A page past the end is clamped, so pn 5 with 3 pages reports _pn_ 3.
				int realPn = pn > pns ? pns : pn;
				//放入qr
				qri.setParameter("_pn_", realPn + "");
			}

			if (!ifUseSplit) {
				resultLists = paginate(resultLists, qri);
			}
			// Only the first result list takes part in field display and fxjd rewriting.
			ArrayList dataTuple = (ArrayList) resultLists.get(0);
			ArrayList displayField = new ArrayList();
			ArrayList displayFieldName = new ArrayList();
			HashMap fieldWidth = new HashMap();
			HashMap fieldTab = new HashMap();
			HashMap fieldType = new HashMap();
			String fxjdcd = qri.getParameter("fxjd");
			qri.getAggType();
			String indexField = null;
			// For query type "A" with an fxjd code, a leading "fxjd" column is added. Its title
			// comes from dimension "fxjd", falling back to "tpa_fxjd", and is also saved in the
			// session as "fxjd_name".
			if (fxjdcd != null && qc.getValue("qtype").equals("A")) {// fxjd

				String tempName = ad.getDimName("fxjd",fxjdcd.trim(),qri.getHttpRequest());
				if(tempName==null)tempName=ad.getDimName("tpa_fxjd",fxjdcd.trim(),qri.getHttpRequest());
				displayFieldName.add(tempName);
				qri.getSession().setAttribute("fxjd_name", tempName);

				displayField.add("fxjd");

				fieldType.put(tempName, "char");
			}
			// indexField is checked before the display filter, so a hidden field can still become
			// the index field, and the last one marked wins. Fields with display=false are
			// skipped, as are mtype "9" fields unless aggregation is time-based. Width, tab and
			// type maps are keyed by the resolved display name, and type defaults to "numeric".
			qc.beginGetField();
			while (qc.fetchOneField() != null) {
				if ((qc.getFieldValue("indexField") != null) && (qc.getFieldValue("indexField").equalsIgnoreCase("true"))) {
					indexField = qc.getFieldCode();
				}

				if ((qc.getFieldValue("display") != null && qc.getFieldValue("display").equalsIgnoreCase("false"))
						|| (qc.getFieldValue("mtype") != null && qc.getFieldValue("mtype").equals("9") && !qri.isTimeBasedAggType())) {
					continue;
				}
				displayField.add(qc.getFieldCode());
				String s = qc.getFieldName();
				s = resolveValue(s, qri);

				String temp1 = qc.getFieldWidth();
				if (temp1 != null)
					fieldWidth.put(s, temp1);

				String tab = qc.getFieldTab();
				if (tab != null)
					fieldTab.put(s, tab);

				displayFieldName.add(s);
				fieldType.put(s, qc.getFieldValue("type") == null ? "numeric" : qc.getFieldValue("type"));
			}
			qc.endGetField();
			// The raw fxjd code is kept under "fxjd_". If the dimension names the code, that name
			// replaces the cell; otherwise the code is wrapped in optional up and down arrow links
			// that call fun_groupby_changed2 with the drill-up or drill-down dimension.
			for (int i = 0; i < dataTuple.size(); i++) // 加入连接
			{
				mhm2 = (MyHashMap) dataTuple.get(i);

				if (fxjdcd != null) {// fxjd

					String temp = ad.getDimName(fxjdcd.trim(),mhm2.get("fxjd").trim(),qri.getHttpRequest());
					if(temp==null){
						String topaddress="";
						String upper=ad.getDrillUpDim(fxjdcd, qri.getHttpRequest());
						if(upper!=null)
							topaddress=("<a href=\"javascript:fun_groupby_changed2('" + upper +"','"  + fxjdcd + "','%');\"  target=\"mainFrame\" ><img border=0 src=\""+qri.getHttpRequest().getContextPath()+"/images/arrow_up.gif\"></a>");
						String img="";
						img = topaddress+mhm2.get("fxjd").trim();
						String downer=ad.getDrillDownDim(fxjdcd, qri.getHttpRequest());
						if(downer!=null){
							img=img+ ("<a href=\"javascript:fun_groupby_changed2('" + downer +"','"  + fxjdcd + "','"  + ad.getDimCode(fxjdcd.trim(),mhm2.get("fxjd").trim(),qri.getHttpRequest())  + "');\"  target=\"mainFrame\" ><img border=0 src=\""+qri.getHttpRequest().getContextPath()+"/images/arrow_down.gif\"></a>");		
						}
						mhm2.put("fxjd_",mhm2.get("fxjd").trim());//remain the orignal
						mhm2.put("fxjd",img);							
					}
					if(temp!=null){
						
						mhm2.put("fxjd_",mhm2.get("fxjd").trim());
						mhm2.put("fxjd",temp);	
					}
				}
			}
			// These session attributes are what the forwarded JSP reads. The DataBean gets a
			// shallow clone of the result plus the page parameters, query id and est_max.
			HttpSession session = qri.getSession();
			session.setAttribute("ArrayList", resultLists);
			session.setAttribute("Field_AL", displayField);
			session.setAttribute("Field_Name_AL", displayFieldName);
			session.setAttribute("Field_Width", fieldWidth);
			session.setAttribute("Field_Type", fieldType);
			session.setAttribute("Field_Tab", fieldTab);
			session.setAttribute("Tab_Width", qc.getValue("tabwidth"));
			session.setAttribute("QC_Top_Jsp", qc.getValue("topjsp")); // top jsp
			dataBean.setData("ArrayList",resultLists.clone());
			if(ifNeedNoSplit!=null&&ifNeedNoSplit.equals("true")){
				dataBean.setData("ArrayListNoSplit",(ArrayList)resultLists3);
			}			
			dataBean.setData("query_id", qri.getQid());
			session.setAttribute("query_id", qri.getQid());
			dataBean.setData("est_max", qri.getParameter("est_max"));
			session.setAttribute("est_max", qri.getParameter("est_max"));
			dataBean.setData("_totalcnt_", qri.getParameter("_totalcnt_"));
			dataBean.setData("_totalpn_", qri.getParameter("_totalpn_"));
			dataBean.setData("_prepn_", qri.getParameter("_prepn_"));
			dataBean.setData("_nextpn_", qri.getParameter("_nextpn_"));
			dataBean.setData("_pn_", qri.getParameter("_pn_"));
			
			//放入请求的参数值到qr中
			ArrayList cl=(ArrayList)qri.getAttribute("con_al");
			if(cl!=null) cl.add(new ConCodeValue("pn",qri.getParameter("_pn_")));
			dataBean.setData(qri.getQid()+"_con_al",cl);
			if(cl!=null&&cl.size()>0){
				for(int i=0;i<cl.size();i++){
					ConCodeValue mycv=(ConCodeValue)cl.get(i);
					qri.getHttpRequest().setAttribute(mycv.getCode(),mycv.getValue());
				}
			}
			if (indexField != null)
				dataBean.setData("IndexField", indexField);
			String path2go = resolveForwardJsp(qc, qri);
			log.debug("QueryDisplayForManu forward to " + path2go);

			dispatcher = qri.getSession().getServletContext().getRequestDispatcher(path2go + "?pn=1&isQueryed=true");
			dispatcher.forward(qri.getHttpRequest(), qri.getHttpResponse());
			return;
		} catch (Exception e) {
			qri.getSession().setAttribute("ERRMSG", e + "");

			dispatcher = qri.getSession().getServletContext().getRequestDispatcher("/error.jsp");
			dispatcher.forward(qri.getHttpRequest(), qri.getHttpResponse());
			log.error("queryack2 getResult error!" + e.getMessage());
		}
	}

	/**
	 * Runs the query without paging or field processing and forwards to the configured ack JSP
	 * with pn=1, passing the config and result through the session.
	 */
	public void showQueryAck(QueryRequestI qri) throws Exception {
		BeanManager bm = new BeanManager();
		resultLists = bm.getQueryController().query(qri);
		MyHashMap mhm2 = null;
		HttpSession session = qri.getSession();
		session.setAttribute("QueryConfig", qri.getQueryConfig());
		session.setAttribute("ArrayList", resultLists);

		qri.getSession().getServletContext().getRequestDispatcher(qri.getQueryConfig().getAckJsp() + "?pn=1").forward(qri.getHttpRequest(),
				qri.getHttpResponse());
	}
	/**
	 * Without a "forward" parameter the default ack JSP is used. Otherwise the "forward" config
	 * entries are scanned for a matching "code" and its "ack" value is returned; no match falls
	 * back to the default.
	 */
	private String resolveForwardJsp(QueryConfig qc, QueryRequestI qri) throws Exception {
		String forward = "";
		forward=qri.getParameter("forward");
		if(forward==null){
			return qc.getAckJsp();
		}else{//需要得到参数,取得是根据forward的code找到配的jsp
			qc.beginGetConfig("forward");
			while(qc.fetchOneCondition()!=null){
				String v=qc.getConfigValue("code");
				if(v!=null&&v.equals(forward))
					return qc.getConfigValue("ack");		
			}
			qc.endGetConfig();
			return qc.getAckJsp();
		}
	}	
	/**
	 * Without pn, every result list is trimmed in place from the end to SysPara.maxRows rows, or
	 * 200 when that is 0. With pn, it writes the same page parameters as split mode and replaces
	 * the first list with one page of rows. For example, 25 rows, 10 per page and pn 3 keep rows
	 * 20 to 24. An empty list gives pns 0 and realPn 0, and the lists are returned unchanged.
	 */
	private ArrayList paginate(ArrayList resultLists, QueryRequestI qri) throws Exception {
		String pnString = qri.getParameter("pn");
		if (pnString == null) {
			short maxrows = SysPara.maxRows;
			if (maxrows == 0)
				maxrows = 200;
			for (int i = 0; i < resultLists.size(); i++) {
				ArrayList alx = (ArrayList) resultLists.get(i);
				for (int j = alx.size() - 1; j > maxrows - 1; j--)
					alx.remove(j);
			}
			return resultLists;
		}
		int pn = Integer.valueOf(pnString).intValue();
		ArrayList alx = (ArrayList) resultLists.get(0);
		int len = alx.size();
		qri.setParameter("_totalcnt_", String.valueOf(len));
		short pageRows = SysPara.pageRows;
		if (pageRows == 0)
			pageRows = 10;
		int pns = 0;
		boolean ifNextPnExist = false;
		int nextPn = 0;
		if (len % pageRows == 0)
			pns = len / pageRows;
		else
			pns = len / pageRows + 1;
		qri.setParameter("_totalpn_", pns + "");
		int prePn = pn - 1 == 0 ? 1 : pn - 1;
		qri.setParameter("_prepn_", (prePn >= pns ? pns : prePn) + "");
		
		qri.setParameter("_nextpn_", (pn + 1 >= pns ? pns : pn + 1) + "");
		
		if (alx.size() <= pageRows)
			ifNextPnExist = true;
		int realPn = pn > pns ? pns : pn;
		qri.setParameter("_pn_", realPn + "");
		if (realPn == 0)
			return resultLists;
		int pos = (realPn - 1) * pageRows;
		ArrayList dataTuple = new ArrayList();
		for (int i = 0; pos < realPn * pageRows && pos < len; pos++, i++) {
			dataTuple.add(i, alx.get(pos));
		}
		resultLists.set(0, dataTuple);
		return resultLists;
	}
	/**
	 * "m:key:arg" is resolved through MBean.n(key, arg) and "dim:dim:code" through
	 * DimBean.getDimName; either bean is taken from the session and stored there if missing. The
	 * input comes back unchanged if the text after the prefix has no inner colon, starts or ends
	 * with one, or the lookup gives null or blank. For example, "dim:area:01" looks up code "01"
	 * in dimension "area".
	 */
	String resolveValue(String src, QueryRequestI qri) throws Exception {

		if (src == null) return src;
		MBean m = null;
		DimBean ad2=null;
		if (src.startsWith("m:") && src.trim().length() > 3) {
			m = (MBean) qri.getSession().getAttribute("m");
			if (m == null) {
				m = new MBean();
				qri.getSession().setAttribute("m", m);
			}
			String src2 = src.substring(2);
			if (src2 == null) return null;
			if (src2.indexOf(":") != -1 && (!src2.endsWith(":")) && (!src2.startsWith(":"))) {
				String tempRet = m.n(src2.substring(0, src2.indexOf(":")), src2.substring(src2.indexOf(":") + 1));
				if (tempRet != null && tempRet.trim().length() != 0) {
					return tempRet;
				} else {
					return src;
				}
			} else {
				return src;
			}
		} else if (src.startsWith("dim:") && src.trim().length() > 5) {
			ad2 = (DimBean) qri.getSession().getAttribute("ad");
			if (ad2 == null) {
				ad2 = new DimBean();
				qri.getSession().setAttribute("ad", ad2);
			}
			String src2 = src.substring(4);
			if (src2 == null) return null;
			if (src2.indexOf(":") != -1 && (!src2.endsWith(":")) && (!src2.startsWith(":"))) {
				String tempRet = ad2.getDimName(src2.substring(0, src2.indexOf(":")), src2.substring(src2.indexOf(":") + 1),qri.getHttpRequest());
				if (tempRet != null && tempRet.trim().length() != 0) {
					return tempRet;
				} else {
					return src;
				}
			} else {
				return src;
			}

		} else {
			return src;
		}
	}

}
