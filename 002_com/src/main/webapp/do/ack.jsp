<%@ page contentType="text/html; charset=UTF-8" %><%@ page import="com.valbetro.qo.web.DataBean" %><%
  // Ack page of the writes (doAck2): what DoRequestDisplay puts in the session and on the forward URL.
  DataBean dataBean = (DataBean) session.getAttribute("dataBean");
%><html><head><title>do</title></head><body>
<p id="response"><%= session.getAttribute("RESPONSE") %></p>
<p id="cnt">cnt=<%= request.getParameter("cnt") %></p>
<% if (dataBean != null) { %>
<p id="do_id">do_id=<%= dataBean.getData("do_id") %></p>
<p id="dresp">dresp=<%= dataBean.getData("dresp") %></p>
<% } %>
</body></html>
