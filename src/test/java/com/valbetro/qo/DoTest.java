/*
 * Writes through /doAck with a test browser and through DoService with DoRequestLocal, then reads
 * rows back with one. The writes covered are auto markers, forwards, batch inserts and updates,
 * index-field updates and deletes, fastSQL, the aid chain, error pages, the batch API and key
 * generation. seed runs before each test and resets the item, order and log tables to fixed rows.
 * It also drops the id_order key row and sets seq_demo to 100, so each test starts from the same
 * ids and sequence values.
 */
package com.valbetro.qo;

import static com.valbetro.qo.QoServer.one;
import static com.valbetro.qo.QoServer.sql;
import static org.junit.Assert.*;


import org.junit.Before;
import org.junit.Test;

import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.dbo.SnServer;
import com.valbetro.qo.util.DbConnectionPool;
import com.valbetro.qo.util.PooledConnection;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.DoAutoValueW;
import com.valbetro.snserver.SnStandIn;

/** Writes: doAck2 (/qo/doAck) and DoService, checked against the rows in MariaDB. */
public class DoTest {

	/**
	 * JUnit makes a new instance per test, so each test gets a new Client and no session carries
	 * over between tests.
	 */
	QoServer.Client browser = new QoServer.Client();

	@Before
	public void seed() throws Exception {
		QoServer.start();
		// Items 1 to 3 are in groups a, a and b with seq_no and idx_no 1 to 3; orders 1 and 2 have
		// one log row each.
		sql("delete from t_do_item", "delete from t_do_order", "delete from t_do_order_log",
				"insert into t_do_item values (1,'pen',10,'a','2024-01-02',1,1),(2,'ink',20,'a','2024-01-03',2,2),(3,'pad',30,'b','2024-01-04',3,3)",
				"insert into t_do_order values (1,'acme',12.50),(2,'bolt',7.00)",
				"insert into t_do_order_log (id_order,memo) values (1,'created'),(2,'created')",
				"delete from s_para where type='id_order'", "update s_para set value='100' where type='seq_demo'");
	}


	/** Job 1: Insert with auto markers; generated values in DoResponse, RESPONSE, forward to ackjsp. */
	@Test
	public void insertWithAutoMarkers() throws Exception {
		// Each auto marker asks the server for a value: a new id, today's date, the next seq_no,
		// and the next index within the table named by _AGTab_.
		String page = browser.post("/doAck", "do_id", "do_item", "action", "Insert", "id_item", "_自动_", "name", "cup",
				"qty", "5", "grp", "c", "dt_item", "_当前_", "seq_no", "_AG_seq_no", "idx_no", "_AGIdx_", "_AGTab_", "t_do_item");
		assertEquals(200, browser.status);
		assertTrue(page, page.contains("1条记录操作成功!"));
		assertTrue(page, page.contains("cnt=1"));
		String id = one("select id_item from t_do_item where name='cup'");
		assertNotNull(id);
		// Generated values come back on the page as <field>_generated=value, so each is compared
		// with the stored row.
		assertTrue(page, page.contains("id_item_generated=" + id));
		assertEquals(new java.sql.Date(System.currentTimeMillis()).toString(), one("select dt_item from t_do_item where name='cup'"));
		String seq = one("select seq_no from t_do_item where name='cup'");
		// Both generated numbers must exceed 3, the highest seq_no and idx_no in the seed.
		assertTrue(page, Integer.parseInt(seq) > 3 && page.contains("seq_no_generated=" + seq));
		String idx = one("select idx_no from t_do_item where name='cup'");
		assertTrue(page, Integer.parseInt(idx) > 3 && page.contains("idx_no_generated=" + idx));
	}

	/** Job 1: a <forward> whose code is the forward parameter wins over ackjsp. */
	@Test
	public void insertForwardsToTheNamedPage() throws Exception {
		// forward=home selects the forward entry coded home, whose page carries the qo heading.
		String page = browser.post("/doAck", "do_id", "do_item", "action", "Insert", "id_item", "50", "name", "mug", "forward", "home");
		assertTrue(page, page.contains("<h1>qo</h1>"));
		assertEquals("mug", one("select name from t_do_item where id_item=50"));
		// The name holds a quote, a backslash and parentheses and must be stored exactly as
		// posted.
		browser.post("/doAck", "do_id", "do_item", "action", "Insert", "id_item", "51", "name", "O'Brien \\ Allen(HK)");
		assertEquals("O'Brien \\ Allen(HK)", one("select name from t_do_item where id_item=51")); // stored as sent
	}

