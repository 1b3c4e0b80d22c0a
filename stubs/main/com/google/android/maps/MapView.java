/*
 * Stand-in for the Google Maps Android API v1 add-on (maps.jar), which no registry serves:
 * a map view that draws no tiles. It keeps the centre, zoom level and overlays, draws the
 * overlays, lays out child views at their map points, and offers a tap to the overlays topmost
 * first. Map points and pixels are related by a flat projection: at zoom level z the whole
 * world is 256 * 2^z pixels wide, and the centre point sits in the middle of the view.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends ViewGroup {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final double WORLD_E6 = 360e6;

	private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());
	private final MapController controller = new MapController(this);
	private final Projection projection = new FlatProjection();
	private final int touchSlop;

	private volatile GeoPoint center = new GeoPoint(0, 0);
	private volatile int zoom = MIN_ZOOM;
	// a zoomToSpan asked for before the view had a size, applied once it has one
	private int pendingLatSpanE6;
	private int pendingLonSpanE6;
	private float downX;
	private float downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return controller;
	}

	/** The overlays, bottom first. The list is live: changes show at the next draw. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	void setCenter(GeoPoint point) {
		center = point;
		requestLayout();
		invalidate();
	}

	int setZoom(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		requestLayout();
		invalidate();
		return zoom;
	}

	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (latSpanE6 <= 0 && lonSpanE6 <= 0) {
			return;
		}
		if (getWidth() == 0 || getHeight() == 0) {
			pendingLatSpanE6 = latSpanE6;
			pendingLonSpanE6 = lonSpanE6;
			return;
		}
		int z = MAX_ZOOM;
		while (z > MIN_ZOOM && (latSpanE6 * pixelsPerE6(z) > getHeight()
				|| lonSpanE6 * pixelsPerE6(z) > getWidth())) {
			z--;
		}
		setZoom(z);
	}

	private static double pixelsPerE6(int zoomLevel) {
		return 256 * Math.pow(2, zoomLevel) / WORLD_E6;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0 && (pendingLatSpanE6 > 0 || pendingLonSpanE6 > 0)) {
			int latSpanE6 = pendingLatSpanE6;
			int lonSpanE6 = pendingLonSpanE6;
			pendingLatSpanE6 = 0;
			pendingLonSpanE6 = 0;
			zoomToSpan(latSpanE6, lonSpanE6);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point at = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params instanceof LayoutParams && ((LayoutParams) params).mode == LayoutParams.MODE_MAP
					&& ((LayoutParams) params).point != null) {
				LayoutParams mapParams = (LayoutParams) params;
				projection.toPixels(mapParams.point, at);
				x = at.x;
				y = at.y;
				switch (mapParams.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
				case Gravity.RIGHT:
					x -= w;
					break;
				case Gravity.CENTER_HORIZONTAL:
					x -= w / 2;
					break;
				}
				switch (mapParams.alignment & Gravity.VERTICAL_GRAVITY_MASK) {
				case Gravity.BOTTOM:
					y -= h;
					break;
				case Gravity.CENTER_VERTICAL:
					y -= h / 2;
					break;
				}
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		long when = SystemClock.uptimeMillis();
		Overlay[] drawn = overlays.toArray(new Overlay[0]);
		boolean again = false;
		for (Overlay overlay : drawn) {
			again |= overlay.draw(canvas, this, true, when);
		}
		for (Overlay overlay : drawn) {
			again |= overlay.draw(canvas, this, false, when);
		}
		super.dispatchDraw(canvas);
		if (again) {
			postInvalidate();
		}
	}

	/** A touch that goes up near where it went down is a tap at that point of the map. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
				tap(projection.fromPixels((int) event.getX(), (int) event.getY()));
			}
			break;
		}
		return true;
	}

	private boolean tap(GeoPoint point) {
		Overlay[] tapped = overlays.toArray(new Overlay[0]);
		for (int i = tapped.length - 1; i >= 0; i--) {
			if (tapped[i].onTap(point, this)) {
				return true;
			}
		}
		return false;
	}

	private class FlatProjection implements Projection {

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			GeoPoint c = center;
			double scale = pixelsPerE6(zoom);
			out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - c.getLongitudeE6()) * scale);
			out.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - c.getLatitudeE6()) * scale);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			GeoPoint c = center;
			double scale = pixelsPerE6(zoom);
			return new GeoPoint((int) Math.round(c.getLatitudeE6() - (y - getHeight() / 2.0) / scale),
					(int) Math.round(c.getLongitudeE6() + (x - getWidth() / 2.0) / scale));
		}
	}

	/** Places a child view at a map point; alignment says which part of the view sits on it. */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		public static final int MODE_MAP = 0;

		public int mode = MODE_MAP;
		final GeoPoint point;
		final int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
