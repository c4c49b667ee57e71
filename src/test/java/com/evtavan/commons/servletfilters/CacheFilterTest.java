/*
 * Runs CacheFilter in front of servlets whose answers carry a running call count, so a repeated
 * count proves an answer came from the cache. Each test starts the server with its own init-params
 * through start, then asks by HTTP and compares counts. Cache files go under "cache-filter-data"
 * in the temporary root. The tests cover the rules for leaving requests out of the cache, the
 * timeout, source-file dates, clearing, locale keys, sessions and a remote date check.
 */
package com.evtavan.commons.servletfilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencms.main.OpenCms;

import com.evtavan.commons.misc.GlobalServices;

/**
 * CacheFilter in front of a servlet whose answer counts its calls: a repeated count is a cached
 * answer.
 */
public class CacheFilterTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * The date servlet reads this on a server thread while the test thread changes it, hence
	 * volatile.
	 */
	private volatile String date = "2026.01.01 00:00:00";
	private EmbeddedJetty jetty;

	@Before
	public void bind() throws IOException {
		jetty = new EmbeddedJetty();
	}

	private void start(String... initParams) throws Exception {
		// The resource base is a real folder, so a test can create a source file whose date the
		// filter compares with the cached copy.
		jetty.context.setResourceBase(temp.newFolder("webapp").getPath());
		// The filter writes its cache under the context's temp dir, which is the test's own
		// temporary root.
		jetty.context.setAttribute("javax.servlet.context.tempdir", temp.getRoot());
		jetty.filter(CacheFilter.class, "/*", initParams);
		jetty.servlet(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				// Counted before any other step, so error answers and each write path also count
				// as calls.
				int hit = hits.incrementAndGet();
				if (req.getParameter("status") != null) {
					resp.sendError(Integer.parseInt(req.getParameter("status")));
					return;
				}
				resp.setContentType("text/html; charset=UTF-8");
				String body = "hit " + hit + " " + req.getParameter("body");
				// Three write paths exercise the cache wrapper's stream, its writer with println,
				// and its writer with print.
				if (req.getParameter("stream") != null) {
					resp.getOutputStream().write(body.getBytes("UTF-8"));
				} else if (req.getParameter("println") != null) {
					resp.getWriter().println(body);
				} else {
					resp.getWriter().print(body);
				}
			}
		}, "/");
		jetty.servlet(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				// Stores the query's "user" and "cart" in a new or existing session. A missing
				// parameter stores null, which leaves the attribute unset.
				HttpSession session = req.getSession();
				session.setAttribute("user", req.getParameter("user"));
				session.setAttribute("cart", req.getParameter("cart"));
				resp.getWriter().print(session.getId());
			}
		}, "/session");
		jetty.servlet(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().print(date);
			}
		}, "/date");
		jetty.server.start();
	}

	@After
	public void stop() throws Exception {
		jetty.server.stop();
	}

	/** Asks twice, and tells whether the second answer came from the cache. */
	private boolean cachedTwice(String path, String... headers) throws IOException {
		int before = hits.get();
		jetty.get(path, headers);
		jetty.get(path, headers);
		// Two requests that raised the count by one mean the second was served from the cache.
		return hits.get() - before == 1;
	}

	/** Opens a session with the given attributes, and gives its cookie and its id. */
	private String[] session(String query) throws IOException {
		HttpURLConnection connection = jetty.request("GET", "/session?" + query);
		// The cookie is the first part of Set-Cookie, its name and value. The body is the session
		// id, which the OpenCms test uses as a key.
		return new String[] { connection.getHeaderField("Set-Cookie").split(";")[0], EmbeddedJetty.body(connection) };
	}

	@Test
	public void servesRepeatedGetFromCacheFileButNotPost() throws Exception {
		// The cached copy is served with "default-mime-type" even though the servlet set
		// text/html, as 492 asserts.
		start("default-mime-type", "text/plain");
		assertEquals("hit 1 x", jetty.get("/page?body=x"));
		HttpURLConnection cached = jetty.request("GET", "/page?body=x");
		assertEquals("hit 1 x", EmbeddedJetty.body(cached));
		assertEquals("text/plain", cached.getContentType());
		// The cache file name is the path and query with "/" and "?" dropped, so "/page?body=x"
		// becomes "pagebody=x".
		assertTrue(new File(temp.getRoot(), "cache-filter-data/pagebody=x").isFile());
		// println leaves the platform line separator in the body, and the cached copy keeps it.
		String line = "hit 2 z" + System.lineSeparator();
		assertEquals(line, jetty.get("/page?body=z&println"));
		assertEquals(line, jetty.get("/page?body=z&println"));
		assertEquals("hit 3 y", jetty.get("/page?body=y&stream"));
		assertEquals("hit 3 y", jetty.get("/page?body=y&stream"));
		// Each POST reaches the servlet, so counts 4 and 5 show POSTs are never cached.
		assertEquals("hit 4 null", EmbeddedJetty.body(jetty.request("POST", "/page")));
		assertEquals("hit 5 null", EmbeddedJetty.body(jetty.request("POST", "/page")));
	}

	@Test
	public void fetchesAgainWhenSourceChangesOrCacheTimesOut() throws Exception {
		jetty.context.setContextPath("/shop");
		start("cacheTimeout", "1");
		// "/shop/page" maps to webapp/page, because the context path is not part of the source
		// path.
		File source = temp.newFile("webapp/page");
		source.setLastModified(System.currentTimeMillis() - 60000);
		assertEquals("hit 1 null", jetty.get("/shop/page"));
		assertEquals("hit 1 null", jetty.get("/shop/page"));
		// A source file newer than the cached copy makes the next request fetch again.
		source.setLastModified(System.currentTimeMillis() + 60000);
		assertEquals("hit 2 null", jetty.get("/shop/page"));
		// "/shop/other" has no source file, yet it is still cached.
		assertEquals("hit 3 null", jetty.get("/shop/other"));
		assertEquals("hit 3 null", jetty.get("/shop/other"));
		// The cache file for "/shop/other" with no query is "shop/othernull". Aging it past the
		// one-unit cacheTimeout makes the next request fetch again.
		new File(temp.getRoot(), "cache-filter-data/shop/othernull").setLastModified(System.currentTimeMillis() - 61000);
		assertEquals("hit 4 null", jetty.get("/shop/other"));
	}

	@Test
	public void clearCacheCommandAndServiceEmptyTheCache() throws Exception {
		start();
		assertEquals("hit 1 null", jetty.get("/page"));
		// This request itself reaches the servlet as hit 2, so the next "/page" is hit 3.
		jetty.get("/other?CacheFilterCommand=clearCache");
		assertEquals("hit 3 null", jetty.get("/page"));
		// The filter also registers a clear service under this name, and calling it empties the
		// cache the same way.
		GlobalServices.lookup("com.evtavan.commons.servletfilters.CacheFilter.clearCacheService").call(null);
		assertEquals("hit 4 null", jetty.get("/page"));
		assertEquals("hit 4 null", jetty.get("/page"));
	}

	@Test
	public void leavesOutNocacheUrisErrorsAndInvalidContent() throws Exception {
		// Both patterns are in one value split on ";". The second matches the query part.
		start("nocache-uri-patterns", "/private.*;.*admin=1", "nocache-uri-patterns-separator", ";", //
				"invalid-content-pattern", ".*ERROR.*");
		assertTrue(!cachedTwice("/private/page"));
		assertTrue(!cachedTwice("/page?admin=1"));
		assertTrue(cachedTwice("/page?admin=2"));
		assertTrue(cachedTwice("/page?dir=a/b"));
		// A query with ".." is not cached, and 539 shows that no file was written outside the
		// cache folder.
		assertTrue(!cachedTwice("/page?dir=a/../../page"));
		assertTrue(!new File(temp.getRoot(), "page").exists());
		assertTrue(!cachedTwice("/page?body=ERROR"));
		// An error status is not cached, and 542 shows the status still reaches the client.
		assertTrue(!cachedTwice("/page?status=500"));
		assertEquals(404, jetty.request("GET", "/page?status=404").getResponseCode());
	}

	@Test
	public void cachesOnlyWithMatchingHeader() throws Exception {
		// A request is cached only if header X-Cache matches "yes|ok". A missing header counts as
		// no match.
		start("yescache-header-pattern-X-Cache", "yes|ok");
		assertTrue(cachedTwice("/a", "X-Cache", "ok"));
		assertTrue(!cachedTwice("/b", "X-Cache", "no"));
		assertTrue(!cachedTwice("/c"));
	}

	@Test
	public void leavesOutSessionsWithMatchingOrMissingAttribute() throws Exception {
		// The session servlet is excluded so that each session() call really reaches it. The value
		// "NULL" matches an attribute that is not set.
		start("nocache-uri-patterns", "/session.*", //
				"nocache-session-pattern-user", "admin.*", //
				"nocache-session-pattern-cart", "NULL");
		assertTrue(!cachedTwice("/a", "Cookie", session("user=admin7&cart=1")[0]));
		assertTrue(cachedTwice("/b", "Cookie", session("user=bob&cart=1")[0]));
		assertTrue(!cachedTwice("/c", "Cookie", session("user=bob")[0]));
		// A request with no session is cached.
		assertTrue(cachedTwice("/d"));
	}

	@Test
	public void localeSensitiveCacheKeepsOneCopyPerLanguage() throws Exception {
		start("locale-sensitive", "true");
		// With locale-sensitive on, each Accept-Language gets its own copy, so "fr" is fetched
		// even though "en" is cached.
		assertEquals("hit 1 null", jetty.get("/page", "Accept-Language", "en"));
		assertEquals("hit 1 null", jetty.get("/page", "Accept-Language", "en"));
		assertEquals("hit 2 null", jetty.get("/page", "Accept-Language", "fr"));
	}

	@Test
	public void changedDateFromOlderCheckUrlEmptiesTheCache() throws Exception {
		// The filter checks the date answer from this server's own /date, and period 0 lets it
		// check on every request. /date is excluded, so that check always sees the current value.
		start("olderCheckUrl", "http://localhost:" + jetty.port + "/date", "olderCheckPeriod", "0", //
				"nocache-uri-patterns", "/date.*");
		assertEquals("hit 1 null", jetty.get("/page"));
		// The sleep lets some time pass beyond the zero-length check period before the next
		// request.
		Thread.sleep(5);
		assertEquals("hit 1 null", jetty.get("/page"));
		// A changed date empties the cache, so the next "/page" is hit 2.
		date = "2026.01.02 00:00:00";
		Thread.sleep(5);
		assertEquals("hit 2 null", jetty.get("/page"));
	}

	@Test
	public void leavesOutOpenCmsSessionsInOfflineProject() throws Exception {
		start("nocache-uri-patterns", "/session.*", "handle-opencms-sessions", "true");
		String[] online = session(""), offline = session(""), expired = session("");
		// Keyed by session id. Of the three entries, only the one built with 2 and false stops
		// caching; the same number with true does not.
		OpenCms.SESSIONS.put(online[1], new OpenCms.SessionInfo(1, false));
		OpenCms.SESSIONS.put(offline[1], new OpenCms.SessionInfo(2, false));
		OpenCms.SESSIONS.put(expired[1], new OpenCms.SessionInfo(2, true));
		assertTrue(cachedTwice("/a", "Cookie", online[0]));
		assertTrue(!cachedTwice("/b", "Cookie", offline[0]));
		assertTrue(cachedTwice("/c", "Cookie", expired[0]));
	}
}
