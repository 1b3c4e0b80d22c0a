package ie.velvinor.lx.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.math.BigDecimal;

/**
 * Listens for location updates from GPS and the network and keeps the best fix.
 */
public class LXLocationManager {

	private static final String TAG = "LXLocationManager";

	/** at most one update a minute, or after 50 metres */
	private static final long MIN_TIME = 60 * 1000;
	private static final float MIN_DISTANCE = 50;

	private static final LXLocationManager instance = new LXLocationManager();

	private volatile Location bestLocation;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			offer(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private LXLocationManager() {
	}

	public static LXLocationManager getInstance() {
		return instance;
	}

	/**
	 * Starts listening on the GPS and network providers, beginning with their last known fixes.
	 * Registering again only renews the requests.
	 */
	public void registerLocationServices(Context context) {
		LocationManager locationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return;
		}
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			try {
				if (locationManager.getProvider(provider) == null) {
					continue;
				}
				offer(locationManager.getLastKnownLocation(provider));
				locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, listener,
						Looper.getMainLooper());
			} catch (SecurityException e) {
				Log.w(TAG, "No permission for location provider " + provider);
			}
		}
	}

	private synchronized void offer(Location location) {
		if (location != null && LocationUtility.isBetterLocation(location, bestLocation)) {
			bestLocation = location;
		}
	}

	/** the latitude of the best fix in decimal degrees, or null without a fix */
	public String getLatitude() {
		Location location = bestLocation;
		return location == null ? null : BigDecimal.valueOf(location.getLatitude()).toPlainString();
	}

	/** the longitude of the best fix in decimal degrees, or null without a fix */
	public String getLongitude() {
		Location location = bestLocation;
		return location == null ? null : BigDecimal.valueOf(location.getLongitude()).toPlainString();
	}
}
