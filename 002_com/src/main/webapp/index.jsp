<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>qo</h1></body></html>
