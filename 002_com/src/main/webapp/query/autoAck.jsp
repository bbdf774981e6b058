<%@ page contentType="text/html; charset=UTF-8" import="java.util.ArrayList,java.util.HashMap,java.util.Iterator" %><%
  // Rows of the last auto query (session: ArrayList, Field_AL, Field_Name_AL); the first list
  // under the configured fields, each further list (aid queries) with its own columns.
  ArrayList al = (ArrayList) session.getAttribute("ArrayList");
  ArrayList codes = (ArrayList) session.getAttribute("Field_AL");
  ArrayList names = (ArrayList) session.getAttribute("Field_Name_AL");
  String graphURL = request.getParameter("graphURL");
%><html><head><title>Query</title></head><body>
<% if (graphURL != null) { %><img id="chart" src="<%= graphURL %>"><% } %>
<% if (al != null && codes != null) { %>
<table id="rows" border="1"><tr><% for (int j = 0; j < names.size(); j++) { %><th><%= names.get(j) %></th><% } %></tr>
<% ArrayList rows = (ArrayList) al.get(0);
   for (int i = 0; i < rows.size(); i++) { HashMap row = (HashMap) rows.get(i); %>
<tr><% for (int j = 0; j < codes.size(); j++) { %><td><%= row.get(codes.get(j)) %></td><% } %></tr>
<% } %></table>
<% for (int k = 1; k < al.size(); k++) { ArrayList rows2 = (ArrayList) al.get(k); %>
<table id="rows<%= k %>" border="1">
<% for (int i = 0; i < rows2.size(); i++) { HashMap row = (HashMap) rows2.get(i); %>
<tr><% for (Iterator it = row.keySet().iterator(); it.hasNext();) { Object key = it.next(); %><td><%= key %>=<%= row.get(key) %></td><% } %></tr>
<% } %></table>
<% } %>
<% } %>
</body></html>
