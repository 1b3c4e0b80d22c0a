/*
 * Stand-in for the Google Analytics SDK for Android v1 (libGoogleAnalytics.jar), which no registry
 * serves and whose collection service is shut down: a tracker kept in memory. Page views wait in
 * a queue until dispatch() takes them; nothing is sent anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	private final List<String> pending = new ArrayList<String>();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	/** Starts a session under the account id, which is not kept: nothing is sent. */
	public synchronized void start(String accountId, Context context) {
	}

	/** Queues a page view until the next dispatch. */
	public synchronized void trackPageView(String pageUrl) {
		pending.add(pageUrl);
	}

	/** Takes the queued page views, as if sent. */
	public synchronized boolean dispatch() {
		pending.clear();
		return true;
	}

	/** Ends the session. There is no dispatcher thread to stop; queued page views stay queued. */
	public synchronized void stop() {
	}
}
