package com.valbetro.snserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the serial-number server, another program that is not part of this project:
 * SnServer's remote path (ifSnServer on, snServer not local) posts vo_id=getNewSN&type=<type>
 * to it through MyHttpPost. It answers from its own counter per type, as XML rows that
 * MyHttpPost parses: <root><result><row><ser_no>N</ser_no><snInterval>I</snInterval></row></result></root>;
 * each answer hands out a block of I numbers starting at N.
 * Run: java com.valbetro.snserver.SnStandIn <host> <port> [interval] [first]
 */
public class SnStandIn implements HttpHandler {
	HashMap next = new HashMap();
	int interval;
	long first;
	HttpServer server;

	public static SnStandIn start(String host, int port, int interval, long first) throws Exception {
		SnStandIn s = new SnStandIn();
		s.interval = interval;
		s.first = first;
		s.server = HttpServer.create(new InetSocketAddress(host, port), 0);
		s.server.createContext("/", s);
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange ex) {
		try {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) > 0)
				bo.write(b, 0, n);
			HashMap form = new HashMap();
			String[] pairs = new String(bo.toByteArray(), "ISO-8859-1").split("&");
			for (int i = 0; i < pairs.length; i++) {
				int eq = pairs[i].indexOf('=');
				if (eq > 0)
					form.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
			}
			String type = (String) form.get("type");
			if (!"getNewSN".equals(form.get("vo_id")) || type == null) {
				ex.sendResponseHeaders(400, -1);
				return;
			}
			long sn;
			synchronized (this) {
				Long v = (Long) next.get(type);
				sn = v == null ? first : v.longValue();
				next.put(type, new Long(sn + interval));
			}
			byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><result><row><ser_no>" + sn
					+ "</ser_no><snInterval>" + interval + "</snInterval></row></result></root>").getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			ex.sendResponseHeaders(200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			try { ex.sendResponseHeaders(500, -1); } catch (Exception e2) { }
		} finally {
			ex.close();
		}
	}

	public static void main(String[] args) throws Exception {
		SnStandIn s = start(args[0], Integer.parseInt(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 10,
				args.length > 3 ? Long.parseLong(args[3]) : 1000);
		System.out.println("SN stand-in on " + args[0] + ":" + s.getPort());
	}
}
