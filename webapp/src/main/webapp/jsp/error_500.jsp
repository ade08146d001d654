<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Internal error</title></head>
<body><h1>Internal error</h1><p>The response could not be completed.</p></body>
</html>
