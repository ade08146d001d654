<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Error page of a failed request: OSPServlet sets usermessage, correlation and systemids (already HTML). --%>
<!DOCTYPE html>
<html>
<head><title>Error</title></head>
<body>
<h1>The request could not be processed</h1>
<p><%= request.getAttribute("usermessage") != null ? request.getAttribute("usermessage") : "" %></p>
<% if (request.getAttribute("correlation") != null) { %><p>Correlation: <%= request.getAttribute("correlation") %></p><% } %>
<% if (request.getAttribute("systemids") != null) { %><p>System: <%= request.getAttribute("systemids") %></p><% } %>
</body>
</html>
