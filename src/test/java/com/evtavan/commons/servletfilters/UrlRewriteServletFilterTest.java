/*
 * Checks that UrlRewriteServletFilter turns path segments after its prefix into name and value
 * parameters and forwards to "targetUrl". The handler echoes its servlet path and parameters in
 * key order so the merged result can be compared as one string.
 */
package com.evtavan.commons.servletfilters;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

public class UrlRewriteServletFilterTest {

	private EmbeddedJetty jetty;

	@After
	public void stop() throws Exception {
		jetty.server.stop();
	}

	@Test
	public void forwardsPathSegmentsAsParameters() throws Exception {
		jetty = new EmbeddedJetty();
		jetty.filter(UrlRewriteServletFilter.class, "/struts2servlet/*", //
				"servletPathPrefix", "/struts2servlet", //
				"targetUrl", "/handler");
		jetty.servlet(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				StringBuilder out = new StringBuilder(req.getServletPath());
				out.append(" a=").append(req.getParameter("a"));
				out.append(" values(a)=").append(Arrays.asList(req.getParameterValues("a")));
				// A TreeMap sorts the names, so the printed order does not depend on the
				// container's map.
				Map<String, String[]> map = new TreeMap<String, String[]>(req.getParameterMap());
				for (Map.Entry<String, String[]> entry : map.entrySet()) {
					out.append(' ').append(entry.getKey()).append(Arrays.asList(entry.getValue()));
				}
				resp.getWriter().print(out);
			}
		}, "/handler");
		jetty.server.start();

		// The segments a/1/b/2/a/3/c give a=1, b=2, a=3 and c with no value, so an empty array.
		// The query adds a=q and d=4. getParameterValues puts q first, while the map puts it last.
		// The servlet path shows the forward to /handler.
		assertEquals("/handler a=1 values(a)=[q, 1, 3] a[1, 3, q] b[2] c[] d[4]", //
				jetty.get("/struts2servlet/a/1/b/2/a/3/c?a=q&d=4"));
	}
}
