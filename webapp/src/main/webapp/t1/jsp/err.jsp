<%@ include file="/jsp/err.jsp" %>
