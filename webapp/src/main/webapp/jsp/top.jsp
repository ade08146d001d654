<%@ page contentType="text/html; charset=UTF-8" %>
<%-- UIResponder.topDisplay: shows the page of the "url" request attribute. --%>
<!DOCTYPE html>
<html>
<head><title>OSP</title></head>
<body style="margin:0"><iframe src="<%= request.getAttribute("url") %>" style="border:0;width:100%;height:100vh"></iframe></body>
</html>
