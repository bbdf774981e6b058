<%@ page contentType="text/html; charset=UTF-8" %><%
  // the message the code left in the session under ERRMSG
  Object errmsg = session.getAttribute("ERRMSG");
  String msg = errmsg == null ? "" : errmsg.toString();
  msg = msg.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
%><html><head><title>Error</title></head>
<body><h3>Error</h3><p id="ERRMSG"><%= msg %></p></body></html>
