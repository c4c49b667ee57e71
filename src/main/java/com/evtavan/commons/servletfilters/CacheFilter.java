/*
 * Caches GET responses as files under the container's temp directory and serves later identical
 * requests from those files. doFilter builds a cache key from path, query and optionally locales,
 * runs a series of checks (no-cache URI patterns, required headers, session attributes, optional
 * OpenCms session state), then either regenerates the entry through a buffering response wrapper
 * or streams the stored file. Entries are rebuilt when missing, older than the mapped source file,
 * or past the timeout; the whole folder is emptied on startup, on a request command, through a
 * registered global service, or when a remote date changes. All settings are read once in init and
 * shared by every request.
 */
package com.evtavan.commons.servletfilters;

import com.evtavan.commons.misc.GlobalServices;
import com.evtavan.commons.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CacheFilter implements Filter {

	/**
	 * Each check that declines caching forwards the request untouched, so the wrapper and file
	 * handling only run for requests that pass all of them.
	 */
	public void doFilter(//
			ServletRequest req,//
			ServletResponse res,//
			FilterChain chain)//
			throws IOException,
			ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		// Runs before the GET check, so any request carrying the command parameter can empty the
		// cache.
		handleCommands(request);
		if (isGetOnly && !"GET".equalsIgnoreCase(request.getMethod())) {
			chain.doFilter(request, response);
			return;
		}
		String uri = request.getRequestURI();
		if ((uri == null)
				|| uri.equals("")
				|| uri.equals("/")) {
			chain.doFilter(request, response);
			return;
		}
		// Key example: "/app/page" with query "a=1" gives "/app/pagea=1"; with locales English
		// then French it becomes "/app/pagea=1engfra".
		String id = uri + request.getQueryString();
		if (localeSensitive) {
			StringBuffer buf = new StringBuffer();
			for (Enumeration locales = request.getLocales(); locales.hasMoreElements();) {
				buf.append(((Locale) locales.nextElement()).getISO3Language());
			}
			id += buf;
		}
		// Keys whose full file path would exceed 255 characters are not cached at all.
		if ((cacheDir.getAbsolutePath() + id).length() > 255) {
			chain.doFilter(request, response);
			return;
		}

		// Pattern matching uses "?" between path and query, unlike the file key built above.
		if (!isCachable(uri + "?" + request.getQueryString(), request)) {
			chain.doFilter(request, response);
			return;
		}
		if (!checkOpenCmsSession(request)) {
			chain.doFilter(request, response);
			return;
		}
		// Only rate-limited here; olderCash itself returns early unless its check period has
		// passed.
		if (isCheckOlder) {
			olderCash();
		}

		File file = new File(cacheDir.getAbsolutePath() + id);
		// The key comes from the request, so the resolved file must still lie inside the cache
		// folder; otherwise the request is just forwarded.
		if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
			chain.doFilter(request, response);
			return;
		}
		// Maps the request path, minus the context path, to a file in the web application; null
		// when the container cannot map it, and then source modification time is not compared.
		String realPath = servletContext.getRealPath(uri.substring(request.getContextPath().length()));
		File current = (realPath != null ? new File(realPath) : null);
		long now = Calendar.getInstance().getTimeInMillis();
		// Regenerate when no entry exists, when the source file is newer than the entry, or when
		// the entry is older than cacheTimeout milliseconds.
		if (!file.exists() || //
				(file.exists() && current != null && ((current.lastModified() > file.lastModified()))) //
				|| (cacheTimeout < now - file.lastModified())) //
		{
			file.getParentFile().mkdirs();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			boolean isResponseOk;
			try {
				// The wrapper sends the downstream output into baos instead of the client, so the
				// body can both be stored and written out below.
				CacheResponseWrapper wrappedResponse = new CacheResponseWrapper(response, baos);
				chain.doFilter(req, wrappedResponse);
				isResponseOk = wrappedResponse.isResponseOk();
			} catch (ServletException se) {
				// If the downstream chain fails, any existing entry for this key is removed before
				// rethrowing.
				if (file.exists())
					file.delete();
				throw se;
			} catch (IOException ioe) {
				if (file.exists())
					file.delete();
				throw ioe;
			}
			// The buffered bytes are decoded with the response's character encoding only to test
			// them against the invalid-content pattern; the bytes stored are the raw buffer.
			if (isResponseOk && isContentValid(new String(baos.toByteArray(), res.getCharacterEncoding()))) {
				// Data is written to a temp file outside the cache folder and then moved into
				// place atomically, so a concurrent reader sees either the previous entry or the
				// complete new one; Files.move throws if the file system cannot do an atomic move.
				File temp = File.createTempFile("cache-filter-", null, cacheDir.getParentFile());
				FileOutputStream fos = new FileOutputStream(temp);
				try {
					fos.write(baos.toByteArray());
					fos.flush();
				} finally {
					fos.close();
				}
				Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
				servletContext.log("response data for " + request.getRequestURI() + " successfully cached");
			} else {
				servletContext.log("response data for " + request.getRequestURI() + " not cached");
			}
			// The client receives the buffered body whether or not it was stored.
			res.getOutputStream().write(baos.toByteArray());
		} else {
			// Cached entries keep no headers, so the content type is taken from the request URI's
			// MIME mapping or falls back to defaultMimeType.
			FileInputStream fis = new FileInputStream(file);
			try {
				String mt = servletContext.getMimeType(request.getRequestURI());
				if (mt != null) {
					response.setContentType(mt);
				} else {
					response.setContentType(defaultMimeType);
				}
				ServletOutputStream sos = res.getOutputStream();
				for (int i = fis.read(); i != -1; i = fis.read()) {
					sos.write(i);
				}
			} finally {
				fis.close();
			}
		}
	}

	private static final String CMD_CLEAR_CACHE = "clearCache";

	/**
	 * Any value of the repeated "CacheFilterCommand" parameter equal to "clearCache", ignoring
	 * case, empties the cache; failures are only logged.
	 */
	private void handleCommands(final HttpServletRequest req) {
		String[] commands = req.getParameterValues("CacheFilterCommand");
		if ((commands == null) || (commands.length == 0)) {
			return;
		}
		for (int i = 0; i < commands.length; i++) {
			if (CMD_CLEAR_CACHE.equalsIgnoreCase(commands[i])) {
				try {
					clearCache();
				} catch (IOException ioe) {
					servletContext.log("can't clear cache data folder " + cacheDir, ioe);
				}
			}
		}
	}

	/**
	 * Synchronized so the request command and the global service do not empty the folder at the
	 * same time.
	 */
	protected synchronized void clearCache() throws IOException {
		FileUtil.emptyFolder(cacheDir);
	}

	/**
	 * A blank URI counts as cacheable; a URI matching any no-cache pattern is not; otherwise both
	 * header and session rules must allow it.
	 */
	private boolean isCachable(String uri, HttpServletRequest req) {
		if ((uri == null) || (uri.trim().length() == 0)) {
			return true;
		}
		for (int i = 0; i < nocachePatterns.length; i++) {
			try {
				if (nocachePatterns[i].matcher(uri).matches()) {
					return false;
				}
			} catch (Exception e) {
				servletContext.log("error while matching URI " + uri + " with pattern " + nocachePatterns[i].pattern(), e);
			}
		}
		return checkHeaders(req) && checkSession(req);
	}

	/**
	 * Every configured header must be present and fully match its pattern; a pattern that throws
	 * while matching is logged and treated as a pass.
	 */
	private boolean checkHeaders(HttpServletRequest req) {
		for (Iterator it = yesCacheHeaderPatterns.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String headerName = (String) entry.getKey();
			Pattern pattern = (Pattern) entry.getValue();
			String headerValue = req.getHeader(headerName);
			if (headerValue == null) {
				return false;
			}
			try {
				if (!pattern.matcher(headerValue).matches()) {
					return false;
				}
			} catch (Exception e) {
				servletContext.log("error while matching header " + headerName + " with pattern " + pattern.pattern(), e);
			}
		}
		return true;
	}

	/**
	 * Requests without an existing session are cacheable; getSession(false) avoids creating one.
	 */
	private boolean checkSession(HttpServletRequest req) {
		HttpSession session = req.getSession(false);
		if (session == null) {
			return true;
		}
		for (Iterator it = noCacheSessionPatterns.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String attrName = (String) entry.getKey();
			Pattern pattern = (Pattern) entry.getValue();
			Object attrValue = session.getAttribute(attrName);
			// A null pattern comes from the "NULL" init value and makes the response uncacheable
			// when that attribute is absent from the session.
			if (pattern == null) {
				if (attrValue == null) {
					return false;
				}
				continue;
			}
			try {
				if ((attrValue != null) && pattern.matcher(attrValue.toString()).matches()) {
					return false;
				}
			} catch (Exception e) {
				servletContext.log("error while matching session attribute " + attrName + " with pattern " + pattern.pattern(), e);
			}
		}
		return true;
	}

	/**
	 * Looks up the current session through the OpenCms session manager by reflection, so there is
	 * no compile-time dependency; caching is declined only for a live session whose project id is
	 * not 1.
	 */
	private boolean checkOpenCmsSession(HttpServletRequest req) {
		if (!isHandleOpencmsSessions) {
			return true;
		}
		final HttpSession session = req.getSession(false);
		if (session == null) {
			return true;
		}
		try {
			final Object sessionManager = Class.forName("org.opencms.main.OpenCms").getMethod("getSessionManager", (Class[]) null).invoke(null,
					(Object[]) null);
			final Object sessionInfo = sessionManager.getClass().getMethod("getSessionInfo", String.class).invoke(sessionManager, session.getId());
			if (sessionInfo == null) {
				return true;
			}
			Boolean isExpired = (Boolean) sessionInfo.getClass().getMethod("isExpired", (Class[]) null).invoke(sessionInfo, (Object[]) null);
			if (isExpired) {
				return true;
			}
			Integer projectId = (Integer) sessionInfo.getClass().getMethod("getProject", (Class[]) null).invoke(sessionInfo, (Object[]) null);
			if (projectId == 1) {
				return true;
			}
			return false;
		} catch (Exception e) {
			servletContext.log("failed checking OpenCms session", e);
			return true;
		}
	}

	/**
	 * matches() requires the pattern to cover the whole body, so a pattern meant to find a
	 * fragment needs surrounding ".*" (and DOTALL for multi-line bodies).
	 */
	private boolean isContentValid(String content) {
		if (invalidContentPattern == null) {
			return true;
		}
		try {
			return !invalidContentPattern.matcher(content).matches();
		} catch (Exception e) {
			servletContext.log("error while checking content for validity with pattern " + invalidContentPattern.pattern(), e);
			return true;
		}
	}

	/**
	 * At most once per olderCheckPeriod minutes (default 60, i.e. 3,600,000 ms), fetches a date
	 * from olderCheckUrl and empties the cache when it differs from the last one applied.
	 */
	private void olderCash() {
		long now = Calendar.getInstance().getTimeInMillis();
		// The check time is updated before the fetch, so a failed fetch or parse waits a full
		// period before retrying.
		if (now - olderLastCheckTime > olderCheckPeriod * 60 * 1000) {
			olderLastCheckTime = now;
		} else {
			return;
		}
		servletContext.log("starting check olden data and try olden cash");
		BufferedReader theHTML;
		long newOlderDate = 0;
		try {
			theHTML = new BufferedReader(new InputStreamReader(new BufferedInputStream(olderCheckUrl.openStream())));
			try {
				String line = theHTML.readLine();
				// Lines are trimmed and joined with no separator before parsing with
				// olderDateMask.
				StringBuffer sb = new StringBuffer("");
				while (line != null) {
					line = line.trim();
					sb.append(line);
					line = theHTML.readLine();
				}
				String reqOlderDate = sb.toString();
				SimpleDateFormat sdf = new SimpleDateFormat(olderDateMask, Locale.getDefault());
				try {
					newOlderDate = sdf.parse(reqOlderDate).getTime();
				} catch (ParseException e) {
					servletContext.log("can't parse requesting date: " + e.toString());
					return;
				}
			} finally {
				try {
					theHTML.close();
				} catch (IOException e) {
				}
			}
		} catch (IOException e) {
			servletContext.log("Can't open connection for URL " + olderCheckUrl.toString() + " :" + e.toString());
			return;
		}
		// olderDate starts at 0, so the first successfully parsed date clears the cache.
		if (olderDate - newOlderDate != 0) {
			boolean cleared = true;
			try {
				FileUtil.emptyFolder(cacheDir);
			} catch (IOException ioe) {
				cleared = false;
				servletContext.log("can't older-clear cache data folder " + cacheDir, ioe);
			}
			// The new date is recorded only after a successful clear, so a failed clear is retried
			// at the next period.
			if (cleared) {
				servletContext.log("cash was olden successfully.");
				olderDate = newOlderDate;
			}
		}
	}

	private ServletContext servletContext;

	private boolean localeSensitive;
	private File cacheDir;
	/**
	 * Milliseconds; the default Long.MAX_VALUE means entries never expire by age.
	 */
	private long cacheTimeout = Long.MAX_VALUE;
	private Pattern[] nocachePatterns;
	/**
	 * Header name to compiled pattern, filled from "yescache-header-pattern-" init parameters.
	 */
	private Map yesCacheHeaderPatterns;
	private Pattern invalidContentPattern;
	/**
	 * Session attribute name to compiled pattern, or to null for the "NULL" presence check.
	 */
	private Map noCacheSessionPatterns;

	private URL olderCheckUrl;
	private long olderDate;
	private int olderCheckPeriod;
	/**
	 * Zero until the first check, so the first call to olderCash with a positive period runs
	 * immediately.
	 */
	private long olderLastCheckTime;
	private boolean isCheckOlder;

	private String olderDateMask;

	private String defaultMimeType = "text/html; charset=UTF-8";

	private boolean isGetOnly = true;

	private boolean isHandleOpencmsSessions = false;

	/**
	 * Reads every setting once; a non-numeric cacheTimeout or olderCheckPeriod throws
	 * NumberFormatException here.
	 */
	public void init(FilterConfig filterConfig) {
		servletContext = filterConfig.getServletContext();
		String ct = filterConfig.getInitParameter("cacheTimeout");
		if (ct != null) {
			// Configured in minutes: "30" becomes 1,800,000 ms.
			cacheTimeout = Long.parseLong(ct) * 60 * 1000;
		}
		localeSensitive = (filterConfig.getInitParameter("locale-sensitive") != null);

		// Entries from a previous run are emptied rather than reused.
		cacheDir = new File((File) servletContext.getAttribute("javax.servlet.context.tempdir"), "cache-filter-data");
		servletContext.log("cache data folder is " + cacheDir);
		if (cacheDir.exists()) {
			try {
				FileUtil.emptyFolder(cacheDir);
			} catch (IOException ioe) {
				servletContext.log("can't delete cache data folder " + cacheDir, ioe);
			}
		} else {
			if (!cacheDir.mkdirs()) {
				servletContext.log("can't create cache data folder " + cacheDir);
			}
		}
		String nocachePatternsStr = filterConfig.getInitParameter("nocache-uri-patterns");
		List<Pattern> patterns = new LinkedList<Pattern>();
		if (nocachePatternsStr != null) {
			String patternsSeparator = filterConfig.getInitParameter("nocache-uri-patterns-separator");
			if (patternsSeparator == null) {
				patternsSeparator = "|";
			}
			// StringTokenizer treats each character of the separator as a delimiter and skips
			// empty tokens; bad patterns are logged and dropped.
			for (StringTokenizer st = new StringTokenizer(nocachePatternsStr, patternsSeparator, false); st.hasMoreTokens();) {
				String pattern = st.nextToken();
				try {
					patterns.add(Pattern.compile(pattern));
					servletContext.log("no-cache URI pattern compiled - " + pattern);
				} catch (Exception e) {
					servletContext.log("can't compile regular expression pattern " + pattern, e);
				}
			}
			nocachePatterns = patterns.toArray(new Pattern[patterns.size()]);
		} else {
			nocachePatterns = new Pattern[0];
		}
		servletContext.log("no-cache URI patterns collected - " + nocachePatterns.length);
		yesCacheHeaderPatterns = new HashMap();
		for (Enumeration paramNames = filterConfig.getInitParameterNames(); paramNames.hasMoreElements();) {
			String paramName = (String) paramNames.nextElement();
			if (!paramName.startsWith("yescache-header-pattern-")) {
				continue;
			}
			// "yescache-header-pattern-Accept" yields header name "Accept".
			String headerName = paramName.substring("yescache-header-pattern-".length());
			String pattern = filterConfig.getInitParameter(paramName);
			try {
				yesCacheHeaderPatterns.put(headerName, Pattern.compile(pattern));
				servletContext.log("yes-cache pattern " + pattern + " compiled for header " + headerName);
			} catch (Exception e) {
				servletContext.log("can't compile regular expression pattern " + pattern, e);
			}
		}
		servletContext.log("yes-cache header patterns collected - " + yesCacheHeaderPatterns.size());
		String invalidContentPatternStr = filterConfig.getInitParameter("invalid-content-pattern");
		if (invalidContentPatternStr != null) {
			try {
				invalidContentPattern = Pattern.compile(invalidContentPatternStr);
				servletContext.log("invalid content pattern compiled - " + invalidContentPattern);
			} catch (Exception e) {
				servletContext.log("can't compile regular expression pattern " + invalidContentPatternStr, e);
			}
		}

		isCheckOlder = (filterConfig.getInitParameter("olderCheckUrl") != null);
		olderDate = 0;
		String checkPeriod = filterConfig.getInitParameter("olderCheckPeriod");
		olderCheckPeriod = (checkPeriod != null ? Integer.parseInt(checkPeriod, 10) : 60);
		olderDateMask = filterConfig.getInitParameter("olderTimeMask");
		if (olderDateMask == null) {
			olderDateMask = "yyyy.MM.dd HH:mm:ss";
		}
		String chckUrl = filterConfig.getInitParameter("olderCheckUrl");
		if (chckUrl != null) {
			try {
				olderCheckUrl = new URL(chckUrl);
			} catch (MalformedURLException mue) {
				servletContext.log("failed parsing olderCheckUrl " + chckUrl + ", error - " + mue);
				isCheckOlder = false;
			}
		} else {
			servletContext.log("can't find olderCheckUrl parameter, checking disabled");
		}
		String defaultMimeTypeParam = filterConfig.getInitParameter("default-mime-type");
		if (defaultMimeTypeParam != null) {
			defaultMimeType = defaultMimeTypeParam;
		}
		servletContext.log("default MIME type is " + defaultMimeType);

		noCacheSessionPatterns = new HashMap();
		for (Enumeration sessionParamNames = filterConfig.getInitParameterNames(); sessionParamNames.hasMoreElements();) {
			String paramName = (String) sessionParamNames.nextElement();
			if (!paramName.startsWith("nocache-session-pattern-")) {
				continue;
			}
			String attrName = paramName.substring("nocache-session-pattern-".length());
			String pattern = filterConfig.getInitParameter(paramName);
			if ("NULL".equals(pattern)) {
				noCacheSessionPatterns.put(attrName, null);
				servletContext.log("no-cache session attribute " + attrName + " will be checked for NULL value");
				continue;
			}
			try {
				noCacheSessionPatterns.put(attrName, Pattern.compile(pattern));
				servletContext.log("no-cache session pattern " + pattern + " compiled for attribute " + attrName);
			} catch (Exception e) {
				servletContext.log("can't compile regular expression pattern " + pattern, e);
			}
		}
		servletContext.log("no-cache session parameters patterns collected - " + noCacheSessionPatterns.size());

		// Defaults to true; only the value "false", ignoring case, allows other methods through
		// the cache.
		isGetOnly = !"false".equalsIgnoreCase(filterConfig.getInitParameter("GET-only"));
		servletContext.log("GET-only=" + isGetOnly);

		isHandleOpencmsSessions = "true".equalsIgnoreCase(filterConfig.getInitParameter("handle-opencms-sessions"));
		servletContext.log("handle-opencms-sessions=" + isHandleOpencmsSessions);

		// Lets other code clear the cache by service id; destroy removes the registration.
		GlobalServices.register(SERVICE_ID_CLEAR_CACHE, new GlobalServices.Service() {

			@Override
			public Object call(//
					Map params) throws IOException {
				clearCache();
				return null;
			}
		});

		servletContext.log("cache filter initialized");
	}

	private static final String SERVICE_ID_CLEAR_CACHE = "com.evtavan.commons.servletfilters.CacheFilter.clearCacheService";

	@Override
	public void destroy() {
		GlobalServices.unregister(SERVICE_ID_CLEAR_CACHE);
		servletContext = null;
		if (yesCacheHeaderPatterns != null) {
			yesCacheHeaderPatterns.clear();
			yesCacheHeaderPatterns = null;
		}
		nocachePatterns = null;
		if (noCacheSessionPatterns != null) {
			noCacheSessionPatterns.clear();
			noCacheSessionPatterns = null;
		}
	}
}
