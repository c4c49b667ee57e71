package com.evtavan.commons.servletfilters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Collects the response body into a buffer instead of sending it to the client, so that
 * CacheFilter can store it and write it out itself. Status, headers, errors and redirects still
 * reach the wrapped response.
 */
public class CacheResponseWrapper extends HttpServletResponseWrapper {

	private final ByteArrayOutputStream buffer;
	private boolean responseOk = true;
	private ServletOutputStream outputStream;
	private PrintWriter writer;

	/**
	 * @param response
	 *            response that gets status and headers.
	 * @param buffer
	 *            stream that gets the body.
	 */
	public CacheResponseWrapper(HttpServletResponse response, ByteArrayOutputStream buffer) {
		super(response);
		this.buffer = buffer;
	}

	/**
	 * @return true while the response stays 200, false after another status, an error or a
	 *         redirect.
	 */
	public boolean isResponseOk() {
		return responseOk;
	}

	@Override
	public void setStatus(int sc) {
		responseOk &= (sc == SC_OK);
		super.setStatus(sc);
	}

	@Override
	public void sendError(int sc) throws IOException {
		responseOk = false;
		super.sendError(sc);
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		responseOk = false;
		super.sendError(sc, msg);
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		responseOk = false;
		super.sendRedirect(location);
	}

	@Override
	public ServletOutputStream getOutputStream() {
		if (outputStream == null) {
			outputStream = new ServletOutputStream() {

				@Override
				public void write(int b) {
					buffer.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) {
					buffer.write(b, off, len);
				}

				@Override
				public boolean isReady() {
					return true;
				}

				@Override
				public void setWriteListener(WriteListener writeListener) {
					throw new UnsupportedOperationException("non-blocking output is not cached");
				}
			};
		}
		return outputStream;
	}

	/**
	 * The writer encodes in the response's character encoding and flushes after every write and
	 * line separator, so that the whole body is in the buffer when the chain returns.
	 */
	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			writer = new PrintWriter(new OutputStreamWriter(buffer, getCharacterEncoding()), true) {

				@Override
				public void write(int c) {
					super.write(c);
					flush();
				}

				@Override
				public void write(char[] buf, int off, int len) {
					super.write(buf, off, len);
					flush();
				}

				@Override
				public void write(String s, int off, int len) {
					super.write(s, off, len);
					flush();
				}
			};
		}
		return writer;
	}
}
