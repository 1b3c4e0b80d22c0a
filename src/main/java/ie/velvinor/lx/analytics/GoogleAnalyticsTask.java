package ie.velvinor.lx.analytics;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import ie.velvinor.lx.util.ClientContext;
import ie.velvinor.lx.util.LXPropertiesUtil;

import java.io.IOException;

/**
 * Provides an AsyncTask to track events and page views on the Google Analytics Servers.
 */
public class GoogleAnalyticsTask extends AsyncTask{
	
	// reference to the tracker itself
	private GoogleAnalyticsTracker tracker;
	
	/**
	 * Class constructor.
	 */
	private GoogleAnalyticsTask(){
	}
	
	/**
	 * Creates a task that tracks a page view on the Google Analytics Server.
	 * 
	 * @return a new task to execute
	 */
	public static GoogleAnalyticsTask trackEventPageView(){
		// A new task is needed per page view, because an AsyncTask instance can execute only once.
		return new GoogleAnalyticsTask();
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
	 */
	protected Object doInBackground(Object... objects) {		
		// Expected arguments: objects[0] is the page path, objects[1] is a Context, and an
		// optional objects[2] overrides the tracking code.
		String trackingCode = null;
		// look for an injected tracking code, first
		if(objects.length == 3){
			Log.i("GoogleAnalyticsTask","Reading trackingCode from objects array.");
			// The override is read only when exactly three arguments are passed. A null third
			// argument falls through to the stored lookup.
			trackingCode = (String) objects[2];
			Log.i("GoogleAnalyticsTask","Using trackingCode "+ trackingCode + " from objects array.");
		}
		// look for a stored analytics key, if necessary
		if(trackingCode == null){
			String clientId = ClientContext.getInstance().getClientId();
			Log.i("GoogleAnalyticsTask", "Processing analytics task for client id "+ clientId);
			try {
				// If the lookup throws, trackingCode stays null and no page view is tracked.
				trackingCode = LXPropertiesUtil.getProperty(clientId, (Context) objects[1]);
				Log.i("GoogleAnalyticsTask", "Found tracking code "+ trackingCode + " for client id " + clientId);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
			
		// objects[1] must be a Context even when the code was injected, since start needs it.
		if (trackingCode != null){
			try{
				// get the singleton tracker
				tracker = GoogleAnalyticsTracker.getInstance();
				// start a new session
				tracker.start(trackingCode, (Context) objects[1]);
				Log.i("Google Analytics Tracker", "Tracking pageView "+ objects[0]+ " for "+ trackingCode);
				tracker.trackPageView((String) objects[0]);
				tracker.dispatch();
				Log.i("Google Analytics Tracker", "Tracking pageView "+ objects[0]+ " for "+ trackingCode + " DISPATCHED");
			}
			catch(Exception e){
				e.printStackTrace();
				Log.e("Google Analytics Tracker", "Failed to dispatch track pageView "+ objects[0]+ " for "+ trackingCode);
			}
		}
		else{
			Log.e("Google Analytics Tracker", "Tracking code is null. Skipping track request.");
		}
		
		return null;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	protected void onPostExecute(Object o) {

		super.onPostExecute(o);

		// The tracker is set only on the background thread once tracking begins, so stop runs only
		// when a session was started.
		if (tracker != null) {
			// clean up
			tracker.stop();
		}
	}
}
