/*
 * Drives the running QoServer web app over HTTP the way a browser would, checking logon against
 * the operator rows, the sign-on page served for protected pages, action authorization, sign-out,
 * the operation log, the per-IP JSP rate limit, password changes, and the filters and session
 * listener. Before each test, seed starts the server, resets the admin and op2 passwords and
 * empties oper_log. Within a test, the shared Client carries the session from logon to the pages
 * opened after it, and each new Client is a visitor without a session. SysPara settings are
 * static, so tests that change them restore them in finally blocks.
 */
package com.valbetro.qo;

import static com.valbetro.qo.QoServer.one;
import static com.valbetro.qo.QoServer.sql;
import static com.valbetro.qo.QoServer.update;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EventListener;

import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Before;
import org.junit.Test;

import com.valbetro.util.Crypt;
import com.valbetro.qo.sec.ejb.SignOnController;
import com.valbetro.qo.sec.ejb.SignOnControllerBean;
import com.valbetro.qo.util.SysPara;

/** Sign-on: SignOnFilter (logon, protected pages, authorization, sign-out, operation log, JSP rate limit), filters, listener. */
public class SignOnTest {

	/**
	 * JUnit creates a new test instance for each test method, so every test begins with a browser
	 * that has no session.
	 */
	QoServer.Client browser = new QoServer.Client();

	@Before
	public void seed() throws Exception {
		QoServer.start();
		// Passwords are stored with the UNENCRYPT prefix so logon can compare plain text. op2's
		// row is reset in full because passwordChange and passwordReset rewrite it. oper_log is
		// emptied so operationLog's count includes only its own rows.
		sql("update dm_oper set passwd='UNENCRYPTqo2026' where id_oper='admin'",
				"update dm_oper set passwd='UNENCRYPTop2pass', dt_lastpwd=null, tm_lastpwd=null, tm_exprpwd=null where id_oper='op2'",
				"delete from oper_log");
	}


	/**
	 * Posts the fixed sysId 8888, which is the value most tests use.
	 */
	String logon(String user, String pwd) throws Exception {
		return browser.post("/logon", "j_username", user, "j_password", pwd, "sysId", "8888");
	}

	/** Job 1: logon checks dm_oper/dm_role, sets LOGININFO and shows the start page; wrong password -> error page. */
	@Test
	public void logonShowsStartPageAndWrongPasswordTheErrorPage() throws Exception {
		String page = browser.post("/logon", "j_username", "admin", "j_password", "qo2026", "sysId", String.valueOf(SysPara.getId()));
		assertEquals(200, browser.status);
		assertTrue(page, page.contains("<p id=\"oper\">admin</p>") && page.contains("<p id=\"area\">10010101</p>"));
		assertTrue(page, page.contains("<li class=\"menu\">53</li>"));
		// Uses a raw connection so the Set-Cookie header can be read: a GET with
		// j_remember_username=1 must return the bp_signon cookie holding the name.
		HttpURLConnection c = (HttpURLConnection) new URL(QoServer.base + "/logon?sysId=8888&j_username=admin&j_password=qo2026&j_remember_username=1").openConnection();
		assertEquals(200, c.getResponseCode());
		assertTrue(String.valueOf(c.getHeaderFields().get("Set-Cookie")).contains("bp_signon=admin"));
		QoServer.Client other = new QoServer.Client();
		other.post("/logon", "j_username", "admin", "j_password", "bad", "sysId", "8888");
		// A failed logon redirects rather than rendering the error page. The error details are
		// then read with the same client, so they reach signon_error.jsp through its session.
		assertEquals(302, other.status);
		assertTrue(other.location, other.location.endsWith("/qo/signon_error.jsp"));
		page = other.get("/signon_error.jsp");
		assertTrue(page, page.contains("<p id=\"FAILED_OPER\">admin</p>") && page.contains("密码错误"));
		// A missing j_password must still end on the error page rather than failing inside the
		// filter.
		other.post("/logon", "j_username", "admin", "sysId", "8888"); // no password at all
		assertEquals(302, other.status);
		assertTrue(other.location, other.location.endsWith("/qo/signon_error.jsp"));
		other.post("/logon", "j_username", "管理", "j_password", "x", "sysId", "8888", "j_remember_username", "1"); // a name kept in the cookie
		assertEquals(302, other.status);
	}

	/** Job 1: a Crypt-encrypted password, an invalid operator and an expired password (id_sectype 2). */
	@Test
	public void logonRules() throws Exception {
		// Stores the password as Crypt output without the prefix, so logon must also accept
		// encrypted values.
		update("update dm_oper set passwd=? where id_oper='op2'", Crypt.encrypt(Crypt.getKey(), "op2pass"));
		String page = logon("op2", "op2pass");
		assertTrue(page, page.contains("<p id=\"oper\">op2</p>") && page.contains("<p id=\"auth53\">false</p>"));
		assertTrue(page, page.contains("<li class=\"menu\">10</li>") && !page.contains("<li class=\"menu\">31</li>")); // checkMenu: class 1 of action 11
		QoServer.Client other = new QoServer.Client();
		other.post("/logon", "j_username", "op9", "j_password", "op9pass", "sysId", "8888");
		// op9 is refused with the error page's message for an invalidated operator.
		assertTrue(other.get("/signon_error.jsp").contains("工号已经注销"));
		other.post("/logon", "j_username", "op3", "j_password", "op3pass77", "sysId", "8888");
		assertTrue(other.get("/signon_error.jsp").contains("密码过期"));
	}

