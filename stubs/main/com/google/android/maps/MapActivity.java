/*
 * Stand-in for the Google Maps Android API v1 add-on (maps.jar), which no registry serves:
 * the base Activity of screens that show a MapView. The lifecycle is the plain Activity's.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/** Whether the screen shows a route; required of every map screen. */
	protected abstract boolean isRouteDisplayed();
}
