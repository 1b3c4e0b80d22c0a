/*
 * Stand-in for the legacy Facebook Android SDK class com.facebook.android.FacebookError, whose
 * service cannot be reached from a run: an error answer from the Facebook stand-in.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
