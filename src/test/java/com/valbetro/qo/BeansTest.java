/*
 * Starts the shared test server and checks the helpers that pages call, end to end. These cover
 * phone masking on writes, mobile and IP location lookups, and the dimension, label, message and
 * id beans rendered by a generated JSP. They also cover the transaction, key, password, data-bean,
 * template, split, formula, port and monitor helpers. setUp empties the phone and mobile tables
 * once for the class, so each test uses its own b_phone ids and reads rows back through one and
 * sql. Tests that change static SysPara and CPhone fields restore them in finally blocks, because
 * the server and later tests share those statics.
 */
package com.valbetro.qo;

import static com.valbetro.qo.QoServer.one;
import static com.valbetro.qo.QoServer.sql;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.AppPara;
import com.valbetro.qo.util.FormulaEvaluator;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.CPhone;
import com.valbetro.qo.web.DCW;
import com.valbetro.qo.web.DataBean;
import com.valbetro.qo.web.DoAutoValueW;
import com.valbetro.qo.web.Mobile;
import com.valbetro.qo.web.MonCtrl;
import com.valbetro.qo.web.QoUtil;
import com.valbetro.qo.web.Template;

/** The beans pages and the other parts call: CPhone, Mobile, DimBean/MBean/MsgBean/ErrBean/IdBean, DCW and helpers. */
public class BeansTest {

	/**
	 * Runs once for the class, so the tests share b_phone and keep to distinct ids: 1 to 3, 4 to
	 * 6, 900 and 901.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		QoServer.start();
		// Clears rows left by earlier runs and resets codes, id_location and PostCode, so
		// mobileLocations sees only what updateDB and updateDB_v2 write.
		sql("delete from b_phone", "delete from m6", "delete from m7",
				"update mobile set codes='1', id_location=null", "update mobile_v2 set PostCode=null");
	}


	/** A write through /qo/doAck (DoServiceExec masks cust_phone, app_config.xml cphoneEqualsStr), shown by the ack page. */
	static String write(int id, String phone) throws Exception {
		// Posts the form as name/value pairs; the ack page must report cnt=1 before the stored
		// phone is read back.
		String page = new QoServer.Client().post("/doAck", "do_id", "do_bphone", "action", "Insert", "id_bphone", String.valueOf(id), "cust_phone", phone);
		assertTrue(page, page.contains("cnt=1"));
		return one("select cust_phone from b_phone where id_bphone=?", id);
	}

	// job 1: the start ran CPhone.init (ifCPhone on); writes store the masked form, toPhone restores it
	@Test
	public void cphoneMasksPhonesOnWrites() throws Exception {
		// Adding 10000000 to the remainder gives an eight-digit tail, so p is an 11-digit number
		// starting with 139; a remainder of 5 gives 13910000005.
		String p = "139" + (10000000 + System.nanoTime() % 89999999); // new to the cphone table
		String v = write(1, p);
		// The stored form keeps 139, a star, four digits, another star, then the last four digits
		// of p (from index 7 on).
		assertTrue(v, v.matches("139\\*\\d{4}\\*" + p.substring(7)));
		assertEquals(p, CPhone.toPhone(v));
		assertEquals("call " + p + " now", CPhone.toPhoneLine2("call " + v + " now"));
		// toCPhoneLine gives the masked form followed by ';' for this single phone.
		assertEquals(v + ";", CPhone.toCPhoneLine(p));
		try {
			SysPara.cphoneMode = CPhone.cphoneMode = 3; // the start gives both the same mode
			String e = CPhone.toCPhone3Crypt(p);
			// The mode-3 encrypted form of this 11-digit phone is 37 characters long.
			assertEquals(e, 37, e.length());
			assertEquals(p, write(2, e)); // mode 3: the write stores what toPhone gives
			assertEquals(p, CPhone.toPhone(e));
			assertEquals("139****" + p.substring(7), CPhone.toCPhone3Disp(p));
			SysPara.cphoneMode = CPhone.cphoneMode = 2;
			String id = write(3, p);
			assertTrue(id, id.startsWith("***"));
			// The mode-2 write adds two cphone rows, one for p and one for p with a leading 0, and
			// both resolve back.
			assertEquals("2", one("select count(*) from cphone where phone in (?,?)", p, "0" + p));
			assertEquals(p, CPhone.toPhone(id));
			assertEquals(id, CPhone.getPhone11ForCPhone("0" + p));
		} finally {
			// Puts both statics back to mode 1 even when an assertion fails, so later tests see
			// the masking they expect.
			SysPara.cphoneMode = CPhone.cphoneMode = 1;
		}
	}

