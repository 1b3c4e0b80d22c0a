/*
 * Stand-in for the Google Maps Android API v1 add-on (maps.jar), which no registry serves:
 * one marked point of an ItemizedOverlay, with its title and snippet.
 */
package com.google.android.maps;

public class OverlayItem {

	private final GeoPoint point;
	private final String title;
	private final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
