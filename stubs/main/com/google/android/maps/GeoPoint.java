/*
 * Stand-in for the Google Maps Android API v1 add-on (maps.jar), which no registry serves:
 * a point on the map in microdegrees (degrees * 1E6).
 */
package com.google.android.maps;

public class GeoPoint {

	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
