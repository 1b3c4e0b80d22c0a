package ie.velvinor.lx.util;

import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import ie.velvinor.lx.overlays.OutAndAboutOverlay;
import ie.velvinor.lx.overlays.travelbee.TravelBeeOverlay;

import java.math.BigDecimal;
import java.util.List;

public class MapUtils {

	/**
	 * Zooms in on arrays of GeoPoints from current location.
	 * 
	 * @param mapView
	 *            a handle to an open mapView
	 */
	public static void zoomToSpan(final MapView mapView) {

		MapController mc = mapView.getController();

		List<Overlay> overlays = mapView.getOverlays();
		// get centerpoint
		int smallestLatitude = 81 * 1000000;
		int largestLatitude = -81 * 1000000;
		int smallestLongitude = 181 * 1000000;
		int largestLongitude = -181 * 1000000;

		for (int i = 0; i < overlays.size(); i++) {
			GeoPoint geo = null;
			Overlay overlay = overlays.get(i);
			if (overlay instanceof OutAndAboutOverlay
					|| overlay instanceof TravelBeeOverlay) {
				// Only the first item of each itemized overlay takes part.
				OverlayItem item = ((ItemizedOverlay) overlay).getItem(0);
				geo = item.getPoint();
			} else if (overlay instanceof MyLocationOverlay) {
				geo = ((MyLocationOverlay) overlay).getMyLocation();
			}

			if (geo == null) {
				continue;
			}

			double longitude = geo.getLongitudeE6();
			double latitude = geo.getLatitudeE6();

			if (smallestLatitude > latitude) {
				smallestLatitude = (int) latitude;
			}
			if (largestLatitude < latitude) {
				largestLatitude = (int) latitude;
			}
			if (smallestLongitude > longitude) {
				smallestLongitude = (int) longitude;
			}
			if (largestLongitude < longitude) {
				largestLongitude = (int) longitude;
			}
		}

		// With no point found the map stays as it was.
		if (smallestLatitude > largestLatitude) {
			return;
		}

		// Integer division happens before the widening to double, so the center is truncated.
		// 53349800 and 53349805 give 53349802.
		double lng = (smallestLongitude + largestLongitude) / 2;
		double lat = (smallestLatitude + largestLatitude) / 2;
		GeoPoint gcenter = new GeoPoint((int) lat, (int) lng);
		int spanLat = largestLatitude - smallestLatitude;
		int spanLong = largestLongitude - smallestLongitude;

		mc.animateTo(gcenter);

		// This counts overlays, not points found, so a single overlay of any kind that gives a point
		// gets the fixed zoom 17.
		if ((overlays != null) && (overlays.size() == 1)) {
			mc.setZoom(17);
		} else {
			mc.zoomToSpan(spanLat, spanLong);
		}

		mapView.invalidate();
	}

	/**
	 * Zooms in on arrays of GeoPoints but doesn't include the user.
	 * 
	 * @param mapView
	 *            a handles to an open mapView
	 */
	public static void zoomToSpanIgnoringUserLocation(final MapView mapView) {

		MapController mc = mapView.getController();

		List<Overlay> overlays = mapView.getOverlays();
		// get centerpoint
		int smallestLatitude = 81 * 1000000;
		int largestLatitude = -81 * 1000000;
		int smallestLongitude = 181 * 1000000;
		int largestLongitude = -181 * 1000000;

		for (int i = 0; i < overlays.size(); i++) {
			GeoPoint geo = null;
			Overlay overlay = overlays.get(i);
			if (overlay instanceof OutAndAboutOverlay
					|| overlay instanceof TravelBeeOverlay) {
				OverlayItem item = ((ItemizedOverlay) overlay).getItem(0);
				// Only these two overlay types are read, so the user's position never widens the
				// span.
				geo = item.getPoint();
			}

			if (geo == null) {
				continue;
			}

			double longitude = geo.getLongitudeE6();
			double latitude = geo.getLatitudeE6();

			if (smallestLatitude > latitude) {
				smallestLatitude = (int) latitude;
			}
			if (largestLatitude < latitude) {
				largestLatitude = (int) latitude;
			}
			if (smallestLongitude > longitude) {
				smallestLongitude = (int) longitude;
			}
			if (largestLongitude < longitude) {
				largestLongitude = (int) longitude;
			}
		}

		// With no point found the map stays as it was.
		if (smallestLatitude > largestLatitude) {
			return;
		}

		double lng = (smallestLongitude + largestLongitude) / 2;
		double lat = (smallestLatitude + largestLatitude) / 2;
		GeoPoint gcenter = new GeoPoint((int) lat, (int) lng);
		int spanLat = largestLatitude - smallestLatitude;
		int spanLong = largestLongitude - smallestLongitude;

		mc.animateTo(gcenter);

		if ((overlays != null) && (overlays.size() == 1)) {
			mc.setZoom(17);
		} else {
			mc.zoomToSpan(spanLat, spanLong);
		}

		mapView.invalidate();
	}

	/**
	 * Compares the coordinates for your current location in distance to the
	 * coordinates provided. It is essentially the same as calculating the
	 * distance between two points.
	 * 
	 * @param currentLocation
	 *            The current coordinates
	 * @param targetLatitude
	 * @param targetLongitude
	 * @param unit
	 *            "k" for kilometres, otherwise miles
	 * @return
	 */
	public static BigDecimal calculateDistanceFromMe(Location currentLocation,
			String targetLatitude, String targetLongitude, String unit) {
		
		// The provider name only labels this Location. Bad coordinate strings make parseDouble
		// throw.
		Location targetLocation = new Location("network");
		targetLocation.setLatitude(Double.parseDouble(targetLatitude));
		targetLocation.setLongitude(Double.parseDouble(targetLongitude));

		return calculateMetricValue(currentLocation.distanceTo(targetLocation), unit);
	}

	private static BigDecimal calculateMetricValue(float distance, String unit) {

		BigDecimal dmeters = new BigDecimal(distance);
		BigDecimal divider = null;

		if ("k".equalsIgnoreCase(unit)) {
			divider = new BigDecimal("1000");
		} else {
			// 1609.344 metres per statute mile. The result keeps one decimal, rounding half up:
			// 2550 m in "k" gives 2.6.
			divider = new BigDecimal("1609.344");
		}

		return dmeters.divide(divider, 1, BigDecimal.ROUND_HALF_UP);
	}
	
}