	/** Job 2: batchInsert of reqcnt rows <field>_<i>; a failing row rolls the whole batch back. */
	@Test
	public void batchInsertIsOneTransaction() throws Exception {
		// reqcnt=2 means fields suffixed _0 and _1; both rows use auto markers, and row 1's id
		// comes back as id_item_1_generated.
		String page = browser.post("/doAck", "do_id", "do_item", "action", "batchInsert", "reqcnt", "2",
				"id_item_0", "_autoID_", "name_0", "r0", "id_item_1", "自动", "name_1", "r1", "dt_item_1", "当前日期");
		assertTrue(page, page.contains("2条记录操作成功!"));
		assertEquals("2", one("select count(*) from t_do_item where name in ('r0','r1')"));
		assertTrue(page, page.contains("id_item_1_generated=" + one("select id_item from t_do_item where name='r1'")));
		// A value for row 0 does not carry into row 1: qty_0 is set, qty_1 is not, so row 72 keeps
		// a null qty.
		browser.post("/doAck", "do_id", "do_item", "action", "batchInsert", "reqcnt", "2",
				"id_item_0", "71", "name_0", "a", "qty_0", "5", "id_item_1", "72", "name_1", "b");
		assertNull(one("select qty from t_do_item where id_item=72")); // row 1 has no qty of its own
		// Row 1 reuses the seeded id 1, so its insert fails; the error page shows and row 700 from
		// the same batch is gone as well.
		page = browser.post("/doAck", "do_id", "do_item", "action", "batchInsert", "reqcnt", "2",
				"id_item_0", "700", "name_0", "x0", "id_item_1", "1", "name_1", "x1");
		assertTrue(page, page.contains("ERRMSG"));
		assertNull(one("select name from t_do_item where id_item=700"));
	}

	/** Job 3: updateByIndexField and delByIndexFields run once per id in indexId; batchUpdate from the conditions. */
	@Test
	public void updateDeleteAndBatchUpdate() throws Exception {
		// indexId 1,2 runs the update once per id, so the success message counts 2.
		String page = browser.post("/doAck", "do_id", "do_item", "action", "updateByIndexField", "indexId", "1,2", "name", "same", "qty", "9");
		assertTrue(page, page.contains("2条记录操作成功!"));
		assertEquals("2", one("select count(*) from t_do_item where name='same' and qty=9"));
		// delByIndexFields with forward goes to the home page; delByIndexField with a single id
		// reports cnt=1.
		page = browser.post("/doAck", "do_id", "do_item", "action", "delByIndexFields", "indexId", "3", "forward", "home");
		assertTrue(page, page.contains("<h1>qo</h1>"));
		assertNull(one("select name from t_do_item where id_item=3"));
		page = browser.post("/doAck", "do_id", "do_item", "action", "delByIndexField", "indexId", "2");
		assertTrue(page, page.contains("cnt=1"));
		assertNull(one("select name from t_do_item where id_item=2"));
		// w_grp=a acts as a condition on grp, so rows 1 and 4 get qty 77 while row 5 in group b
		// keeps 2.
		sql("insert into t_do_item (id_item,name,qty,grp) values (4,'cap',1,'a'),(5,'box',2,'b')");
		page = browser.post("/doAck", "do_id", "do_item", "action", "batchUpdate", "w_grp", "a", "qty", "77");
		assertTrue(page, page.contains("2条记录操作成功!"));
		assertEquals("2", one("select count(*) from t_do_item where qty=77"));
		assertEquals("2", one("select qty from t_do_item where id_item=5"));
	}

