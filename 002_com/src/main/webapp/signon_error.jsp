<%@ page contentType="text/html; charset=UTF-8" %><%
  // sign-on error page: the message SignOnFilter left in ERRMSG, and the operator of a failed logon
  Object errmsg = session.getAttribute("ERRMSG");
  Object failed = session.getAttribute("FAILED_OPER");
  String msg = errmsg == null ? "" : errmsg.toString();
  String oper = failed == null ? "" : failed.toString();
  msg = msg.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  oper = oper.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
%><html><head><title>Sign-on error</title></head>
<body><h3>Sign-on error</h3><p id="FAILED_OPER"><%= oper %></p><p id="ERRMSG"><%= msg %></p>
<a href="<%= request.getContextPath() %>/signon.jsp">Sign on</a></body></html>
