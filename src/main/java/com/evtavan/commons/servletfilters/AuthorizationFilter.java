/*
 * Redirects requests to a login form when their URL matches a configured pattern and the request
 * lacks an "auth" cookie set to "Ok"; all other requests pass down the chain. The patterns are
 * compiled once in init and are then only read by doFilter through isNeedAuth.
 */
package com.evtavan.commons.servletfilters;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthorizationFilter implements Filter {

	private ServletContext servletContext;
	private String authFormUrl;
	/**
	 * Compiled from the "auth-url-patterns" init parameter; an empty array (never null after init)
	 * means no request is redirected.
	 */
	private Pattern[] authPatterns;

	@Override
	public void init(FilterConfig filterConfig) {
		servletContext = filterConfig.getServletContext();
		String authPatternsStr = filterConfig.getInitParameter("auth-url-patterns");
		authFormUrl = filterConfig.getInitParameter("auth-form-url");
		List<Pattern> patterns = new LinkedList<Pattern>();
		if (authPatternsStr != null) {
			// Tokens are split on "|", so that character cannot appear inside a pattern; a pattern
			// that fails to compile is logged and dropped.
			for (StringTokenizer st = new StringTokenizer(authPatternsStr, "|", false); st.hasMoreTokens();) {
				String pattern = st.nextToken();
				try {
					patterns.add(Pattern.compile(pattern));
					servletContext.log("no-auth-url-patterns compiled - " + pattern);
				} catch (Exception e) {
					servletContext.log("can't compile regular expression pattern " + pattern, e);
				}
			}
			authPatterns = patterns.toArray(new Pattern[patterns.size()]);
		} else {
			authPatterns = new Pattern[0];
		}
		servletContext.log("no-auth-url-patterns collected - " + authPatterns.length);

	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) //
	throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		String uri = request.getRequestURI();
		// Patterns are matched against the path plus query, e.g. "/app/admin?x=1", not the bare
		// path.
		String fullUrl = uri + (request.getQueryString() != null ? "?" + request.getQueryString() : "");
		if (!isNeedAuth(fullUrl, request)) {
			chain.doFilter(request, response);
			return;
		}
		servletContext.log("Redirect to authorization page located by Url " + authFormUrl);
		// The callback is appended with "&", so authFormUrl is expected to already carry a query
		// string; the original URL is session-encoded and then URL-encoded as UTF-8.
		response.sendRedirect(authFormUrl + "&callbackurl=" + URLEncoder.encode(response.encodeUrl(fullUrl), "UTF-8"));
	}

	/**
	 * An empty URL or the auth cookie wins before any pattern is tried; a pattern that throws
	 * while matching is logged and skipped.
	 */
	private boolean isNeedAuth(String uri, HttpServletRequest req) {
		if ((uri == null) || (uri.trim().length() == 0)) {
			return false;
		}
		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (("auth".equals(cookies[i].getName())) && ("Ok".equals(cookies[i].getValue()))) {
					return false;
				}
			}
		}
		for (int j = 0; j < authPatterns.length; j++) {
			try {
				if (authPatterns[j].matcher(uri).matches()) {
					return true;
				}
			} catch (Exception e) {
				servletContext.log("error while matching URI " + uri + " with pattern " + authPatterns[j].pattern(), e);
			}
		}
		return false;
	}

	@Override
	public void destroy() {
	}
}
