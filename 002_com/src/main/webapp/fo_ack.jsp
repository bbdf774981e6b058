<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.valbetro.qo.web.DataBean,com.valbetro.qo.fo.FoResponse,com.valbetro.qo.util.CodeName" %><%!
	static String esc(Object o) {
		if (o == null) return "";
		return o.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}
%><%
	// Ack page of the file operations (foAck2 -> FoDisplay): the AJAX answer, or the rows read.
	DataBean dataBean = (DataBean) session.getAttribute("dataBean");
	FoResponse fresp = dataBean == null ? null : (FoResponse) dataBean.getData("FoResponse");
	if (fresp != null && fresp.getXML() != null) {
		response.setContentType("text/xml; charset=UTF-8");
		out.print(fresp.getXML());
		return;
	}
	ArrayList all = (ArrayList) session.getAttribute("ArrayList");
%><html><head><title>file operation</title></head><body>
<p id="fo">fo_id=<%= esc(request.getParameter("fo_id")) %> action=<%= esc(request.getParameter("action")) %> rcode=<%= fresp == null ? "" : String.valueOf(fresp.getRCode()) %></p>
<table border="1">
<%
	// reads give [[row, ...]]; uploads give [row]; the delimited reader escapes its fields (its rows hold _oldstr_, which comes raw), the rest is escaped here
	List rows = (all == null || all.size() == 0) ? new ArrayList() : (all.get(0) instanceof List ? (List) all.get(0) : all);
	for (int i = 0; i < rows.size(); i++) {
		Object row = rows.get(i);
		out.print("<tr>");
		if (row instanceof Map) {
			boolean escaped = ((Map) row).containsKey("_oldstr_");
			Iterator it = new TreeMap((Map) row).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				out.print("<td>" + esc(e.getKey()) + "=" + (escaped && !"_oldstr_".equals(e.getKey()) ? e.getValue() : esc(e.getValue())) + "</td>");
			}
		} else if (row instanceof List) {
			Iterator it = ((List) row).iterator();
			while (it.hasNext()) {
				CodeName cn = (CodeName) it.next();
				out.print("<td>" + esc(cn.getCode()) + "=" + esc(cn.getName()) + "</td>");
			}
		}
		out.println("</tr>");
	}
%>
</table>
</body></html>
