/*
 * Checks the query layer against the 10_query.sql data, both through /queryAck over HTTP and by
 * calling QueryService and TableInfo in the test JVM. HTTP tests pull the cell texts of a result
 * table out of the HTML with rows() and compare whole rows, row counts or paging markers. The
 * in-process test builds QueryRequestLocal requests and reads rows as MyHashMap. setUp only starts
 * the shared server. One test changes static SysPara fields and restores them in finally, because
 * the server and the other tests share them.
 */
package com.valbetro.qo;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.valbetro.qo.util.DbConnectionPool;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.PooledConnection;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.qo.web.TableInfo;

/** Queries through /qo/queryAck (queryAck2 -> QueryDispatcher) and the QueryService API (10_query.sql data). */
public class QueryTest {

	@BeforeClass
	public static void setUp() throws Exception {
		QoServer.start();
	}

	/** The cell texts of the table with the given id, row by row, "|"-joined. */
	static ArrayList rows(String html, String id) {
		// Finds the table by its id and cuts it at the next </table>. Each tr containing a <td>
		// becomes one string, so header rows made only of th are skipped, and tags inside cells
		// are stripped. For example, <tr><td>6</td><td><b>BJ</b></td></tr> gives "6|BJ". A missing
		// table gives an empty list.
		ArrayList al = new ArrayList();
		int b = html.indexOf("<table id=\"" + id + "\"");
		if (b < 0)
			return al;
		String t = html.substring(b, html.indexOf("</table>", b));
		Matcher tr = Pattern.compile("<tr>(.*?)</tr>", Pattern.DOTALL).matcher(t);
		while (tr.find()) {
			if (tr.group(1).indexOf("<td>") < 0)
				continue;
			StringBuffer sb = new StringBuffer();
			Matcher td = Pattern.compile("<td>(.*?)</td>", Pattern.DOTALL).matcher(tr.group(1));
			while (td.find())
				sb.append(sb.length() > 0 ? "|" : "").append(td.group(1).replaceAll("<[^>]*>", ""));
			al.add(sb.toString());
		}
		return al;
	}

	@Test
	public void job1AutoVWithConditionsOrderAndAid() throws Exception {
		QoServer.Client c = new QoServer.Client();
		String html = c.get("/queryAck?query_id=qo_sale_v&id_city=BJ&dt_from=2024-01-02&qty_min=5");
		assertEquals(200, c.status);
		// The filters are city BJ, date from 2024-01-02 and qty at least 5. The second table,
		// rows1, carries the aid query: cnt=3 and sum_qty 12 + 10 + 7 = 29.
		assertEquals("[6|2024-01-03|BJ|P1|12|120, 9|2024-02-01|BJ|P2|10|50, 12|2024-02-04|BJ|P1|7|70]", rows(html, "rows").toString());
		String aid = rows(html, "rows1").toString();
		assertTrue(aid, aid.contains("cnt=3") && aid.contains("sum_qty=29"));
		html = new QoServer.Client().get("/queryAck?query_id=qo_fastsql&_statement_=select%20id_sale%20from%20qo_sale"); // a statement from the client is not run
		// The rows table is missing from that page.
		assertFalse(html, html.contains("<table id=\"rows\""));
	}

	@Test
	public void job2AutoAGroupByWithJoinTotalsAndDimNames() throws Exception {
		QoServer.Client c = new QoServer.Client();
		String html = c.get("/queryAck?query_id=qo_sale_a&group_by=sale_prod&id_city=BJ");
		assertTrue(html, html.contains("<th>Product</th>"));
		// The percentage column is the qty share: Tea 29/43 = 67.44% and Rice 14/43 = 32.56%. The
		// total row shows qty as 43.0.
		assertEquals("[Tea|29|290.00|67.44%, Rice|14|70.00|32.56%, 合计|43.0|360.00|100.00%]", rows(html, "rows").toString());
		// agg_type A| with month: one row per year for that month
		html = c.get("/queryAck?query_id=qo_sale_a&group_by=sale_city&agg_type=A%7C&month=2");
		// Only one year row comes back, with qty 36 and amount 230.00, so it takes 100%.
		assertEquals("[2024|36|230.00|100.00%, 合计|36.0|230.00|100.00%]", rows(html, "rows").toString());
	}

	@Test
	public void job3AutoPStoredProcedure() throws Exception {
		QoServer.Client c = new QoServer.Client();
		// The procedure gives one row per city; SH sums to qty 49 and amount 310.00.
		assertEquals("[SH|49|310.00]", rows(c.get("/queryAck?query_id=qo_sale_p&id_city=SH"), "rows").toString());
		assertEquals(3, rows(c.get("/queryAck?query_id=qo_sale_p"), "rows").size()); // empty condition binds '%'
	}

