/*
 * Stand-in for the Google Maps Android API v1 add-on (maps.jar), which no registry serves:
 * an overlay of marked points. populate() takes a snapshot of the subclass's items; the
 * overlay draws the marker at each item and turns a tap on an item's marker into onTap(index).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the marker's bounds so that its centre sits on the item's point. */
	protected static Drawable boundCenter(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return marker;
	}

	/** Reads size() and createItem(i) again; call it after each change to the items. */
	protected final void populate() {
		int n = size();
		List<Item> snapshot = new ArrayList<Item>(n);
		for (int i = 0; i < n; i++) {
			snapshot.add(createItem(i));
		}
		items = snapshot;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** The item at the position, as read by the last populate(). */
	public final Item getItem(int position) {
		return items.get(position);
	}

	/** A tap on the item at the index. */
	protected boolean onTap(int index) {
		return false;
	}

	/** Finds the item nearest the point whose marker the tap hits and passes its index to onTap(int). */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		List<Item> tapped = items;
		Point tap = mapView.getProjection().toPixels(point, null);
		Point at = new Point();
		int hit = -1;
		double hitDistance = 0;
		for (int i = 0; i < tapped.size(); i++) {
			mapView.getProjection().toPixels(tapped.get(i).getPoint(), at);
			double distance = Math.hypot(at.x - tap.x, at.y - tap.y);
			boolean onMarker = defaultMarker != null && defaultMarker.getBounds().contains(tap.x - at.x, tap.y - at.y);
			if (onMarker && (hit < 0 || distance < hitDistance)) {
				hit = i;
				hitDistance = distance;
			}
		}
		return hit >= 0 && onTap(hit);
	}

	/** Draws the marker at each item's point; there is no shadow. */
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		if (shadow || defaultMarker == null) {
			return false;
		}
		Point at = new Point();
		for (Item item : items) {
			mapView.getProjection().toPixels(item.getPoint(), at);
			canvas.save();
			canvas.translate(at.x, at.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
		return false;
	}
}
