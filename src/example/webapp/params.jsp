<%@ page contentType="text/plain; charset=UTF-8" import="com.evtavan.commons.misc.Parameters" %><%= new Parameters(request.getParameterMap()) %>
