package com.dropbox.client2.session;

/**
 * Stand-in for the Dropbox Android SDK's session type: only the access types that the app names.
 */
public interface Session {
	enum AccessType { DROPBOX }
}