	/** Job 2: protected page without logon -> sign-on page; after logon the page opens; unprotected pass. */
	@Test
	public void protectedPagesNeedALogon() throws Exception {
		String page = browser.get("/main.jsp");
		// Without a session, the protected page is answered with the sign-on form itself rather
		// than a redirect, and the form carries SysPara's system id.
		assertTrue(page, page.contains("action=\"/qo/logon\"") && page.contains("name=\"sysId\" value=\"" + SysPara.getId() + "\""));
		// With query_id, the page renders with an empty operator, so such requests get through
		// without a logon.
		assertTrue(browser.get("/main.jsp?query_id=code_action").contains("<p id=\"oper\"></p>"));
		assertTrue(browser.get("/jsp/x_oper.jsp").contains("<form id=\"signon\""));
		assertTrue(browser.get("/todo/x_oper.jsp").contains("<form id=\"signon\"")); // "do/" unprotects only paths starting with it
		browser.get("/jsp/justCloseWindow.jsp");
		assertEquals(200, browser.status);
		logon("admin", "qo2026");
		assertTrue(browser.get("/main.jsp").contains("<p id=\"oper\">admin</p>"));
		QoServer.Client anon = new QoServer.Client();
		// A new client shows that error.jsp opens without any session.
		anon.get("/error.jsp");
		assertEquals(200, anon.status);
	}

	/** Job 3: _idaction_ is checked against the role's actions; denied -> error page, or the XML answer with ifAjax. */
	@Test
	public void authorizationOfActions() throws Exception {
		logon("op2", "op2pass");
		browser.get("/main.jsp?_idaction_=11");
		assertEquals(200, browser.status);
		// op2's role holds action 11 but not action 31, so this request is redirected to the error
		// page.
		browser.get("/main.jsp?_idaction_=31");
		assertEquals(302, browser.status);
		assertTrue(browser.get("/signon_error.jsp").contains("修改资料"));
		sql("update code_action set name='edit data' where code_action='31'");
		String xml = browser.get("/main.jsp?_idaction_=31&ifAjax=true&query_id=q1");
		sql("update code_action set name='修改资料' where code_action='31'");
		// With ifAjax, the denial comes back as XML with rcode -1 and the request's query_id
		// echoed.
		assertTrue(xml, xml.startsWith("<?xml") && xml.contains("rcode=\"-1\"") && xml.contains("query_id=\"q1\""));
		assertTrue(browser.get("/signon_error.jsp").contains("edit data"));
	}

	/** Job 4: sign-out clears the session; closeWindow=true -> justCloseWindow.jsp. */
	@Test
	public void signOut() throws Exception {
		logon("admin", "qo2026");
		browser.get("/j_signout");
		assertEquals(302, browser.status);
		assertTrue(browser.location, browser.location.endsWith("/qo/signon.jsp"));
		assertTrue(browser.get("/main.jsp").contains("<form id=\"signon\""));
		logon("admin", "qo2026");
		// With closeWindow, the answer is a page that closes the window instead of a redirect to
		// the sign-on page.
		assertTrue(browser.get("/j_signout?closeWindow=true").contains("window.close()"));
		logon("admin", "qo2026"); // signed on, but LOGININFO gone: the "already signed out" branch
		// Writes a JSP into the web root that removes LOGININFO but keeps the session. Signing out
		// after opening it takes the branch where the logon data is already gone.
		java.io.File jsp = new java.io.File(SysPara.baseRealPath, "signontest/drop.jsp");
		jsp.getParentFile().mkdirs();
		java.nio.file.Files.write(jsp.toPath(), "<% session.removeAttribute(\"LOGININFO\"); %>".getBytes());
		browser.get("/signontest/drop.jsp");
		browser.get("/j_signout");
		assertEquals(302, browser.status);
		assertTrue(browser.location, browser.location.endsWith("/qo/signon.jsp"));
	}

