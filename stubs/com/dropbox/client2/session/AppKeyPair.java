package com.dropbox.client2.session;

/**
 * Stand-in for the Dropbox Android SDK's app key and secret; nothing is sent anywhere.
 */
public class AppKeyPair {
	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
