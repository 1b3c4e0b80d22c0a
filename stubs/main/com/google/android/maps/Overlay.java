/*
 * Stand-in for the Google Maps Android API v1 add-on (maps.jar), which no registry serves:
 * something drawn over the map, which may take taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/**
	 * Draws this overlay; MapView calls it with shadow true and then false each frame.
	 *
	 * @return true to be drawn again at once
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		return false;
	}

	/**
	 * A tap at the given point. MapView offers a tap to its overlays topmost first and stops at
	 * the first that returns true.
	 */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
