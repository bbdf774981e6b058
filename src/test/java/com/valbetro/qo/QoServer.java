/*
 * Runs the built web app in an embedded Jetty for the tests, and gives them helpers for reaching
 * it over HTTP and for querying its MySQL database directly. start() creates the server once on a
 * free local port; later calls return the same base URL. Client.send calls start() itself, so a
 * client works even before a test starts the server. The database helpers open a fresh connection
 * per call and close it in finally. A Client keeps the status, the Location header and the session
 * cookie of its last reply, so its successive requests share one session.
 */
package com.valbetro.qo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the real web app once per test JVM: embedded Jetty on the exploded WebRoot folder that
 * the build writes, context /qo. Also a plain HTTP client that keeps one session cookie.
 */
public class QoServer {
	/**
	 * Null until the first start(); the non-null value is what makes later calls return early.
	 */
	static Server server;
	/**
	 * Scheme, host, the port picked at start, and the /qo context.
	 */
	public static String base;

	/**
	 * synchronized so that parallel callers cannot build two servers.
	 */
	public static synchronized String start() throws Exception {
		if (server != null)
			return base;
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 lets the OS choose a free port, which is read back with getLocalPort after
		// start().
		connector.setPort(0);
		server.addConnector(connector);
		Configuration.ClassList classlist = Configuration.ClassList.setServerDefault(server);
		// Annotation scanning is placed before JettyWebXmlConfiguration so that annotated servlets
		// and listeners in the app are picked up.
		classlist.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration", AnnotationConfiguration.class.getName());
		WebAppContext webapp = new WebAppContext();
		webapp.setContextPath("/qo");
		// The qo.webroot system property overrides the default folder.
		webapp.setWar(System.getProperty("qo.webroot", "target/WebRoot"));
		// With parent loader priority, classes on the test classpath win over copies in the app,
		// so the tests and the app share statics such as the SysPara fields that QueryTest
		// changes.
		webapp.setParentLoaderPriority(true);
		// Only jars matching these names are scanned for container resources such as TLDs.
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$|.*/[^/]*taglibs[^/]*\\.jar$");
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/qo";
		return base;
	}

	/**
	 * A new connection on every call; each caller here closes it.
	 */
	public static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/qo?characterEncoding=utf-8", "qo", "qo");
	}

	/** Runs each statement (fixed SQL, no values). */
	public static void sql(String... statements) throws Exception {
		Connection c = db();
		try {
			for (int i = 0; i < statements.length; i++)
				c.createStatement().executeUpdate(statements[i]);
		} finally {
			c.close();
		}
	}

	/** Runs one statement; the values fill its ?s. */
	public static void update(String statement, Object... values) throws Exception {
		Connection c = db();
		try {
			prepare(c, statement, values).executeUpdate();
		} finally {
			c.close();
		}
	}

	/** The first column of the first row, or null; the values fill the ?s. */
	public static String one(String select, Object... values) throws Exception {
		Connection c = db();
		try {
			java.sql.ResultSet rs = prepare(c, select, values).executeQuery();
			// getString returns even counts as text, so callers compare count(*) with "1" or "0".
			return rs.next() ? rs.getString(1) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * JDBC parameters are 1-based, hence i + 1.
	 */
	static PreparedStatement prepare(Connection c, String statement, Object[] values) throws Exception {
		PreparedStatement ps = c.prepareStatement(statement);
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		return ps;
	}

	/** A browser: keeps the session cookie between its requests. */
	public static class Client {
		/**
		 * Holds only the name=value part of a JSESSIONID Set-Cookie, without its attributes.
		 */
		public String cookie;
		public int status;
		public String location;

		public String get(String path) throws Exception {
			return send(path, null);
		}

		/** POST of form fields given as name, value, name, value ... */
		public String post(String path, String... nv) throws Exception {
			// Each pair is URL-encoded as UTF-8 and joined with &; an unpaired trailing name is
			// dropped.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i + 1 < nv.length; i += 2) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(nv[i], "UTF-8")).append('=').append(URLEncoder.encode(nv[i + 1], "UTF-8"));
			}
			// Even with no pairs the body is a non-null empty array, so the request is still a
			// POST.
			return send(path, sb.toString().getBytes("UTF-8"));
		}

		public String send(String path, byte[] body) throws Exception {
			return send(path, body, "application/x-www-form-urlencoded");
		}

		public String send(String path, byte[] body, String contentType) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL(start() + path).openConnection();
			// Redirects are not followed, so tests can see a 3xx status and its Location.
			c.setInstanceFollowRedirects(false);
			if (cookie != null)
				c.setRequestProperty("Cookie", cookie);
			// A null body means a GET.
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestMethod("POST");
				c.setRequestProperty("Content-Type", contentType);
				OutputStream out = c.getOutputStream();
				out.write(body);
				out.close();
			}
			status = c.getResponseCode();
			location = c.getHeaderField("Location");
			String sc = c.getHeaderField("Set-Cookie");
			// Only a session cookie replaces the stored one; other cookies are ignored.
			if (sc != null && sc.startsWith("JSESSIONID"))
				cookie = sc.substring(0, sc.indexOf(';') > 0 ? sc.indexOf(';') : sc.length());
			// For 4xx/5xx the body comes from the error stream, since getInputStream throws then;
			// the stream may be null.
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			if (in != null) {
				byte[] b = new byte[8192];
				int n;
				while ((n = in.read(b)) > 0)
					bo.write(b, 0, n);
				in.close();
			}
			// Every body is decoded as UTF-8 whatever its charset, including binary replies such
			// as the PNG charts.
			return new String(bo.toByteArray(), "UTF-8");
		}
	}
}
