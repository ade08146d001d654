<%@ include file="/jsp/error_500.jsp" %>
