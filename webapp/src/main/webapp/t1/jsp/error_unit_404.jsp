<%@ include file="/jsp/error_unit_404.jsp" %>
