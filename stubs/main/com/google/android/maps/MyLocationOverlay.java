/*
 * Stand-in for the Google Maps Android API v1 add-on (maps.jar), which no registry serves:
 * the user's position on the map. While enabled it listens to the platform LocationManager
 * (GPS and network providers), keeps the last fix and draws a dot there.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final Context context;
	private final MapView mapView;
	private final List<LocationListener> listeners = new ArrayList<LocationListener>();
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GeoPoint myLocation;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
		paint.setColor(Color.BLUE);
	}

	/**
	 * Starts listening for fixes from the GPS and network providers.
	 *
	 * @return whether any provider is being listened to
	 */
	public synchronized boolean enableMyLocation() {
		if (!listeners.isEmpty()) {
			return true;
		}
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> available = locationManager.getAllProviders();
		for (String provider : PROVIDERS) {
			if (!available.contains(provider)) {
				continue;
			}
			LocationListener listener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					onFix(location);
				}
			};
			try {
				locationManager.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper());
				listeners.add(listener);
			} catch (SecurityException e) {
				// no location permission for this provider
			}
		}
		return !listeners.isEmpty();
	}

	/** Stops listening; the last fix is kept. */
	public synchronized void disableMyLocation() {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (LocationListener listener : listeners) {
			locationManager.removeUpdates(listener);
		}
		listeners.clear();
	}

	public boolean enableCompass() {
		return true;
	}

	public void disableCompass() {
	}

	/** The last fix, or null before the first one. Safe to call from any thread. */
	public synchronized GeoPoint getMyLocation() {
		return myLocation;
	}

	/**
	 * Runs the runnable on a background thread once there is a fix: at once if there is one
	 * already, else when the first arrives.
	 *
	 * @return whether it was started at once
	 */
	public boolean runOnFirstFix(Runnable runnable) {
		synchronized (this) {
			if (myLocation == null) {
				firstFixRunnables.add(runnable);
				return false;
			}
		}
		new Thread(runnable, "MyLocationOverlay first fix").start();
		return true;
	}

	private void onFix(Location location) {
		final List<Runnable> waiting;
		synchronized (this) {
			myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			waiting = new ArrayList<Runnable>(firstFixRunnables);
			firstFixRunnables.clear();
		}
		if (!waiting.isEmpty()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (Runnable runnable : waiting) {
						runnable.run();
					}
				}
			}, "MyLocationOverlay first fix").start();
		}
		if (mapView != null) {
			mapView.postInvalidate();
		}
	}

	/** Draws a dot at the last fix. */
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		GeoPoint location = getMyLocation();
		if (!shadow && location != null) {
			Point at = mapView.getProjection().toPixels(location, null);
			canvas.drawCircle(at.x, at.y, 8 * mapView.getResources().getDisplayMetrics().density, paint);
		}
		return false;
	}
}
