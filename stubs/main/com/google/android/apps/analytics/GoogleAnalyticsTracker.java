/*
 * Stand-in for the Google Analytics SDK for Android v1 (libGoogleAnalytics.jar), which no registry
 * serves and whose collection service is shut down: a tracker kept in memory. Page views wait in
 * a queue until dispatch() sends them, here to the list that dispatched() reads back.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	private String accountId;
	private final List<String> pending = new ArrayList<String>();
	private final List<String> dispatched = new ArrayList<String>();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	/** Starts a session that tracks under the account id. */
	public synchronized void start(String accountId, Context context) {
		this.accountId = accountId;
	}

	/** Queues a page view until the next dispatch. */
	public synchronized void trackPageView(String pageUrl) {
		pending.add(pageUrl);
	}

	/** Sends the queued page views. */
	public synchronized boolean dispatch() {
		dispatched.addAll(pending);
		pending.clear();
		return true;
	}

	/** Ends the session. There is no dispatcher thread to stop; queued page views stay queued. */
	public synchronized void stop() {
	}

	/** The account id of the last session started, or null before the first. */
	public synchronized String getAccountId() {
		return accountId;
	}

	/** Every page view sent so far, oldest first. */
	public synchronized List<String> dispatched() {
		return new ArrayList<String>(dispatched);
	}
}
