<%@ page contentType="text/html; charset=UTF-8" import="com.valbetro.qo.sec.ejb.LoginInfo,com.valbetro.qo.web.BeanManager" %><%
  // password change of the signed-on operator (SignOnController.modifyPWD, written through do_5008)
  LoginInfo li = (LoginInfo) session.getAttribute("LOGININFO");
  String oldPwd = request.getParameter("old_password");
  String newPwd = request.getParameter("new_password");
  String msg = "";
  if (li != null && oldPwd != null && newPwd != null) {
    try {
      new BeanManager().getSignOnController().modifyPWD(li.code_oper, oldPwd, newPwd);
      msg = "ok";
    } catch (Exception e) {
      msg = String.valueOf(e.getMessage());
    }
  }
  msg = msg.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
%><html><head><title>Password</title></head>
<body><p id="msg"><%= msg %></p>
<form method="post" action="pwd.jsp">
Old <input type="password" name="old_password"><br>
New <input type="password" name="new_password"><br>
<input type="submit" value="Change">
</form></body></html>