	@Test
	public void job4ManualClientAndServerPaging() throws Exception {
		QoServer.Client c = new QoServer.Client();
		// 12 rows at 5 per page make 3 pages. Page 2 starts at id_sale 6, and its previous and
		// next pages are 1 and 3.
		String html = c.get("/queryAck?query_id=qo_sale_m&pn=2&_pageRows_=5");
		assertTrue(html, html.contains("_totalcnt_=12 _totalpn_=3 _prepn_=1 _nextpn_=3 _pn_=2"));
		assertEquals("6", ((String) rows(html, "rows").get(0)).split("\\|")[0]);
		assertEquals(5, rows(html, "rows").size());
		// Server paging over BJ's 5 rows at 2 per page makes 3 pages. On page 1 the previous-page
		// marker stays 1.
		html = c.get("/queryAck?query_id=qo_sale_m&useSplitQuery=true&pn=1&_pageRows_=2&id_city=BJ");
		assertTrue(html, html.contains("_totalcnt_=5 _totalpn_=3 _prepn_=1 _nextpn_=2 _pn_=1"));
		assertEquals(2, rows(html, "rows").size());
		// Page 3 passes _totalcnt_=5 back; without it a later page fails, as the last test shows.
		// Page 3 holds only the fifth BJ row.
		html = c.get("/queryAck?query_id=qo_sale_m&useSplitQuery=true&pn=3&_pageRows_=2&id_city=BJ&_totalcnt_=5");
		assertEquals("[12|2024-02-04|BJ|7|70.00]", rows(html, "rows").toString());
		// forward=plain renders no paging block and all 12 rows.
		html = c.get("/queryAck?query_id=qo_sale_m&forward=plain");
		assertFalse(html.contains("id=\"paging\""));
		assertEquals(12, rows(html, "rows").size());
	}

	@Test
	public void job5ForecastRows() throws Exception {
		QoServer.Client c = new QoServer.Client();
		ArrayList r = rows(c.get("/queryAck?query_id=qo_sale_a&group_by=sale_city&agg_type=A-dM&est_start=2024-02-01&est_end=2024-02-07"), "rows");
		assertEquals(8 + 3 + 1, r.size());
		// After the 2024-02-01..07 window the row count is 12, and the row at index 8 is
		// 2024-02-05 with qty 16.375 and amount 113.75.
		assertTrue((String) r.get(8), ((String) r.get(8)).startsWith("2024-02-05|16.375|113.75"));
		r = rows(c.get("/queryAck?query_id=qo_sale_a&group_by=sale_city&agg_type=A-dI&est_start=2024-02-01&est_end=2024-02-06&id_city=BJ"), "rows");
		assertEquals(5 + 2 + 1, r.size());
		assertTrue((String) r.get(6), ((String) r.get(6)).startsWith("2024-02-06|6.768")); // EstimateCalculator (A-dM gives 8.32)
	}

	@Test
	public void job6ChartsServedByDisplayChart() throws Exception {
		QoServer.Client c = new QoServer.Client();
		c.get("/queryAck?query_id=qo_sale_a&group_by=sale_city");
		String[] types = {"Pie", "Line", "Bar", "Bar3D", "Pie3D"};
		for (int i = 0; i < types.length; i++) {
			String html = c.get("/queryAck?query_id=qo_sale_a&group_by=sale_city&chart_type=" + types[i] + "&measures=qty,amount");
			// The chart src begins with /qo, which is cut off because Client prepends base, and
			// base already ends in /qo.
			Matcher m = Pattern.compile("src=\"/qo(/DisplayChart\\?filename=[^\"]+\\.png)\"").matcher(html);
			assertTrue(types[i] + ": " + html, m.find());
			String png = c.get(m.group(1));
			assertEquals(200, c.status);
			// A PNG starts with one non-ASCII byte followed by "PNG", hence substring(1, 4).
			assertEquals("PNG", png.substring(1, 4));
		}
	}

	@Test
	public void job7TooFrequentQueryGoesToErrorPage() throws Exception {
		QoServer.Client c = new QoServer.Client();
		// The statics are saved here and restored in finally, so other tests do not run with the
		// throttle on.
		boolean check = SysPara.checkOften;
		double interval = SysPara.queryInterval;
		SysPara.checkOften = true;
		SysPara.queryInterval = 60;
		try {
			// The first query passes. The same query_id repeated within the 60 interval is
			// refused.
			assertFalse(c.get("/queryAck?query_id=sale_city").contains("too frequent"));
			String html = c.get("/queryAck?query_id=sale_city");
			assertTrue(html, html.contains("too frequent  query_id=sale_city"));
		} finally {
			SysPara.checkOften = check;
			SysPara.queryInterval = interval;
		}
	}

