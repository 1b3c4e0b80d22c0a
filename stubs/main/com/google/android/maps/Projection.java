/*
 * Stand-in for the Google Maps Android API v1 add-on (maps.jar), which no registry serves:
 * converts between map points and the map view's pixels.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/** Fills out (a new Point when null) with the pixel of in, relative to the map view. */
	Point toPixels(GeoPoint in, Point out);

	/** The map point under the given pixel of the map view. */
	GeoPoint fromPixels(int x, int y);
}
