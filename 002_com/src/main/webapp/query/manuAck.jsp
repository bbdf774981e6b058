<%@ page contentType="text/html; charset=UTF-8" import="java.util.ArrayList,java.util.HashMap" %><%
  // One page of a manual query: the rows of session ArrayList under Field_AL/Field_Name_AL and
  // the paging counters the query put on the request; the chart of a chart request (graphURL).
  ArrayList al = (ArrayList) session.getAttribute("ArrayList");
  ArrayList codes = (ArrayList) session.getAttribute("Field_AL");
  ArrayList names = (ArrayList) session.getAttribute("Field_Name_AL");
  String[] counters = {"_totalcnt_", "_totalpn_", "_prepn_", "_nextpn_", "_pn_"};
%><html><head><title>Query</title></head><body>
<% if (request.getParameter("graphURL") != null) { %><img id="chart" src="<%= request.getParameter("graphURL") %>"><% } %>
<p id="paging"><% for (int i = 0; i < counters.length; i++) { %><%= counters[i] %>=<%= request.getAttribute(counters[i]) %> <% } %></p>
<% if (al != null && codes != null) { ArrayList rows = (ArrayList) al.get(0); %>
<table id="rows" border="1"><tr><% for (int j = 0; j < names.size(); j++) { %><th><%= names.get(j) %></th><% } %></tr>
<% for (int i = 0; i < rows.size(); i++) { HashMap row = (HashMap) rows.get(i); %>
<tr><% for (int j = 0; j < codes.size(); j++) { %><td><%= row.get(codes.get(j)) %></td><% } %></tr>
<% } %></table>
<% } %>
</body></html>