	// what is left alone: names not selected, short or non-digit numbers, exit parameter, unknown ids
	@Test
	public void cphoneLeavesOthersAlone() throws Exception {
		// A non-numeric value and a six-digit number are stored unchanged.
		assertEquals("n/a", write(4, "n/a"));
		assertEquals("123456", write(5, "123456"));
		// Uses DoService directly so the _igore_cphone_ flag can be set; with it the 11-digit
		// phone is stored unmasked.
		DoRequestLocal r = new DoRequestLocal("do_bphone");
		r.setParameter("action", "Insert");
		r.setParameter("id_bphone", "6");
		r.setParameter("cust_phone", "13912345678");
		r.setParameter("_igore_cphone_", "true");
		new DoService().execute(r, new DoResponse());
		assertEquals("13912345678", one("select cust_phone from b_phone where id_bphone=6"));
		// An unknown masked id comes back as given, and a number with a dash is not taken as a
		// phone.
		assertEquals("***99999", CPhone.toPhone("***99999"));
		assertFalse(CPhone.isCPhone("139-1234"));
		assertEquals("100100", Mobile.getLocation("", "1391234"));
	}

	// job 2: the table jobs fill mobile/m6/m7/mobile_v2, the loaders feed the lookups
	@Test
	public void mobileLocations() throws Exception {
		// updateDB fills id_location in mobile from the code prefixes; setUp had set it to null.
		Mobile.updateDB();
		assertEquals("320100", one("select id_location from mobile where code='1391234'"));
		assertEquals("420100", one("select id_location from mobile where code='1380002'"));
		// m6 and m7 are derived from mobile: one m6 row and three m7 rows with this data.
		Mobile.mobileToM6M7();
		assertEquals("1", one("select count(*) from m6"));
		assertEquals("3", one("select count(*) from m7"));
		sql("delete from m6"); // m7 is cleared and written once even when m6 is empty
		Mobile.mobileToM6M7();
		assertEquals("3", one("select count(*) from m7"));
		// init loads the lookup from the updated table; an 11-digit mobile, a 12-digit one with a
		// leading 0, and an area code with a landline all resolve.
		Mobile.init();
		assertEquals("320100", Mobile.getLocation("", "13912345678"));
		assertEquals("320500", Mobile.getLocation("", "013800012345"));
		assertEquals("320500", Mobile.getLocation("0512", "88886666"));
		assertEquals("江苏 南京", Mobile.getProvinceCity("", "13912345678"));
		assertEquals("湖北 武汉", Mobile.getProvinceCityByLoc("420100"));
		assertEquals("0512", Mobile.getAreaCode("051288886666"));
		// The v2 table works the same way: ID 1 gets a PostCode, ID 3 stays null, and init_v2
		// makes a 150 number resolve.
		Mobile.updateDB_v2();
		assertEquals("110000", one("select PostCode from mobile_v2 where ID=1"));
		assertNull(one("select PostCode from mobile_v2 where ID=3"));
		Mobile.init_v2();
		assertEquals("110000", Mobile.getLocation("", "15012345678"));
		// initIP loads the address ranges; the CN check accepts the first address and rejects the
		// second, and getcode maps a country name to its code.
		Mobile.initIP();
		assertEquals("中国江苏南京", Mobile.getLocationByIp("192.168.1.10"));
		assertTrue(Mobile.isLegalIP("CN", "192.168.1.10"));
		assertFalse(Mobile.isLegalIP("CN", "10.0.0.5"));
		assertEquals("US", Mobile.getcode("美国"));
	}

