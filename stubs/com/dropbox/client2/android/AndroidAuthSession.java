package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

/**
 * Stand-in for the Dropbox Android SDK's sign-in session. It reaches no server: it holds the token
 * it was given, starting a sign-in opens nothing, and so no sign-in ever succeeds.
 */
public class AndroidAuthSession implements Session {
	private final String accessToken;

	/**
	 * Drops the key pair the SDK keeps.
	 */
	public AndroidAuthSession(AppKeyPair appKeyPair, String accessToken) {
		this.accessToken = accessToken;
	}

	public void startOAuth2Authentication(Context context) {
	}

	public boolean authenticationSuccessful() {
		return false;
	}

	public String finishAuthentication() {
		throw new IllegalStateException("No sign-in has succeeded");
	}

	public String getOAuth2AccessToken() {
		return accessToken;
	}
}
