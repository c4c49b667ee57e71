/*
 * Checks AuthorizationFilter over real HTTP. Requests whose URL matches "auth-url-patterns" and
 * that lack the right cookie are redirected to "auth-form-url", with the requested URL added as a
 * callback. All other requests reach a servlet that echoes the request URI.
 */
package com.evtavan.commons.servletfilters;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AuthorizationFilterTest {

	private EmbeddedJetty jetty;

	@Before
	public void start() throws Exception {
		jetty = new EmbeddedJetty();
		// The patterns are matched against the path together with its query, so "/admin\\?.*" only
		// hits "/admin" when a query follows.
		jetty.filter(AuthorizationFilter.class, "/*", //
				"auth-url-patterns", "/secure/.*|/admin\\?.*", //
				"auth-form-url", "/login?from=auth");
		jetty.servlet(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().print("page " + req.getRequestURI());
			}
		}, "/");
		jetty.server.start();
	}

	@After
	public void stop() throws Exception {
		jetty.server.stop();
	}

	@Test
	public void redirectsMatchingUrlToFormWithCallback() throws IOException {
		HttpURLConnection secure = jetty.request("GET", "/secure/page?x=1&y=2");
		assertEquals(302, secure.getResponseCode());
		// The callback is the path plus query, URL-encoded and appended with "&" because the form
		// URL already has a query.
		assertEquals("http://localhost:" + jetty.port + "/login?from=auth&callbackurl=%2Fsecure%2Fpage%3Fx%3D1%26y%3D2", secure.getHeaderField("Location"));
		// A cookie "auth" with a value other than "Ok" still gets the redirect.
		HttpURLConnection admin = jetty.request("GET", "/admin?y=2", "Cookie", "auth=No");
		assertEquals(302, admin.getResponseCode());
		// "/admin" without a query does not match, so it passes.
		assertEquals(200, jetty.request("GET", "/admin").getResponseCode());
	}

	@Test
	public void passesWithCookieOrUnmatchedUrl() throws IOException {
		assertEquals("page /secure/page", jetty.get("/secure/page?x=1", "Cookie", "auth=Ok"));
		assertEquals("page /public", jetty.get("/public"));
	}
}
