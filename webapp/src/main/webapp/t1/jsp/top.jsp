<%@ include file="/jsp/top.jsp" %>
