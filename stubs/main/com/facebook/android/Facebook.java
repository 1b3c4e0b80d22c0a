/*
 * Stand-in for the legacy Facebook Android SDK class com.facebook.android.Facebook, whose sign-in
 * and Graph API service cannot be reached from a run: a sign-in and posting service kept in
 * memory. A user signs in only after a run's own call to acceptSignIn(true); until then authorize
 * answers as if the user closed the sign-in dialog. What is posted through AsyncFacebookRunner is
 * kept in a list that posted() reads back.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Facebook {

	private static volatile boolean signInAccepted;
	private static final List<Post> posts = new ArrayList<Post>();

	private final String appId;
	private volatile String accessToken;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** Whether a later authorize signs the user in (true) or is cancelled by the user (false). */
	public static void acceptSignIn(boolean accept) {
		signInAccepted = accept;
	}

	/** Everything posted so far, oldest first. */
	public static List<Post> posted() {
		synchronized (posts) {
			return new ArrayList<Post>(posts);
		}
	}

	/**
	 * Signs the user in for the given permissions. On success the session becomes valid and the
	 * listener gets an empty Bundle.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if (!signInAccepted) {
			listener.onCancel();
			return;
		}
		accessToken = UUID.randomUUID().toString();
		listener.onComplete(new Bundle());
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	void clearSession() {
		accessToken = null;
	}

	/** Keeps a post and returns its id, made of the app id and the post's number. */
	String post(String graphPath, Bundle parameters) {
		synchronized (posts) {
			posts.add(new Post(graphPath, new Bundle(parameters)));
			return appId + "_" + posts.size();
		}
	}

	/** Answers of the sign-in dialog. */
	public interface DialogListener {

		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/** One Graph API request as it was made. */
	public static class Post {

		public final String graphPath;
		public final Bundle parameters;

		Post(String graphPath, Bundle parameters) {
			this.graphPath = graphPath;
			this.parameters = parameters;
		}
	}
}
