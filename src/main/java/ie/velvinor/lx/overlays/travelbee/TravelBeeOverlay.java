package ie.velvinor.lx.overlays.travelbee;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import ie.velvinor.lx.overlays.BalloonTapHandler;

import java.util.ArrayList;

/**
 * Ensures that only one balloon overlay can be shown at any one time
 * in the group of items.
 * 
 */
public class TravelBeeOverlay extends TravelBeeBalloonItemizedOverlay<OverlayItem> {
	
	private BalloonTapHandler balloonTapHandler;
	private boolean ignoreBalloonTap;
	private final ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
	private String overlayType;

	
	public TravelBeeOverlay(Drawable defaultMarker, MapView mapView, View.OnClickListener infoIconOnClickListener) {
		// Centre bounds match the balloon's default offset of 0.
		super(boundCenter(defaultMarker), mapView, infoIconOnClickListener);
	}
	
	public void addOverlay(OverlayItem overlay) {
		overlayItems.add(overlay);
		// populate must follow every change to the list so that ItemizedOverlay re-reads size and
		// createItem; adding n items populates n times.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlayItems.get(i);
	}

	@Override
	public int size() {
		return overlayItems.size();
	}
	
	/**
	 * Always draws the items without a shadow, whatever the requested pass.
	 */
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		return super.draw(canvas, mapView, false, when);
	}

	@Override
	protected boolean onBalloonTap(int index, MapView mapView) throws Exception {
		// An ignored tap is still reported as handled, so nothing else acts on it.
		if (!ignoreBalloonTap) {
			// Without a handler set, a no-op handler is created on first use and kept.
			if (balloonTapHandler == null) balloonTapHandler = getDefaultBalloonTapHandler();
			balloonTapHandler.handleTap(index, mapView);
		}

		return true;
	}
	
	/**
	 * Default handler that ignores the tap.
	 */
	private BalloonTapHandler getDefaultBalloonTapHandler() {
		return new BalloonTapHandler() {
			@Override
			public void handleTap(int overlayIndex, MapView mapView) throws Exception {
			}
		};
	}

	/**
	 * Right-pads the string to the given size if it is null or empty, or if it is
	 * shorter than the minimum field size and padding is forced.
	 * 
	 * @param s The string to be formatted
	 * @param size The size of the padded field
	 * @param minFieldSize The length below which padding is applied when forced
	 * @param forcePad flag signifying whether to pad strings shorter than the min field size
	 * @return The formatted string
	 */
	private String insertOrPadField(String s, int size, int minFieldSize, boolean forcePad) {
		return ((s == null || s.length() == 0 || (s.length() < minFieldSize && forcePad)) ? padRight(s, size) : s);
	}

	/**
	 * Formats a string to be right-padded (ie left-justified) with spaces. The size of the 
	 * field returned can be specified.
	 * 
	 * @param s string to be formatted
	 * @param n size of required field
	 */
	private String padRight(String s, int n) {
	     return String.format("%1$-" + n + "s", s);
	}
	
	public void setOverlayType(String overlayType) {
		this.overlayType = overlayType;
	}

	public String getOverlayType() {
		return overlayType;
	}

	public void setIgnoreBalloonTap(boolean ignoreBalloonTap) {
		this.ignoreBalloonTap = ignoreBalloonTap;
	}

	public void setBalloonTapHandler(BalloonTapHandler balloonTapHandler) {
		this.balloonTapHandler = balloonTapHandler;
	}
	
}
