/*
 * Wraps the QueryController behind helper calls that return one value, one row, all rows, a
 * ResultSet, a page of rows or table metadata. Each query method uses getResultByReq when no
 * connection is set, or getResultByReqTran with the connection given through setConnection.
 * Results come back as a list whose first element is the list of row maps. The paging methods also
 * write page counters (_totalcnt_, _totalpn_, _prepn_, _nextpn_, _pn_) back into the request for
 * the caller to read.
 */
package com.valbetro.qo.query.ejb;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.QueryController;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.util.ComUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class QueryServiceExec {

	QueryController queryController = null;

	GregorianCalendar calendar = new GregorianCalendar();
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	static int COUNT = 0;

	Connection con = null;

	public int c = 1;


	static Logger logger = Logger.getLogger(QueryServiceExec.class);
	/**
	 * If the controller cannot be obtained, the error is only logged and queryController stays
	 * null for every later call.
	 */
	public QueryServiceExec() {
		try {
			BeanManager beanManager = new BeanManager();
			queryController = beanManager.getQueryController();
		} catch (Exception e) {
			logger.error("QueryServiceExec construnction Err! \t", e);
		}
	}

	public void ajustc() {
		c++;
	}

	public void setConnection(Connection con) {
		this.con = con;
	}

	public Connection getConnection() {
		return con;
	}

	/**
	 * Always runs on the connection passed in and ignores the one set on this object. It returns
	 * null when there are no rows and throws when there is more than one, naming the column.
	 */
	public String getSingleValueWithConnection(QueryRequestI queryRequest,
			Connection con, String columnName) throws Exception {
		ArrayList result = queryController.getResultByReqTran(queryRequest, con);
		ArrayList cc = (ArrayList) result.get(0);
		if (cc.size() == 0) {
			return null;
		}
		if (cc.size() > 1) {
			if (SysPara.isChinese())
				throw new Exception("存在重复值,QueryService:Duplicated value!" + columnName);
			else
				throw new Exception("QueryService:Duplicated value!" + columnName);
		}
		MyHashMap csh = (MyHashMap) cc.get(0);
		// The value is trimmed before the row and lists are cleared, so the returned String is the
		// only thing kept.
		String rtn = csh.get2(columnName).trim();
		csh.clear();
		csh = null;
		cc.clear();
		cc = null;
		result.clear();
		result = null;
		return rtn;
	}

	/**
	 * Same rules as getSingleValueWithConnection, but the connection comes from setConnection, and
	 * without one the query runs outside a transaction.
	 */
	public String getSingleValue(QueryRequestI queryRequest, String columnName)
			throws Exception {
		ArrayList result = null;
		if (con == null)
			result = queryController.getResultByReq(queryRequest);
		else
			result = queryController.getResultByReqTran(queryRequest, con);
		ArrayList cc = (ArrayList) result.get(0);
		if (cc.size() == 0) {
			return null;
		}
		if (cc.size() > 1) {
			if (SysPara.isChinese())
				throw new Exception("存在重复值,QueryService:Duplicated value!" + columnName);
			else
				throw new Exception("QueryService:Duplicated value!" + columnName);
		}
		MyHashMap csh = (MyHashMap) cc.get(0);
		String rtn = csh.get2(columnName).trim();
		csh.clear();
		csh = null;
		cc.clear();
		cc = null;
		result.clear();
		result = null;
		return rtn;
	}

	/**
	 * 查询单条记录，如果有多条记录，则异常
	 */
	public MyHashMap querySingleRow(QueryRequestI queryRequest,
			Connection con, String columnName) throws Exception {
		// The con parameter hides the field, so passing null here runs the query without a
		// transaction even when setConnection was called. columnName is used only in the duplicate
		// message.
		ArrayList result = null;
		if (con == null)
			result = queryController.getResultByReq(queryRequest);
		else
			result = queryController.getResultByReqTran(queryRequest, con);
		ArrayList cc = (ArrayList) result.get(0);
		if (cc.size() == 0) {
			cc.clear();
			cc = null;
			result.clear();
			result = null;
			return null;
		}
		if (cc.size() > 1) {
			cc.clear();
			cc = null;
			result.clear();
			result = null;
			if (SysPara.isChinese())
				throw new Exception("存在重复值,QueryService:Duplicated value!" + columnName);
			else
				throw new Exception("QueryService:Duplicated value!" + columnName);
		}
		MyHashMap csh = (MyHashMap) cc.get(0);
		// Only the outer lists are cleared, so the returned row map keeps its contents.
		cc.clear();
		cc = null;
		result.clear();
		result = null;
		return csh;
	}

	public MyHashMap queryFirstRow(QueryRequestI queryRequest,
			Connection con, String columnName) throws Exception {
		// Unlike querySingleRow, extra rows are not an error; every row after the first is
		// dropped.
		ArrayList result = null;
		if (con == null)
			result = queryController.getResultByReq(queryRequest);
		else
			result = queryController.getResultByReqTran(queryRequest, con);
		ArrayList cc = (ArrayList) result.get(0);
		if (cc.size() == 0) {
			cc.clear();
			cc = null;
			result.clear();
			result = null;
			return null;
		}
		MyHashMap csh = (MyHashMap) cc.get(0);
		cc.clear();
		cc = null;
		result.clear();
		result = null;
		return csh;
	}

	public MyHashMap querySingleRowNoConn(QueryRequestI queryRequest)
			throws Exception {
		// Uses the connection set on this object; the error on more than one row names no column.
		ArrayList result = null;
		if (con == null)
			result = queryController.getResultByReq(queryRequest);
		else
			result = queryController.getResultByReqTran(queryRequest, con);
		ArrayList cc = (ArrayList) result.get(0);
		if (cc.size() == 0) {
			cc.clear();
			cc = null;
			result.clear();
			result = null;
			return null;
		}
		if (cc.size() > 1) {
			cc.clear();
			cc = null;
			result.clear();
			result = null;
			if (SysPara.isChinese())
				throw new Exception("存在重复值,QueryService:Duplicated value!");
			else
				throw new Exception("QueryService:Duplicated value!");
		}
		MyHashMap csh = (MyHashMap) cc.get(0);
		cc.clear();
		cc = null;
		result.clear();
		result = null;
		return csh;
	}

	public MyHashMap queryFirstRowNoConn(QueryRequestI queryRequest)
			throws Exception {
		ArrayList result = null;
		if (con == null)
			result = queryController.getResultByReq(queryRequest);
		else
			result = queryController.getResultByReqTran(queryRequest, con);
		ArrayList cc = (ArrayList) result.get(0);
		if (cc.size() == 0) {
			cc.clear();
			cc = null;
			result.clear();
			result = null;
			return null;
		}
		MyHashMap csh = (MyHashMap) cc.get(0);
		cc.clear();
		cc = null;
		result.clear();
		result = null;
		return csh;
	}

	/**
	 * 返回所有记录
	 */
	public ArrayList queryAllRows(QueryRequestI queryRequest) throws Exception {
		// Returns the controller's nested lists unchanged, with no row limit or paging.
		ArrayList result = null;
		if (con == null)
			result = queryController.getResultByReq(queryRequest);
		else
			result = queryController.getResultByReqTran(queryRequest, con);
		return result;
	}

	/**
	 * 返回结果集
	 *
	 * @return ResultSet结果集
	 */
	public ResultSet queryResultSet(QueryRequestI queryRequest)
			throws Exception {
		ResultSet result = null;
		if (con == null)
			result = queryController.getResultSetByReq(queryRequest);
		else
			result = queryController.getResultSetByReqTran(queryRequest, con);
		return result;
	}

	/**
	 * Works in two modes. By default the whole result is fetched and splitPages cuts out the
	 * requested page. When "useSplitQuery" is "true" and "pn" is present, the query is expected to
	 * return only the page already, and this method only computes the page counters.
	 */
	public ArrayList queryPagedRows(QueryRequestI queryRequest)
			throws Exception {
		logger.debug("getMultipleRowsSplit  start...con=" + con);
		ArrayList result = null;
		if (con == null)
			result = queryController.getResultByReq(queryRequest);
		else
			result = queryController.getResultByReqTran(queryRequest, con);
		boolean useSplitQuery = false;
		String usl = queryRequest.getParameter("useSplitQuery");
		if (usl != null && usl.equalsIgnoreCase("true")
				&& queryRequest.getParameter("pn") != null) {
			useSplitQuery = true;
		}
		if (useSplitQuery == false) {
			return splitPages(result, queryRequest);
		} else {
			// 用结果集分页查询
			int totalcnt = 0;
			String cnt = queryRequest.getParameter("_totalcnt_");
			String pn = queryRequest.getParameter("pn");
			// pn is not null here, because split mode needs it.
			int pnvl = Integer.valueOf(pn).intValue();
			// On page 1 the total is counted by running the "_maxrowssql_" text through the
			// "qo_fastsql" query and reading column "cnt". On later pages the "_totalcnt_" value
			// already in the request is reused.
			if (pn != null && pn.equals("1")) {
				QueryRequestI qrcnt = new QueryRequestLocal("qo_fastsql");
				qrcnt.setParameter("_statement_", queryRequest
						.getParameter("_maxrowssql_"));
				ArrayList result1 = queryController.getResultByReq(qrcnt);
				ArrayList cc = (ArrayList) result1.get(0);
				if (cc.size() == 0) {
					totalcnt = 0;
				}
				if (cc.size() > 1) {
					totalcnt = 0;
				}
				MyHashMap csh = (MyHashMap) cc.get(0);
				cnt = csh.get2("cnt").trim();
			}
			queryRequest.setParameter("_totalcnt_", cnt);
			totalcnt = Integer.valueOf(cnt).intValue();
			int every_page_rn = SysPara.pageRows;
			String rn__ = queryRequest.getParameter("_pageRows_");
			if (ComUtil.isNumberStrict(rn__)) {
				every_page_rn = Integer.valueOf(rn__).intValue();
			}
			// A page size of 0, whether configured or passed in, falls back to 10 rows.
			every_page_rn = every_page_rn == 0 ? 10 : every_page_rn;
			int totalpage = 0;
			// Rounds the page count up. For example, 25 rows at 10 per page gives 2 remainder 5,
			// so 3 pages.
			if (totalcnt % every_page_rn == 0) {
				totalpage = totalcnt / every_page_rn;
			} else {
				totalpage = totalcnt / every_page_rn + 1;
			}
			queryRequest.setParameter("_totalpn_", String.valueOf(totalpage));
			// With 3 pages, pn 1 gives previous page 1, pn 3 gives 2, and a previous page past the
			// last is cut to the last.
			int prepn = pnvl - 1 == 0 ? 1 : pnvl - 1;
			prepn = prepn >= totalpage ? totalpage : prepn;
			queryRequest.setParameter("_prepn_", String.valueOf(prepn));
			// With 3 pages, pn 1 gives next page 2, and pn 2 or 3 gives 3.
			int nextpn = pnvl + 1 >= totalpage ? totalpage : pnvl + 1;
			queryRequest.setParameter("_nextpn_", String.valueOf(nextpn));
			boolean hasMore = true;
			if (totalcnt <= every_page_rn) {
				hasMore = true;
			}
			int temppn;
			// A page number past the end is clamped. For example, pn 5 with 3 pages reports _pn_
			// 3.
			if (pnvl > totalpage) {
				temppn = totalpage;
			} else {
				temppn = pnvl;
			}
			queryRequest.setParameter("_pn_", String.valueOf(temppn));
			return result;
		}

	}

	/**
	 * 对查询结果进行数据分页，在客户端分页查询时改方法将查询结果进行分页切分
	 */
	private ArrayList splitPages(ArrayList result,
			QueryRequestI queryRequest) throws Exception {
		// With no "pn", the result is only capped in size. With "pn", the first list is cut down
		// to that page.
		String strpn = queryRequest.getParameter("pn");// 未分页查询
		boolean ifNeedNoSplit = false;
		String needNoSplit = queryRequest.getParameter("ifNeedNoSplit");
		if (needNoSplit != null && needNoSplit.equals("true")) {
			ifNeedNoSplit = true;
		}

		// Before capping, "ifNeedNoSplit" stores copies of each list in "ArrayListNoSplit", so the
		// caller still has every row.
		if (strpn == null) {// 未分页查询
			short maxReords = SysPara.maxRows;
			maxReords = maxReords == 0 ? 200 : maxReords;
			if (ifNeedNoSplit) {
				ArrayList noSplit = new ArrayList();
				for (int i = 0; i < result.size(); i++) {
					noSplit.add(new ArrayList((ArrayList) result.get(i)));
				}
				queryRequest.setParameter("ArrayListNoSplit", noSplit);
			}
			// keep at most maxReords rows in every result list
			for (int i = 0; i < result.size(); i++) {
				ArrayList temp = (ArrayList) result.get(i);
				// Removes from the end backwards. For example, 250 rows with a cap of 200 removes
				// indices 249 down to 200, leaving 200.
				for (int j = temp.size() - 1; j > maxReords - 1; j--) {
					temp.remove(j);
				}
			}
			return result;
		}
		// strpn!=null 则为分页查询
		int pnvl = Integer.valueOf(strpn).intValue();
		// Only the first list is paged; the other lists in the result pass through whole.
		ArrayList split0 = (ArrayList) result.get(0);// queryResult的第一个元素
		int size0 = split0.size();
		queryRequest.setParameter("_totalcnt_", String.valueOf(size0));
		int every_page_rn = SysPara.pageRows;
		String rn__ = queryRequest.getParameter("_pageRows_");
		if (ComUtil.isNumberStrict(rn__)) {
			every_page_rn = Integer.valueOf(rn__).intValue();
		}
		every_page_rn = every_page_rn == 0 ? 10 : every_page_rn;
		int totalpage = 0;
		if (size0 % every_page_rn == 0) {
			totalpage = size0 / every_page_rn;
		} else {
			totalpage = size0 / every_page_rn + 1;
		}
		queryRequest.setParameter("_totalpn_", String.valueOf(totalpage));
		int prepn = pnvl - 1 == 0 ? 1 : pnvl - 1;
		prepn = prepn >= totalpage ? totalpage : prepn;
		queryRequest.setParameter("_prepn_", String.valueOf(prepn));
		int nextpn = pnvl + 1 >= totalpage ? totalpage : pnvl + 1;
		queryRequest.setParameter("_nextpn_", String.valueOf(nextpn));

		boolean hasMore = true;
		if (split0.size() <= every_page_rn) {
			hasMore = true;
		}
		int tpn;
		if (pnvl > totalpage) {
			tpn = totalpage;
		} else {
			tpn = pnvl;
		}
		queryRequest.setParameter("_pn_", String.valueOf(tpn));
		// tpn is 0 when the first list is empty or pn is 0, and then everything is returned
		// unpaged.
		if (tpn == 0) {
			if (ifNeedNoSplit) {
				queryRequest.setParameter("ArrayListNoSplit", result);
			}
			return result;// 返回所有
		}
		// For page 2 at 10 per page this copies indices 10 to 19, stopping early if size0 is
		// smaller.
		int strPn = (tpn - 1) * every_page_rn;
		int endPn = tpn * every_page_rn;
		ArrayList rtnList = new ArrayList();
		int c = 0;
		for (int i = strPn; i < endPn && i < size0; i++) {
			rtnList.add(c++, split0.get(i));
		}
		ArrayList rtn0 = rtnList;
		// The page list replaces the first list in the caller's result in place. split0 still
		// holds all rows, so it can be kept below.
		result.set(0, rtn0);
		if (ifNeedNoSplit) {
			// Builds the unpaged view from the full first list plus the remaining lists as they
			// are.
			ArrayList tempResult = new ArrayList();
			tempResult.add(split0);
			for (int i = 0; i < result.size(); i++) {
				if (i != 0) {
					tempResult.add(result.get(i));
				}
			}
			queryRequest.setParameter("ArrayListNoSplit", tempResult);
		}
		return result;
	}

	public ArrayList queryRows(QueryRequestI queryRequest,
			Connection connection) throws Exception {
		// Always uses the given connection, ignoring the one set on this object.
		return queryController.getResultByReqTran(queryRequest, connection);
	}

	public HashMap queryTableMetadata(QueryRequestI queryRequest) throws Exception {
		String tableName = queryRequest
				.getParameter("_table_");
		// the table name goes into the SQL text, so only plain identifiers are accepted
		if (tableName == null || !tableName.matches("[\\p{L}\\p{N}_.$#]+")) {
			return null;
		}
		// "where 1=2" returns no rows, so only the column metadata of the table is read.
		queryRequest.setParameter("_statement_", 
				"select * from " + tableName + " where 1=2 ");
		try {
			HashMap hashMetadata =  queryController.getMetaData(queryRequest);
			return hashMetadata;
		} catch (Exception e) {
			return null;
		}
	}
}
