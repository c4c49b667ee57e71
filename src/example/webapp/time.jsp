<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p>Made at <%= new java.util.Date() %></p></body></html>
