/*
 * Starts an in-process Jetty with one servlet context that has sessions, so the filter tests run
 * their filters as they would under web.xml and talk to them over real HTTP. The constructor binds
 * a free port at once, so the port is known before filters get their init-params. The caller adds
 * filters and servlets, then starts and stops the server itself. Requests are made with
 * HttpURLConnection, which does not follow redirects, and the response body is read as UTF-8.
 */
package com.evtavan.commons.servletfilters;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.IO;

/**
 * A real servlet container for the filter tests: filters get their init-params as web.xml gives
 * them, and requests go over HTTP.
 */
class EmbeddedJetty {

	final Server server = new Server();
	/**
	 * SESSIONS gives the context a session handler, which the session tests need.
	 */
	final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
	final int port;

	EmbeddedJetty() throws IOException {
		// With no port set, the connector takes a free one when opened.
		ServerConnector connector = new ServerConnector(server);
		server.addConnector(connector);
		// bound now, so that an init-param can name the port
		connector.open();
		port = connector.getLocalPort();
		context.setContextPath("/");
		server.setHandler(context);
	}

	void filter(Class<? extends Filter> type, String path, String... initParams) {
		// Only REQUEST dispatches pass the filter, so a forward made by a filter does not run it
		// again.
		FilterHolder holder = context.addFilter(type, path, EnumSet.of(DispatcherType.REQUEST));
		// The init-params alternate between name and value. An odd count leaves the last name
		// without a value and throws.
		for (int i = 0; i < initParams.length; i += 2) {
			holder.setInitParameter(initParams[i], initParams[i + 1]);
		}
	}

	void servlet(Servlet servlet, String path) {
		context.addServlet(new ServletHolder(servlet), path);
	}

	/**
	 * Sends a request with the given header names and values; redirects are not followed.
	 */
	HttpURLConnection request(String method, String path, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		// Redirects are not followed, so tests can read the 302 and its Location header.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		// A POST must send a body; closing an empty output stream sends one of length zero.
		if ("POST".equals(method)) {
			connection.setDoOutput(true);
			connection.getOutputStream().close();
		}
		// Asking for the status sends the request now, so callers can read headers without reading
		// the body first.
		connection.getResponseCode();
		return connection;
	}

	String get(String path, String... headers) throws IOException {
		return body(request("GET", path, headers));
	}

	static String body(HttpURLConnection connection) throws IOException {
		// For a status of 400 or more the body comes from the error stream, which may be null when
		// there is none, and then "" is returned.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		return in == null ? "" : IO.toString(in, "UTF-8");
	}
}
