<%@ page contentType="text/html; charset=UTF-8" %><%
	Cookie cookie = new Cookie("auth", "Ok");
	cookie.setPath("/");
	response.addCookie(cookie);
	String callbackUrl = request.getParameter("callbackurl");
%>
<html><body><p>Signed in: the cookie auth=Ok is set.</p>
<% if (callbackUrl != null) { %><p><a href="<%= callbackUrl %>">Back to <%= callbackUrl %></a></p><% } %>
</body></html>
