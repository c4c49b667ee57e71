/*
 * STAND-IN for OpenCms, a whole host program that is not rebuilt here. It holds only the calls
 * that CacheFilter makes by reflection (getSessionManager().getSessionInfo(id), then isExpired()
 * and getProject()), over a map from session id to that session's state that a test fills.
 * It is a test source only and never goes into the jar.
 */
package org.opencms.main;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class OpenCms {

	/**
	 * Session id to that session's info; a test fills it.
	 */
	public static final Map SESSIONS = Collections.synchronizedMap(new HashMap());

	private static final SessionManager SESSION_MANAGER = new SessionManager();

	public static SessionManager getSessionManager() {
		return SESSION_MANAGER;
	}

	public static final class SessionManager {

		public SessionInfo getSessionInfo(String sessionId) {
			return (SessionInfo) SESSIONS.get(sessionId);
		}
	}

	public static final class SessionInfo {

		private final int project;
		private final boolean expired;

		/**
		 * @param project
		 *            project the session works in; 1 is the online project.
		 * @param expired
		 *            whether the session has expired.
		 */
		public SessionInfo(int project, boolean expired) {
			this.project = project;
			this.expired = expired;
		}

		public int getProject() {
			return project;
		}

		public boolean isExpired() {
			return expired;
		}
	}

	private OpenCms() {
	}
}