	// job 3: a page using the beans as the app's pages do (application scope, the request passed in)
	@Test
	public void dimensionsLabelsMessagesIds() throws Exception {
		// Writes a JSP under the web root and fetches it through the server, so the beans run in
		// application scope with a real request.
		File dir = new File(SysPara.baseRealPath, "beanstest");
		dir.mkdirs();
		// The page prints each value after a key and '|'; the status list is written as code, name
		// and ',' for each entry.
		Files.write(new File(dir, "dim.jsp").toPath(), ("<%@ page contentType=\"text/plain; charset=UTF-8\" import=\"com.valbetro.qo.web.*,java.util.*\" %>"
				+ "<jsp:useBean id=\"ad\" class=\"com.valbetro.qo.web.DimBean\" scope=\"application\"/>"
				+ "<jsp:useBean id=\"m\" class=\"com.valbetro.qo.web.MBean\" scope=\"application\"/>"
				+ "<jsp:useBean id=\"msg\" class=\"com.valbetro.qo.web.MsgBean\" scope=\"application\"/>"
				+ "<jsp:useBean id=\"err\" class=\"com.valbetro.qo.web.ErrBean\" scope=\"application\"/>"
				+ "<% ArrayList st = ad.getXmlDim(\"status\", request); StringBuffer sb = new StringBuffer();"
				+ " for (int i = 0; i < st.size(); i++) sb.append(((DimCodeName) st.get(i)).getCode()).append(((DimCodeName) st.get(i)).getName()).append(','); %>"
				+ "sex=<%=ad.getDimName(\"sex\", \"2\", request)%>|status=<%=sb%>|city=<%=ad.getDimName(\"dim_city\", \"320100\", request)%>"
				+ "|code=<%=ad.getDimCode(\"dim_city\", \"苏州\", request)%>|down=<%=ad.getDrillDownDim(\"year\", request)%>"
				+ "|up=<%=ad.getDrillUpDim(\"day\", request)%>|m=<%=m.n(\"b_phone\", \"cust_phone\")%>,<%=m.n(\"b_phone\", \"m\", \"cust_phone\")%>"
				+ "|msg=<%=msg.lookupName(\"b_phone\", \"cust_phone\")%>|err=<%=err.n(\"E01\")%>|id=<%=new IdBean().getName(\"tableid\", \"id_bphone\")%>"
				+ "|fresh=<%=ad.getDimFresh(\"dim_city\", request).size()%>|tree=<%=ad.getDimJson(\"dim_area_tree\", request)%>"
				+ "|json=<%=ad.getLocJson(\"dim_loc_tree\", request)%>").getBytes("UTF-8"));
		QoServer.Client c = new QoServer.Client();
		String out = c.get("/beanstest/dim.jsp");
		assertEquals(out, 200, c.status);
		assertTrue(out, out.startsWith("sex=女|status=1a启用,0b停用,2c注销,|city=南京|code=320500|down=id_mth|up=id_mth"
				+ "|m=客户电话,手机|msg=客户电话|err=记录已存在|id=b_phone|"));
		// The part after the fixed prefix is checked by substrings: three fresh entries, and JSON
		// nodes carrying id, pId and name keys.
		assertTrue(out, out.indexOf("|fresh=3|tree=") != -1 && out.indexOf("\"pId\":\"10000000\"") != -1);
		assertTrue(out, out.indexOf("\"id\":\"320101\"") != -1 && out.indexOf("\"pId\":\"320100\"") != -1 && out.indexOf("\"name\":\"玄武区\"") != -1);
	}

