/*
 * Stand-in for the legacy Facebook Android SDK class com.facebook.android.AsyncFacebookRunner,
 * whose Graph API service cannot be reached from a run: runs requests against the Facebook
 * stand-in's session on a background thread and answers the listener there.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/** Ends the session; the listener gets "true". */
	public void logout(Context context, final RequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				facebook.clearSession();
				listener.onComplete("true", null);
			}
		}, "AsyncFacebookRunner logout").start();
	}

	/**
	 * Makes a Graph API request. With a valid session it is kept (see Facebook.posted()) and the
	 * listener gets {"id":"..."}; without one the listener gets a FacebookError.
	 */
	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!facebook.isSessionValid()) {
					listener.onFacebookError(new FacebookError("An active access token must be used"), state);
					return;
				}
				String id = facebook.post(graphPath, parameters);
				listener.onComplete("{\"id\":\"" + id + "\"}", state);
			}
		}, "AsyncFacebookRunner request").start();
	}

	/** Answers of a request, called on the runner's background thread. */
	public interface RequestListener {

		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}
}
