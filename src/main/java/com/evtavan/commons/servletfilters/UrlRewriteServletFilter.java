/*
 * Rewrites HTTP requests whose servlet path carries name/value segments and forwards them to a
 * configured target. init reads the prefix and target URL from the filter's init parameters and
 * creates the logger, so it must run before doFilter. doFilter passes non-HTTP requests down the
 * chain. For HTTP requests, getWrappedRequest strips the prefix, pairs the remaining path tokens
 * into a map of name to value list through addParameter, and wraps the request in WrapedRequest,
 * which merges that map with the container's own parameters.
 */
package com.evtavan.commons.servletfilters;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
Turns the path segments following servletPathPrefix, like
http://host/servletPathPrefix/name1/value1/name2/value2
into request parameters (name1=value1, name2=value2) and forwards
the request to targetUrl.

sample configuration for web.xml:

	<filter>
		<filter-name>urlRewriteServletFilter</filter-name>
	    <filter-class>com.evtavan.commons.servletfilters.UrlRewriteServletFilter</filter-class>
	    <init-param>
			<param-name>servletPathPrefix</param-name>
			<param-value>/struts2servlet</param-value>
		</init-param>
		<init-param>
			<param-name>targetUrl</param-name>
			<param-value>/handler</param-value>
		</init-param>
	</filter>
	<filter-mapping>
		<filter-name>urlRewriteServletFilter</filter-name>
		<url-pattern>/struts2servlet/*</url-pattern>
	</filter-mapping>

 */
public class UrlRewriteServletFilter implements Filter {

	/**
	 * Created in init; every other method logs through it.
	 */
	private Log log;
	/**
	 * Read from the servletPathPrefix init parameter and cleared again by destroy.
	 */
	private String servletPathPrefix = null;
	private String targetUrl = null;
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		if (!(req instanceof HttpServletRequest) ||
				!(res instanceof HttpServletResponse)) {
			chain.doFilter(req, res);
			return;
		}
		// HTTP requests are forwarded rather than passed to chain.doFilter, so filters later in
		// this chain never see them.
		req.getRequestDispatcher(targetUrl).
			forward(getWrappedRequest((HttpServletRequest)req), res);
	}

	private ServletRequest getWrappedRequest(HttpServletRequest req) {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().
				append("wrapping request, ContextPath=").append(req.getContextPath()).
				append(", PathInfo=").append(req.getPathInfo()).
				append(", PathTranslated=").append(req.getPathTranslated()).
				append(", RequestURI=").append(req.getRequestURI()).
				append(", ServletPath=").append(req.getServletPath()).
				append(", RequestURL=").append(req.getRequestURL()).
				toString());
		}
		Map params = new HashMap();
		String path = req.getServletPath();
		// Example: servlet path "/struts2servlet/name1/value1/name2" with prefix "/struts2servlet"
		// leaves "/name1/value1/name2", and the next step drops the leading slash.
		if (path.startsWith(servletPathPrefix)) {
			path = path.substring(servletPathPrefix.length());
		}
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		log.debug(new StringBuilder().append("path=").append(path).toString());
		String name = null;
		String value = null;
		// StringTokenizer skips empty tokens, so "a//b" still yields a=b.
		StringTokenizer st = new StringTokenizer(path, "/");
		while (st.hasMoreTokens()) {
			// Tokens alternate between name and value; a null name means the next token starts a
			// new pair.
			if (name == null) {
				name = st.nextToken();
			}
			else {
				value = st.nextToken();
				addParameter(params, name, value);
				name = null;
				value = null;
			}
		}
		// a trailing name without a value gets an empty value
		if (name != null) {
			addParameter(params, name, "");
		}
		return new WrapedRequest(req, params);
	}

	/**
	 * Repeated names accumulate values in path order, so "a/1/a/2" maps a to [1, 2].
	 */
	private void addParameter(Map params, String name, String value) {
		Collection values = (Collection)params.get(name);
		if (values == null) {
			values = new LinkedList();
			params.put(name, values);
		}
		values.add(value);
		log.debug(new StringBuilder().
			append("added parameter, name=").append(name).
			append(", value=").append(value).
			toString());
	}

	public void init(FilterConfig filterConfig) {
		log = LogFactory.getLog(this.getClass());
		servletPathPrefix = filterConfig.getInitParameter("servletPathPrefix");
		log.debug(new StringBuilder().
			append("servletPathPrefix=").append(servletPathPrefix).
			toString());
		targetUrl = filterConfig.getInitParameter("targetUrl");
		log.debug(new StringBuilder().
			append("targetUrl=").append(targetUrl).
			toString());
		log.info("filter initialized");
	}

	/**
	 * Only the settings are cleared; the logger is kept for the message below.
	 */
	public void destroy() {
		targetUrl = null;
		servletPathPrefix = null;
		log.info("filter destroyed");
	}

	/**
	 * Answers parameter lookups from both the path map and the wrapped request.
	 */
	private static final class WrapedRequest
		extends HttpServletRequestWrapper {

		private final Map parameters;

		WrapedRequest(HttpServletRequest req, Map params) {
			super(req);
			this.parameters = params;
		}

		@Override
		public String getParameter(String name) {
			// A path parameter takes precedence over a request parameter of the same name, and
			// only its first value is returned.
			if (parameters.containsKey(name)) {
				Collection col = (Collection)parameters.get(name);
				if (col != null && col.size() > 0) {
					return (String)col.iterator().next();
				}
			}
			return super.getParameter(name);
		}

		@Override
		public Map getParameterMap() {
			// For a name present in both, path values come first: path a=[1] plus query a=[0]
			// gives {"1","0"}.
			Map result = new HashMap(super.getParameterMap());
			Iterator it = parameters.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				String name = (String)entry.getKey();
				Collection values = (Collection)entry.getValue();
				if (result.containsKey(name)) {
					values = new LinkedList(values);
					values.addAll(Arrays.asList((String[])result.get(name)));
				}
				result.put(name, values.toArray(new String[values.size()]));
			}
			return result;
		}

		@Override
		public Enumeration getParameterNames() {
			// The set drops names that appear both in the request and in the path.
			Set result = new HashSet();
			Enumeration en = super.getParameterNames();
			while (en.hasMoreElements()) {
				result.add(en.nextElement());
			}
			result.addAll(parameters.keySet());
			return Collections.enumeration(result);
		}

		@Override
		public String[] getParameterValues(String name) {
			// Here the request's own values come first, so the example above gives ["0","1"]. An
			// unknown name yields an empty array, not null.
			List result = new LinkedList();
			String[] values = super.getParameterValues(name);
			if (values != null) {
				result.addAll(Arrays.asList(values));
			}
			Collection col = (Collection)parameters.get(name);
			if (col != null) {
				result.addAll(col);
			}
			return (String[])result.toArray(new String[result.size()]);
		}
	}
}
