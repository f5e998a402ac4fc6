package com.dropbox.client2;

import com.dropbox.client2.session.Session;

/**
 * Stand-in for the Dropbox Android SDK's API object (a sign-in service, not served by Maven
 * Central): it only hands back the session it was built with and reaches no server.
 */
public class DropboxAPI<SESS_T extends Session> {
	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}
}