	/** Job 4: fastSQL runs the _statement_ that server code sets; one sent by the client is not run. */
	@Test
	public void fastSqlRunsTheStatement() throws Exception {
		// Server code sets _statement_ on a DoRequestLocal; execute returns 2 for the two group a
		// rows, and item 1 goes from 10 to 11.
		DoRequestLocal r = new DoRequestLocal("do_fastsql");
		r.setParameter("action", "fastSQL");
		r.setParameter("_statement_", "update t_do_item set qty=qty+1 where grp='a'");
		assertEquals(2, new DoService().execute(r, new DoResponse()));
		assertEquals("11", one("select qty from t_do_item where id_item=1"));
		// The same parameter sent over HTTP lands on the error page and leaves qty at 11.
		String page = browser.post("/doAck", "do_id", "do_fastsql", "action", "fastSQL", "_statement_", "update t_do_item set qty=qty+1 where grp='a'");
		assertTrue(page, page.contains("ERRMSG"));
		assertEquals("11", one("select qty from t_do_item where id_item=1"));
	}

	/** Job 5: the <aid> do_order_log runs on the same connection; a first id changing no row rolls back. */
	@Test
	public void aidChain() throws Exception {
		// The order insert also writes a log row through the aid, so the count is 2; with this
		// seed the auto id is 101.
		String page = browser.post("/doAck", "do_id", "do_order", "action", "Insert", "id_order", "_自动_", "customer", "zed", "amount", "3.5", "memo", "new");
		assertTrue(page, page.contains("cnt=2"));
		String id = one("select id_order from t_do_order where customer='zed'");
		assertEquals("101", id);
		assertEquals("new", one("select memo from t_do_order_log where id_order=?", id));
		// Id 99 matches no order, so the whole delete rolls back, including order 1 and its log
		// row.
		page = browser.post("/doAck", "do_id", "do_order", "action", "delByIndexFields", "indexId", "1,99", "forward", "home");
		assertTrue(page, page.contains("ERRMSG"));
		assertEquals("acme", one("select customer from t_do_order where id_order=1"));
		assertEquals("1", one("select count(*) from t_do_order_log where id_order=1"));
		// A log row for an order 98 that does not exist: the order delete changes no row, the
		// error page shows and the log row stays.
		sql("insert into t_do_order_log (id_order,memo) values (98,'orphan')");
		page = browser.post("/doAck", "do_id", "do_order", "action", "delByIndexFields", "indexId", "98", "forward", "home");
		assertTrue(page, page.contains("ERRMSG"));
		assertEquals("1", one("select count(*) from t_do_order_log where id_order=98"));
		// A normal delete of order 2 removes its log row too.
		browser.post("/doAck", "do_id", "do_order", "action", "delByIndexFields", "indexId", "2", "forward", "home");
		assertNull(one("select customer from t_do_order where id_order=2"));
		assertEquals("0", one("select count(*) from t_do_order_log where id_order=2"));
	}

	/** Job 6: delByIndexFields without forward runs the session's last query again and shows its page. */
	@Test
	public void deleteRunsTheLastQueryAgain() throws Exception {
		// The query runs first in the same session so the delete without forward can repeat it;
		// afterwards ink is the only group a item listed.
		String page = browser.get("/queryAck?query_id=qo_do_item&grp=a");
		assertTrue(page, page.contains("pen") && page.contains("ink"));
		page = browser.post("/doAck", "do_id", "do_item", "action", "delByIndexFields", "indexId", "1");
		assertTrue(page, page.contains("ink") && !page.contains("pen") && !page.contains("pad"));
		assertNull(one("select name from t_do_item where id_item=1"));
	}

	/** Job 7: errors the code checks go to session ERRMSG and /error.jsp. */
	@Test
	public void errorsGoToTheErrorPage() throws Exception {
		// Each bad request shows its own message: an unknown action, an update without indexId, a
		// batch without reqcnt, and a delete matching no row.
		String page = browser.post("/doAck", "do_id", "do_item", "action", "Bogus");
		assertTrue(page, page.contains("invalid action Bogus"));
		page = browser.post("/doAck", "do_id", "do_item", "action", "updateByIndexField", "name", "x");
		assertTrue(page, page.contains("No index id for update!"));
		page = browser.post("/doAck", "do_id", "do_item", "action", "batchInsert", "name_0", "x");
		assertTrue(page, page.contains("reqcnt format error"));
		page = browser.post("/doAck", "do_id", "do_item", "action", "delByIndexFields", "indexId", "98", "forward", "home");
		assertTrue(page, page.contains("No rows are deleted!"));
	}

