/*
 * Stand-in for the Google Analytics SDK for Android v1 (libGoogleAnalytics.jar), which no registry
 * serves and whose collection service is shut down: a tracker that accepts page views and sends
 * nothing anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	/** Starts a session under the account id, which is not kept: nothing is sent. */
	public void start(String accountId, Context context) {
	}

	/** Accepts a page view; nothing is kept or sent. */
	public void trackPageView(String pageUrl) {
	}

	/** Sends nothing; answers true as if the page views were sent. */
	public boolean dispatch() {
		return true;
	}

	/** Ends the session. There is no dispatcher thread to stop. */
	public void stop() {
	}
}
