/*
 * Runs query requests through a query controller taken from a bean manager, and turns the results
 * into single values, single rows, full result lists or pages. Each call gets back a list whose
 * element 0 is the main list of row maps; any further elements are further result lists. Methods
 * without a connection argument use the connection held via setConnection, and fall back to the
 * controller's own query when it is null. queryPage either accepts a page the database already cut
 * in split mode, counting rows once on page 1, or slices in memory through paginate; both write
 * _totalcnt_, _totalpn_, _prepn_, _nextpn_ and _pn_ back into the request.
 */
package app.query;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.QueryController;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.util.ComUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class QueryService2 {
	/**
	 * Filled by the constructor; every query method delegates to it.
	 */
	QueryController queryController = null;
	HashMap resultCache;
	java.util.GregorianCalendar calendar = new java.util.GregorianCalendar();
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	static int instanceCount = 0;
	/**
	 * Optional shared connection; when it is null, the methods that use it run the request through
	 * queryController.query instead of queryWithConnection.
	 */
	Connection connection = null;
	static Logger logger = Logger.getLogger(QueryService2.class.getName());

	/**
	 * Any failure while getting the controller is logged and rethrown as a RuntimeException that
	 * carries the cause.
	 */
	public QueryService2() {
		try {
			BeanManager bm = new BeanManager();
			resultCache = new HashMap();
			this.queryController = bm.getQueryController();
		} catch (Exception e) {
			logger.error("QueryServiceExec construnction Err! \t", e);
			throw new RuntimeException("QueryServiceExec construnction Err!", e);
		}
	}

	public void setConnection(Connection conn) {
		this.connection = conn;
	}

	public Connection getConnection() {
		return this.connection;
	}

	public String getSingleValue(QueryRequestI qri, Connection conn, String itemCode) throws Exception {
		// Always queries on the given conn and expects at most one row: none gives null, two or
		// more throw with itemCode in the message, and one gives that row's itemCode value,
		// trimmed.
		ArrayList mal = (ArrayList) this.queryController.queryWithConnection(qri, conn).get(0);
		if (mal.size() == 0) {
			return null;
		} else if (mal.size() > 1) {
			throw new Exception("QueryService:Duplicated value!" + itemCode);
		} else {
			MyHashMap mhm = (MyHashMap) mal.get(0);
			return mhm.get2(itemCode).trim();
		}
	}

	// 单个值，任意查询
	public String getValue(QueryRequestI qri, String itemCode) throws Exception {
		// Same row rule as getSingleValue, but runs on the held connection or on the controller's
		// default path.
		ArrayList mal = null;
		if (connection == null) {
			mal = this.queryController.query(qri);
		} else {
			mal = this.queryController.queryWithConnection(qri, connection);
		}
		mal = (ArrayList) mal.get(0);
		if (mal.size() == 0) {
			return null;
		} else if (mal.size() > 1) {
			throw new Exception("QueryService:Duplicated value!" + itemCode);
		} else {
			MyHashMap mhm = (MyHashMap) mal.get(0);
			return mhm.get2(itemCode).trim();
		}
	}

	// 查询单行，，单行的任意字段。
	public MyHashMap getSingleRow(QueryRequestI qri, Connection conn, String itemCode) throws Exception {
		// Here conn, not the held connection, picks the path; itemCode only labels the
		// duplicate-row error, and the whole row map is returned.
		ArrayList mal = null;
		if (conn == null) {
			mal = this.queryController.query(qri);
		} else {
			mal = this.queryController.queryWithConnection(qri, conn);
		}
		mal = (ArrayList) mal.get(0);
		if (mal.size() == 0) {
			return null;
		} else if (mal.size() > 1) {
			throw new Exception("QueryService:Duplicated value!" + itemCode);
		} else {
			MyHashMap mhm = (MyHashMap) mal.get(0);
			return mhm;
		}
	}

	// 返回第一行，任意字段查询
	public MyHashMap getFirstRow(QueryRequestI qri, Connection conn, String itemCode) throws Exception {
		// Unlike getSingleRow, extra rows are ignored and the first row map is returned; an empty
		// result gives null.
		ArrayList mal = null;
		if (conn == null) {
			mal = this.queryController.query(qri);
		} else {
			mal = this.queryController.queryWithConnection(qri, conn);
		}
		mal = (ArrayList) mal.get(0);
		if (mal.size() == 0) {
			return null;
		} else {
			MyHashMap mhm = (MyHashMap) mal.get(0);
			return mhm;
		}
	}

	// 查询单行，，单行的任意字段。
	public MyHashMap getSingleRowByRequest(QueryRequestI qri) throws Exception {
		// Held-connection counterpart of getSingleRow; its duplicate error carries no item code.
		ArrayList mal = null;
		if (connection == null) {
			mal = this.queryController.query(qri);
		} else {
			mal = this.queryController.queryWithConnection(qri, connection);
		}
		mal = (ArrayList) mal.get(0);
		if (mal.size() == 0) {
			return null;
		} else if (mal.size() > 1) {
			throw new Exception("QueryService:Duplicated value!");
		} else {
			MyHashMap mhm = (MyHashMap) mal.get(0);
			return mhm;
		}
	}

	// 返回第一行，任意字段查询
	public MyHashMap getFirstRowByRequest(QueryRequestI qri) throws Exception {
		ArrayList mal = null;
		if (connection == null) {
			mal = this.queryController.query(qri);
		} else {
			mal = this.queryController.queryWithConnection(qri, connection);
		}
		mal = (ArrayList) mal.get(0);
		if (mal.size() == 0) {
			return null;
		} else {
			MyHashMap mhm = (MyHashMap) mal.get(0);
			return mhm;
		}
	}

	// 从前台取得的request封装，可以用于翻页等。,界面。
	public ArrayList queryList(QueryRequestI qri) throws Exception {
		// Returns every result list untouched, with no paging or row limit.
		ArrayList al = null;
		if (connection == null) {
			al = this.queryController.query(qri);
		} else {
			al = this.queryController.queryWithConnection(qri, connection);
		}
		return al;
	}

	// 界面。
	public ArrayList queryPage(QueryRequestI qri) throws Exception {
		// The query runs before paging is decided, so in split mode ss already holds the single
		// page the database returned.
		ArrayList ss = null;
		if (connection == null) {
			ss = this.queryController.query(qri);
		} else {
			ss = this.queryController.queryWithConnection(qri, connection);
		}
		String useSplitQuery = qri.getParameter("useSplitQuery");
		boolean isSplit = false;
		// Split mode needs both useSplitQuery=true, matched case-insensitively, and a pn
		// parameter; otherwise paging is done in memory.
		if (useSplitQuery != null && useSplitQuery.equalsIgnoreCase("true") && qri.getParameter("pn") != null) {
			isSplit = true;
		}
		if (!isSplit) {
			return paginate(ss, qri);
		}

		String totalrows;
		totalrows = qri.getParameter("_totalcnt_");
		// 从request中得到总行数。
		String pn = qri.getParameter("pn");
		// A pn that is not a whole number throws NumberFormatException here.
		int iPn = Integer.valueOf(pn).intValue();
		// 取得最大条数。
		if (pn != null && pn.equals("1")) {
			QueryRequestI request1 = new QueryRequestLocal("qo_fastsql");
			request1.setParameter("_statement_", qri.getParameter("_maxrowssql_"));
			ArrayList re1 = (ArrayList) this.queryController.query(request1).get(0);
			MyHashMap mhm = null;
			if (re1.size() == 0) {
			}
			if (re1.size() > 1) {
			}
			// The count is read from the first row; an empty count result makes get(0) throw
			// IndexOutOfBoundsException.
			mhm = (MyHashMap) re1.get(0);
			totalrows = mhm.get2("cnt").trim();
		}
		qri.setParameter("_totalcnt_", totalrows);
		// On later pages, a missing or non-numeric _totalcnt_ throws NumberFormatException.
		int itotalRows = Integer.valueOf(totalrows).intValue();
		short pageRows = SysPara.pageRows;
		if (ComUtil.isNumberStrict(qri.getParameter("_pageRows_"))) // the page size the statement's Limit used
			pageRows = Short.parseShort(qri.getParameter("_pageRows_"));
		// A zero page size falls back to 10, which also keeps the divisions below from dividing by
		// zero.
		if (pageRows == 0) {
			pageRows = 10;
		}
		// Ceiling division: 25 rows at 10 per page gives 3 pages, 20 rows gives 2, and 0 rows
		// gives 0.
		int totalPn = 0;
		if (itotalRows % pageRows == 0) {
			totalPn = itotalRows / pageRows;
		} else {
			totalPn = itotalRows / pageRows + 1;
		}
		qri.setParameter("_totalpn_", String.valueOf(totalPn));

		// The previous page is one less, floored at 1 and then capped at totalPn: pn=1 gives 1,
		// pn=5 with 3 pages gives 3, and with 0 rows it drops to 0.
		int prePn = 0;
		if ((iPn - 1) == 0) {
			prePn = 1;
		} else {
			prePn = iPn - 1;
		}
		if (prePn >= totalPn) {
			prePn = totalPn;
		}
		qri.setParameter("_prepn_", String.valueOf(prePn));
		int nextPn = 0;
		// The next page is one more, capped at totalPn: pn=1 of 3 gives 2, and pn=2 or higher
		// gives 3.
		if ((iPn + 1) >= totalPn) {
			nextPn = totalPn;
		} else {
			nextPn = iPn + 1;
		}
		qri.setParameter("_nextpn_", String.valueOf(nextPn));
		boolean onlyOne = false;
		if (itotalRows <= pageRows) {
			onlyOne = true;
		}

		// Only the reported page number is clamped; ss itself is returned as fetched.
		int rePn = iPn;
		if (iPn > totalPn) {
			rePn = totalPn;
		}

		qri.setParameter("_pn_", String.valueOf(rePn));
		return ss;
	}

	// 按页号截取主结果集，无页号时按最大行数截断
	private ArrayList paginate(ArrayList al, QueryRequestI request) throws Exception {
		// Without pn, every result list is cut to SysPara.maxRows rows (200 when that is zero).
		// With pn, only list 0 is sliced, to one page of SysPara.pageRows rows, and _pageRows_ is
		// ignored. ifNeedNoSplit=true also stores the unsliced data under the request parameter
		// ArrayListNoSplit.
		String pageHere = request.getParameter("pn");
		String ifneedNoSplit = request.getParameter("ifNeedNoSplit");
		boolean noSplit = false;
		if (ifneedNoSplit != null && ifneedNoSplit.equals("true")) {
			noSplit = true;
		}
		if (pageHere == null) {
			short maxrows = SysPara.maxRows;
			if (maxrows == 0) {
				maxrows = 200;
			}
			if (noSplit) {
				// Copies each list before truncation so the stored version keeps every row; the
				// row maps themselves are shared between both.
				ArrayList noSplitCopy = new ArrayList();
				for (int i = 0; i < al.size(); i++) {
					noSplitCopy.add(new ArrayList((ArrayList) al.get(i)));
				}
				request.setParameter("ArrayListNoSplit", noSplitCopy);
			}
			ArrayList hm = null;
			for (int i = 0; i < al.size(); i++) {
				hm = (ArrayList) al.get(i);
				// Removes from the tail down to index maxrows: 250 rows with maxrows 200 deletes
				// indexes 249 to 200 and leaves 200, while shorter lists are untouched.
				for (int j = hm.size() - 1; j > (maxrows - 1); j--) {
					hm.remove(j);
				}
			}
			return al;
		}
		int iPn = Integer.valueOf(pageHere).intValue();
		// 算出了出出来的总数目,并设置totalrows
		ArrayList ss = (ArrayList) al.get(0);
		String totalrows = String.valueOf(ss.size());
		request.setParameter("_totalcnt_", totalrows);
		int itotalRows = Integer.valueOf(totalrows).intValue();
		// 在这里算出总共有几页，每页取出多少条。
		short pageRows = SysPara.pageRows;
		if (pageRows == 0) {
			pageRows = 10;
		}
		int totalPn = 0;
		if (itotalRows % pageRows == 0) {
			totalPn = itotalRows / pageRows;
		} else {
			totalPn = itotalRows / pageRows + 1;
		}
		request.setParameter("_totalpn_", String.valueOf(totalPn));

		int prePn = 0;
		if ((iPn - 1) == 0) {
			prePn = 1;
		} else {
			prePn = iPn - 1;
		}
		if (prePn >= totalPn) {
			prePn = totalPn;
		}
		request.setParameter("_prepn_", String.valueOf(prePn));
		int nextPn = 0;
		if ((iPn + 1) >= totalPn) {
			nextPn = totalPn;
		} else {
			nextPn = iPn + 1;
		}
		request.setParameter("_nextpn_", String.valueOf(nextPn));
		boolean onlyOne = false;
		if (ss.size() <= pageRows) {
			onlyOne = true;
		}

		int rePn = iPn;
		if (iPn > totalPn) {
			rePn = totalPn;
		}

		request.setParameter("_pn_", String.valueOf(rePn));
		// rePn is 0 when there are no rows (totalPn 0) or when pn is 0; the result is then
		// returned unsliced.
		if (rePn == 0) {
			if (noSplit) {
				request.setParameter("ArrayListNoSplit", al);
			}
			return al;
		}

		// Slice bounds: page 2 at 10 rows covers indexes 10 to 19; page 3 of 25 rows starts at 20,
		// and the size check stops after index 24.
		int retL = (rePn - 1) * pageRows;
		int retH = rePn * pageRows;
		ArrayList reqSet = new ArrayList();
		int j = 0;
		for (int i = retL; i < retH; i++) {
			if ((i >= ss.size())) {
				break;
			}
			reqSet.add(j, ss.get(i));
			j++;
		}
		// Replaces list 0 inside the caller's list, so the argument itself now holds the page.
		al.set(0, reqSet);
		if (noSplit) {
			// The stored copy puts the full first list back in front of the remaining lists.
			ArrayList arl = new ArrayList();
			arl.add(ss);
			for (int i = 0; i < al.size(); i++) {
				if (i == 0) {
				} else {
					arl.add(al.get(i));
				}
			}
			request.setParameter("ArrayListNoSplit", arl);
			return al;
		}

		return al;
	}

	public ArrayList query(QueryRequestI qri, Connection conn) throws Exception
	{
		// Passes the request straight to the given connection and returns the raw result, with no
		// row checks or paging.
		return this.queryController.queryWithConnection(qri, conn);
	}
}
