package com.valbetro.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.valbetro.qo.util.MyHashMap;

/**
 * Stand-in for the maker's utility library class com.valbetro.util.MyHttpPost (not on any
 * registry): posts the values of a CRequest as an HTML form to a server ("host:port" or a URL)
 * and parses the XML answer: every <row> element becomes a MyHashMap of its child elements; the
 * rows of each <result> (or of the whole answer) form one list, and the list of these lists is
 * the answer's parameter "ArrayList".
 */
public class MyHttpPost {
	String charset;
	int timeout = 30;

	public MyHttpPost(String charset) {
		this.charset = charset;
	}

	/** Timeout in seconds. */
	public void setTimeout(int seconds) {
		timeout = seconds;
	}

	public CRequest sendRequest(CRequest req, String address) throws Exception {
		String url = address.startsWith("http://") || address.startsWith("https://") ? address : "http://" + address + "/";
		StringBuffer body = new StringBuffer();
		for (Iterator it = req.getNames(); it.hasNext();) {
			String name = (String) it.next();
			Object v = req.getParameter(name);
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(name, charset)).append('=').append(URLEncoder.encode(v == null ? "" : v.toString(), charset));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(timeout * 1000);
		c.setReadTimeout(timeout * 1000);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes(charset));
		out.close();
		if (c.getResponseCode() != 200)
			throw new Exception("MyHttpPost " + url + " answered " + c.getResponseCode());
		InputStream in = c.getInputStream();
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			doc = dbf.newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
		ArrayList all = new ArrayList();
		NodeList results = doc.getDocumentElement().getElementsByTagName("result");
		if (results.getLength() == 0)
			all.add(rows(doc.getDocumentElement()));
		for (int i = 0; i < results.getLength(); i++)
			all.add(rows((Element) results.item(i)));
		CRequest answer = new CRequest();
		answer.setParameter("ArrayList", all);
		return answer;
	}

	static ArrayList rows(Element parent) {
		ArrayList list = new ArrayList();
		NodeList rows = parent.getElementsByTagName("row");
		for (int i = 0; i < rows.getLength(); i++) {
			MyHashMap hp = new MyHashMap();
			NodeList cols = rows.item(i).getChildNodes();
			for (int j = 0; j < cols.getLength(); j++) {
				Node col = cols.item(j);
				if (col.getNodeType() == Node.ELEMENT_NODE)
					hp.put(col.getNodeName(), col.getTextContent());
			}
			list.add(hp);
		}
		return list;
	}
}