	/** Job 5: with operLog 1 writes are logged through do_oper_log (memo in 250-character pieces), queries not. */
	@Test
	public void operationLog() throws Exception {
		// operLog is static; the old value is kept so the finally block can restore it for later
		// tests.
		short old = SysPara.operLog;
		SysPara.operLog = 1;
		try {
			logon("admin", "qo2026");
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < 60; i++)
				sb.append("0123456789");
			// A query_id request must not be logged.
			browser.get("/error.jsp?query_id=qo_x&a=1");
			browser.get("/error.jsp?do_id=do_x&_idaction_=11&memo=" + sb);
			// After the switch to 3, do_y leaves no row but vo_id=login does, which gives the
			// total of two rows checked below.
			SysPara.operLog = 3;
			browser.get("/error.jsp?do_id=do_y&a=1");
			browser.get("/error.jsp?vo_id=login&a=1");
		} finally {
			SysPara.operLog = old;
		}
		assertEquals("2", one("select count(*) from oper_log"));
		assertEquals("do_id|do_x|admin|11|250|250|", one("select concat_ws('|',request_type,request_id,id_oper,id_action,length(memo),length(memo2),memo4) from oper_log where request_type='do_id'"));
		// The logged memo holds the request parameters in name:value; form, as the vo_id:login;
		// match shows.
		assertEquals("login|c8|1", one("select concat_ws('|',request_id,id_action,memo like '%vo_id:login;%') from oper_log where request_type='vo_id'"));
	}

	/** Job 6: the same JSP again from one IP within queryInterval -> /error.jsp. */
	@Test
	public void jspRateLimit() throws Exception {
		logon("admin", "qo2026");
		boolean old = SysPara.checkOften;
		// The two requests below follow each other at once, so the second falls within
		// queryInterval from the same IP.
		SysPara.checkOften = true;
		try {
			browser.get("/jsp/justCloseWindow.jsp");
			String page = browser.get("/jsp/justCloseWindow.jsp");
			assertTrue(page, page.contains("too frequent"));
		} finally {
			SysPara.checkOften = old;
		}
	}

	/** Job 7: password change through SignOnController.modifyPWD (do_5008); the new password logs on. */
	@Test
	public void passwordChange() throws Exception {
		logon("op2", "op2pass");
		// A wrong old password is refused with a message on the page, and the password stays
		// unchanged.
		assertTrue(browser.post("/jsp/pwd.jsp", "old_password", "wrong", "new_password", "op2new77").contains("旧密码无效"));
		assertTrue(browser.post("/jsp/pwd.jsp", "old_password", "op2pass", "new_password", "op2new77").contains("<p id=\"msg\">ok</p>"));
		// The new password is stored as Crypt output with the fixed key, not with the UNENCRYPT
		// prefix.
		assertEquals(Crypt.encrypt(Crypt.getKey(), "op2new77"), one("select passwd from dm_oper where id_oper='op2'"));
		QoServer.Client other = new QoServer.Client();
		assertTrue(other.post("/logon", "j_username", "op2", "j_password", "op2new77", "sysId", "8888").contains("<p id=\"oper\">op2</p>"));
	}

	/** Job 7: password reset (do_5008); the new password logs on, the old one not. resetPWD's answers can't be checked: it resets nothing. */
	@Test
	public void passwordReset() throws Exception {
		// resetPWD answers -1, and the following logon shows that op2's password is unchanged.
		assertEquals(-1, new SignOnController().resetPWD("a", "b", "c", "op2", "op2reset9"));
		assertFalse(logon("op2", "op2reset9").contains("<p id=\"oper\">op2</p>"));
		// The bean's resetPassword answers 0, and the new password then logs on while the old one
		// goes to the error page.
		assertEquals(0, new SignOnControllerBean().resetPassword("op2", "op2reset9"));
		assertTrue(logon("op2", "op2reset9").contains("<p id=\"oper\">op2</p>"));
		QoServer.Client other = new QoServer.Client();
		other.post("/logon", "j_username", "op2", "j_password", "op2pass", "sysId", "8888");
		assertTrue(other.location, other.location.endsWith("/qo/signon_error.jsp"));
	}

	/** Job 8: CharacterEncodingFilter (encoding, ada/m, current_date), MediaRequestFilter, SessionScanner's count. */
	@Test
	public void filtersAndListener() throws Exception {
		// A non-ASCII name must come back intact on the error page, which depends on
		// CharacterEncodingFilter decoding the post.
		browser.post("/logon", "j_username", "管理", "j_password", "x", "sysId", "8888");
		assertTrue(browser.get("/signon_error.jsp").contains("<p id=\"FAILED_OPER\">管理</p>"));
		WebAppContext ctx = (WebAppContext) QoServer.server.getHandler();
		assertNotNull(ctx.getServletContext().getAttribute("ada"));
		assertNotNull(ctx.getServletContext().getAttribute("m"));
		browser.post("/logon", "j_username", "admin", "j_password", "qo2026", "sysId", "8888");
		assertTrue(browser.get("/main.jsp").contains("<p id=\"date\">" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + "</p>"));
		// A file written under audio must be served back byte for byte.
		java.nio.file.Files.write(new java.io.File(SysPara.baseRealPath, "audio/t.wav").toPath(), "RIFF".getBytes());
		assertEquals("RIFF", browser.get("/audio/t.wav"));
		// The SessionScanner listener is found by its class-name suffix among the context's
		// listeners, and its private sessionCount is read by reflection.
		Object scanner = null;
		EventListener[] ls = ctx.getEventListeners();
		for (int i = 0; i < ls.length; i++)
			if (ls[i].getClass().getName().endsWith("SessionScanner"))
				scanner = ls[i];
		Field f = scanner.getClass().getDeclaredField("sessionCount");
		f.setAccessible(true);
		int before = f.getInt(scanner);
		// A new client opening a JSP creates one session, so the count rises by exactly one.
		new QoServer.Client().get("/error.jsp");
		assertEquals(before + 1, f.getInt(scanner));
	}
}