	// job 4: page transaction, auto key, password rule, data bean, template, monitor
	@Test
	public void transactionsAndHelpers() throws Exception {
		// mct opens a page transaction on the pool named by the empty string; rt rolls back row
		// 900 and ct commits row 901.
		DCW d = new BeanManager().getDCW();
		d.mct("", true);
		d.gc().createStatement().executeUpdate("insert into b_phone values (900,'x')");
		d.rt();
		d.gc().createStatement().executeUpdate("insert into b_phone values (901,'y')");
		d.ct();
		// The connection is kept before remct so the test can check it went back to the pool with
		// auto-commit on.
		java.sql.Connection k = d.gc();
		d.remct();
		assertTrue(k.getAutoCommit()); // back in the pool without a snapshot that hides later rows
		assertNull(one("select id_bphone from b_phone where id_bphone=900"));
		// Row 901 is now the table maximum, so the next key is 902.
		assertEquals("902", new DoAutoValueW().getNewValue("id_bphone", ""));

		// Only the first of these passwords meets the rule.
		assertTrue(QoUtil.validPwd("qo2Pass"));
		assertFalse(QoUtil.validPwd("x123456y"));
		assertFalse(QoUtil.validPwd("a1a2a3a4a5a6"));

		// A DataBean built with true keeps the first value for fetchData, while getData returns
		// the last value set.
		DataBean db = new DataBean(true);
		db.setData("k", "1");
		db.setData("k", "2");
		assertEquals("1", db.fetchData("k"));
		assertEquals("2", db.getData("k"));

		// setTemplFile falls back to beans.tpl when missing.tpl is not found in runenv/template.
		File tdir = new File(SysPara.baseRealParentPath, "runenv/template");
		tdir.mkdirs();
		// The ';' line does not reach the output, nor do the line breaks or the space after
		// %title%. The braces repeat once per a/b pair, so (1,2) and (3,4) give two rows.
		Files.write(new File(tdir, "beans.tpl").toPath(), "; rows\n%title% \n{<tr>%a%%b%</tr>}\n".getBytes("UTF-8"));
		Template t = new Template();
		t.setTemplFile("missing.tpl", "beans.tpl");
		t.setKeyValue("title", "T");
		t.setLoopKeyValue("a", "1");
		t.setLoopKeyValue("b", "2");
		t.setLoopKeyValue("a", "3");
		t.setLoopKeyValue("b", "4");
		assertEquals("T<tr>12</tr><tr>34</tr>", t.getText());
		t = new Template(); // a value with '$' goes in as it is
		t.setTemplFile("missing.tpl", "beans.tpl");
		t.setKeyValue("title", "$5");
		t.setLoopKeyValue("a", "1");
		t.setLoopKeyValue("b", "2");
		assertEquals("$5<tr>12</tr>", t.getText());
		assertArrayEquals(new String[] { "a,b", "c" }, MySplit.splitComma("a\\,b,c")); // an escaped comma stays in its field
		// calculateParens returns its result as a string; (1+2)*3 gives 9.
		assertEquals(9.0, Double.parseDouble(new FormulaEvaluator().calculateParens("(1+2)*3")), 0);
		// parsePort takes the port that follows the host in the URL.
		assertEquals(7625, AppPara.parsePort("http://localhost:7625"));

		// A fixed clock value is passed in, so the expiry windows are checked without waiting.
		long now = 1000000L;
		MonCtrl.setMonData(now, "beans_k", "v");
		// The value is still there 100 after it was set and gone 5000 after.
		assertEquals("v", MonCtrl.getMonData(now + 100, "beans_k"));
		assertNull(MonCtrl.getMonData(now + 5000, "beans_k"));
		// checkOften is saved and turned on for the frequency checks, then restored in the finally
		// block.
		boolean often = SysPara.checkOften;
		try {
			SysPara.checkOften = true;
			// Two hits from one address 10 apart make it an often-querying address at now+20. One
			// queryInterval (scaled by 1000) past the last hit, it no longer counts. The do
			// counter is separate and stays false.
			MonCtrl.setMonStat(now, "10.9.9.9", "beans_q", null, null, null);
			MonCtrl.setMonStat(now + 10, "10.9.9.9", "beans_q", null, null, null);
			assertTrue(MonCtrl.isOftenQueryIP("beans_q", now + 20, "10.9.9.9"));
			assertFalse(MonCtrl.isOftenQueryIP("beans_q", now + 10 + (long) (SysPara.queryInterval * 1000) + 1, "10.9.9.9"));
			assertFalse(MonCtrl.isOftenDoIP("beans_q", now + 20, "10.9.9.9"));
			// debugMonStat must run with null arguments without throwing.
			MonCtrl.debugMonStat(now + 30, "10.9.9.9", null, null, null, null);
		} finally {
			SysPara.checkOften = often;
		}
	}
}
