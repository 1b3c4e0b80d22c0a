/*
 * Stand-in for the Google Maps Android API v1 add-on (maps.jar), which no registry serves:
 * moves and zooms its MapView. Moves are immediate; there is no animation.
 */
package com.google.android.maps;

public final class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Centres the map on the point. */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** @return the zoom level now in force, after clamping to the map's range */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	/**
	 * Zooms so that the given spans fit in the view, keeping the centre. A span that is not
	 * positive has nothing to fit and is ignored.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.zoomToSpan(latSpanE6, lonSpanE6);
	}
}
