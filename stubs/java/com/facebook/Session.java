/*
 * Stand-in for the Facebook SDK's Session: the state of the one sign-in of the app.
 */
package com.facebook;

public class Session {

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	static synchronized Session openActiveSession() {
		if (activeSession == null)
			activeSession = new Session();
		activeSession.state = SessionState.OPENED;
		return activeSession;
	}

	public SessionState getState() {
		return state;
	}

	void close() {
		state = SessionState.CLOSED;
	}
}