	@Test
	public void job8QueryServiceApiAndTableInfo() throws Exception {
		QueryService qs = new QueryService();
		QueryRequestI r = new QueryRequestLocal("qo_sale_v");
		r.setParameter("id_city", "GZ");
		// Element 0 of the returned list holds the main query's rows; GZ has three sales, the
		// first of them id_sale 4.
		ArrayList rows = (ArrayList) qs.getMultipleRows(r).get(0);
		assertEquals(3, rows.size());
		assertEquals("4", ((MyHashMap) rows.get(0)).get2("id_sale"));
		// The sum query counts all 12 sales.
		assertEquals("12", qs.getOneFieldValue(new QueryRequestLocal("qo_sale_v_sum"), "cnt"));
		r = new QueryRequestLocal("qo_sale_v");
		r.setParameter("qty_min", "25");
		// Only one sale has qty of at least 25, and its qty is 30.
		assertEquals("30", qs.getOneRowValue(r).get2("qty"));
		assertEquals("1", qs.getFirstRowValue(new QueryRequestLocal("qo_sale_v")).get2("id_sale"));
		r = new QueryRequestLocal("qo_fastsql"); // a column ending in _df is spread into name=value pairs
		// Unlike over HTTP, a local request does run _statement_.
		r.setParameter("_statement_", "select 'color=red;size=2' as ext_df");
		assertEquals("red", qs.getFirstRowValue(r).get2("ext_df.color"));
		r.setParameter("_statement_", "select isnull(null,5) as v"); // the two-argument isnull gives its default
		assertEquals("5", qs.getFirstRowValue(r).get2("v"));
		r = new QueryRequestLocal("qo_sale_v");
		r.setParameter("pn", "3");
		r.setParameter("_pageRows_", "5");
		// 12 rows at 5 per page leave 2 rows on page 3, and the total page count is written back
		// into the request.
		rows = (ArrayList) qs.getMultipleRowsSplit(r).get(0);
		assertEquals(2, rows.size());
		assertEquals("3", r.getParameter("_totalpn_"));
		r = new QueryRequestLocal("qo_sale_m"); // split mode without a page number: the rows come back whole
		r.setParameter("useSplitQuery", "true");
		assertEquals(12, ((ArrayList) qs.getMultipleRowsSplit(r).get(0)).size());
		ResultSet rs = qs.getResultSet(new QueryRequestLocal("qo_sale_m")); // the last query of the aid chain
		PooledConnection pc = DbConnectionPool.getConnection(""); // not the connection rs is read from
		// rs keeps its own connection open until rs is closed.
		assertNotSame(rs.getStatement().getConnection(), pc.connection);
		assertTrue(rs.next());
		assertEquals(1, rs.getInt("id_sale"));
		rs.close();
		try {
			r = new QueryRequestLocal("qo_sale_p");
			r.setParameter("id_city", "BJ");
			// The Tran variants run on the caller's connection; BJ's qty 43 equals the 29 + 14
			// seen in the group-by test.
			assertEquals("43", qs.getOneFieldValueTran(r, pc.connection, "qty"));
			assertEquals(12, ((ArrayList) qs.getMultipleRowsTran(new QueryRequestLocal("qo_sale_v"), pc.connection).get(0)).size());
			r = new QueryRequestLocal("qo_fastsql");
			r.setParameter("_statement_", "select * from qo_sale where 1=2");
			// An empty result gives null rather than an empty map.
			assertNull(qs.getOneRowValueTran(r, pc.connection, "x"));
		} finally {
			// The borrowed connection goes back to the pool even when an assertion fails.
			DbConnectionPool.setIdleConnection(pc);
		}
		r = new QueryRequestLocal("qo_tableinfo");
		r.setParameter("_table_", "qo_sale");
		HashMap meta = qs.getTableInfo(r);
		// Each column maps to a string that starts with its java.sql.Types code and a comma.
		assertTrue(meta.toString(), ((String) meta.get("qty")).startsWith(Types.INTEGER + ","));
		// After close(), a query must throw; the empty catch accepts any exception.
		qs.close();
		try {
			qs.getMultipleRows(new QueryRequestLocal("qo_sale_v"));
			fail("closed");
		} catch (Exception e) {
		}
		assertTrue(TableInfo.hasColumn("qo_sale", "amount"));
		assertEquals(Types.DECIMAL, TableInfo.getColType("qo_sale", "amount"));
		assertEquals(2, TableInfo.getColScale("qo_sale", "amount"));
		assertFalse(TableInfo.hasColumn("qo_sale", "nosuch"));
	}

	@Test
	public void likeValueAndEmptyResult() throws Exception {
		QoServer.Client c = new QoServer.Client();
		// G%25 decodes to G%, which works as a LIKE pattern and matches GZ's 3 rows.
		assertEquals(3, rows(c.get("/queryAck?query_id=qo_sale_v&id_city=G%25"), "rows").size());
		String html = c.get("/queryAck?query_id=qo_sale_v&id_city=XX");
		assertEquals(0, rows(html, "rows").size());
		// With no matching rows the aid query still runs and reports cnt=0.
		assertTrue(rows(html, "rows1").toString().contains("cnt=0"));
	}

	@Test
	public void serverPagingBeyondFirstPageNeedsTotalCount() throws Exception {
		QoServer.Client c = new QoServer.Client();
		String html = c.get("/queryAck?query_id=qo_sale_m&useSplitQuery=true&pn=2&_pageRows_=2");
		// Asking for page 2 without _totalcnt_ ends on the error page with a
		// NumberFormatException.
		assertTrue(html, html.contains("id=\"ERRMSG\"") && html.contains("NumberFormatException"));
	}
}