	/** Job 8: DoService with DoRequestLocal: execute and the batch calls. */
	@Test
	public void doServiceApi() throws Exception {
		DoService ds = new DoService();
		DoRequestLocal req = new DoRequestLocal("do_item");
		DoResponse resp = new DoResponse();
		req.setParameter("action", "Insert");
		req.setParameter("id_item", "_autoID_");
		req.setParameter("name", "api");
		// execute returns the number of rows written and puts the generated id into the response.
		assertEquals(1, ds.execute(req, resp));
		assertEquals(one("select id_item from t_do_item where name='api'"), resp.getParameter("id_item_generated"));

		req = new DoRequestLocal("do_item");
		// The batch calls go in order: beginBatch, addBatch per row, exeBatch, then commitBatch or
		// rollbackBatch; one request object is refilled for each row.
		ds.beginBatch(req, resp);
		for (int i = 801; i <= 802; i++) {
			req.setParameter("id_item", String.valueOf(i));
			req.setParameter("name", "b" + i);
			ds.addBatch(req, resp);
		}
		// exeBatch returns one count per added row, here 2.
		assertEquals(2, ds.exeBatch(req, resp).length);
		ds.commitBatch(req, resp);
		assertEquals("2", one("select count(*) from t_do_item where id_item in (801,802)"));

		PooledConnection pc = DbConnectionPool.getConnection("");
		ds = new DoService();
		// With a pooled connection given through setCon, rollbackBatch undoes row 803; the test
		// then restores auto-commit itself and hands the connection back.
		ds.setCon(pc.connection);
		req = new DoRequestLocal("do_item");
		ds.beginBatch(req, resp);
		req.setParameter("id_item", "803");
		req.setParameter("name", "b803");
		ds.addBatch(req, resp);
		ds.exeBatch(req, resp);
		ds.rollbackBatch(req, resp);
		pc.connection.setAutoCommit(true);
		DbConnectionPool.setIdleConnection(pc);
		assertNull(one("select name from t_do_item where id_item=803"));
	}

	/** Job 8: key values through DoAutoValueW (table maximum, s_para sequence) and SnServer (local and remote). */
	@Test
	public void keyGeneration() throws Exception {
		new DoService();
		DoAutoValueW w = new DoAutoValueW();
		long a = Long.parseLong(w.getNewValue("seq_no", ""));
		// Two calls for seq_no give consecutive numbers.
		assertEquals(a + 1, Long.parseLong(w.getNewValue("seq_no", "")));
		PooledConnection pc = DbConnectionPool.getConnection("");
		// seq_demo lives in s_para: seeded at 100, the call returns 101 and the stored value
		// becomes 200.
		assertEquals("101", w.getNewValue("seq_demo", new DoRequestLocal("do_item"), pc.connection));
		DbConnectionPool.setIdleConnection(pc);
		assertEquals("200", one("select value from s_para where type='seq_demo'"));

		// With its s_para row dropped by seed, id_order keys come out as 3 then 4, and the stored
		// curkey is 2 plus snInterval.
		assertEquals(3, SnServer.nextKey("id_order"));
		assertEquals(4, SnServer.nextKey("id_order"));
		assertEquals(String.valueOf(2 + SysPara.snInterval), one("select curkey from s_para where type='id_order'"));
		// With ifSnServer on, the auto marker on id_order takes the next key, 5; the finally block
		// switches it off again.
		SysPara.ifSnServer = true;
		try {
			DoRequestLocal req = new DoRequestLocal("do_order");
			req.setParameter("action", "Insert");
			req.setParameter("id_order", "_自动_");
			req.setParameter("customer", "sn");
			DoResponse resp = new DoResponse();
			new DoService().execute(req, resp);
			assertEquals("5", resp.getParameter("id_order_generated"));
			assertEquals("sn", one("select customer from t_do_order where id_order=5"));
		} finally {
			SysPara.ifSnServer = false;
		}

		// Starts a key server on a local port whose first keys are 1000 and 1001; snServer points
		// at it, and the finally block restores the local setting and stops it.
		SnStandIn standIn = SnStandIn.start("127.0.0.2", 0, 10, 1000);
		String local = SysPara.snServer;
		SysPara.snServer = "127.0.0.2:" + standIn.getPort();
		try {
			assertEquals(1000, SnServer.nextKey("remote_sn"));
			assertEquals(1001, SnServer.nextKey("remote_sn"));
		} finally {
			SysPara.snServer = local;
			standIn.stop();
		}
	}
}
