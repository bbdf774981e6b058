<%@ page contentType="text/html; charset=UTF-8" import="com.valbetro.qo.sec.ejb.LoginInfo,com.valbetro.qo.sec.ejb.SignOnController,com.valbetro.qo.web.BeanManager" %><%
  // start page after the logon: the operator in the session and the menus his role opens
  LoginInfo li = (LoginInfo) session.getAttribute("LOGININFO");
  SignOnController soc = new BeanManager().getSignOnController();
  String[] menus = {"10", "11", "20", "21", "30", "31", "53"};
%><html><head><title>qo</title></head>
<body><h3>qo</h3>
<% if (li == null) { %><p id="oper"></p><% } else { %>
<p id="oper"><%= li.code_oper %></p><p id="role"><%= li.name_role %></p><p id="area"><%= li.code_area %></p><p id="date"><%= session.getAttribute("current_date") %></p>
<ul><% for (int i = 0; i < menus.length; i++) { if (soc.checkMenu(li, menus[i])) { %><li class="menu"><%= menus[i] %></li><% } } %></ul>
<p id="auth53"><%= soc.checkAuth(li, "53") %></p>
<a href="<%= request.getContextPath() %>/jsp/pwd.jsp">password</a> <a href="<%= request.getContextPath() %>/j_signout">sign out</a>
<% } %></body></html>
