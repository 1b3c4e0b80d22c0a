package ie.velvinor.lx.util;

import android.app.Activity;

import ie.velvinor.lx.activities.ActivityController;
import ie.velvinor.lx.feeds.travelbee.TravelBeeConfigFeed;
import ie.velvinor.lx.model.travelbee.TravelBeeModel;

/**
 * Tracks TravelBee's page views to TravelBee's own analytics account, named by the TravelBee
 * configuration. The client's account gets the screens' page views from their base activity.
 */
public class TravelBeeAnalyticsTracker {

	/**
	 * Does nothing until the TravelBee configuration, with its account, has been loaded.
	 */
	public static void trackPageView(Activity activity, ActivityController activityController, String pagePath) {
		try {
			TravelBeeConfigFeed config = TravelBeeModel.getInstance(activity).getConfig();
			if (config != null && config.trackingCode != null) {
				activityController.trackPageView(pagePath, activity.getApplicationContext(), config.trackingCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
