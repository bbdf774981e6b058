<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>Signed out</title></head>
<body><script type="text/javascript">window.close();</script>signed out</body></html>
