<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p>Protected page, made at <%= new java.util.Date() %></p></body></html>
