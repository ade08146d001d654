<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="internal.osp.framework.OSPRequestContext" %>
<%-- Unknown tenant or service (OSPServlet.handleUnitNotFound): the message is the service object "404.unit-not-found". --%>
<%
    OSPRequestContext rc = (OSPRequestContext)request.getAttribute("OSPRequestContext");
    Object message = (rc != null) ? rc.getServiceObject("404.unit-not-found", String.class) : null;
%>
<!DOCTYPE html>
<html>
<head><title>Not found</title></head>
<body><h1>Not found</h1><p><%= (message != null) ? message : "" %></p></body>
</html>
