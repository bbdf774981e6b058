<%@ page contentType="text/html; charset=UTF-8" import="com.valbetro.qo.util.SysPara" %><%
  // sign-on form: SignOnFilter takes the POST to /logon (sysId: this running instance)
  String user = "";
  javax.servlet.http.Cookie[] cookies = request.getCookies();
  if (cookies != null) {
    for (int i = 0; i < cookies.length; i++) {
      if (cookies[i].getName().equals("bp_signon")) user = java.net.URLDecoder.decode(cookies[i].getValue(), "UTF-8");
    }
  }
  user = user.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
%><html><head><title>Sign on</title></head>
<body><h3>Sign on</h3>
<form id="signon" method="post" action="<%= request.getContextPath() %>/logon">
<input type="hidden" name="sysId" value="<%= SysPara.getId() %>">
User <input type="text" name="j_username" value="<%= user %>"><br>
Password <input type="password" name="j_password"><br>
<input type="checkbox" name="j_remember_username" value="1"> remember me<br>
<input type="submit" value="Sign on">
</form></body></html>
