/*
 * Starts the server and checks the result of startup: SysPara holds the database type and the web
 * root path, a pooled connection reaches the qo database, and the root URL answers 200.
 */
package com.valbetro.qo;

import static org.junit.Assert.*;

import java.sql.ResultSet;

import org.junit.Test;

import com.valbetro.qo.util.DbConnectionPool;
import com.valbetro.qo.util.PooledConnection;
import com.valbetro.qo.util.SysPara;

/** The start: the listener loads app_config.xml into SysPara, and the pool reaches MariaDB. */
public class StartTest {

	@Test
	public void startLoadsSettingsAndConnects() throws Exception {
		QoServer.start();
		assertEquals("mysql", SysPara.dbType);
		// Backslashes are turned into slashes so the check also holds for Windows paths.
		assertTrue(SysPara.baseRealPath.replace('\\', '/').endsWith("WebRoot/"));
		PooledConnection pc = DbConnectionPool.getConnection("");
		ResultSet rs = pc.connection.createStatement().executeQuery("select database()");
		rs.next();
		assertEquals("qo", rs.getString(1));
		// Hands the connection back to the pool for the requests that follow.
		DbConnectionPool.setIdleConnection(pc);
		QoServer.Client browser = new QoServer.Client();
		browser.get("/");
		assertEquals(200, browser.status);
	}
}
