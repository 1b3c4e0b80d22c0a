/*
 * Tests BalloonItemizedOverlay through Pins, a minimal subclass. Tapping an item adds a balloon
 * view to the map and shows it, a tap on the balloon reports the item's index, a tap on another
 * overlay hides the first balloon, and hideBalloon hides its own. The second test checks that
 * MapUtils' zoom-to-span calls leave the centre and zoom alone when no pin has a point.
 */
package ie.velvinor.lx.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import aldalin.mobile.R;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import ie.velvinor.lx.AppRun;
import ie.velvinor.lx.util.MapUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BalloonItemizedOverlayTest {

	/**
	 * GeoPoint takes microdegrees, so 53343700 is 53.3437 degrees of latitude.
	 */
	private static final GeoPoint CASTLE = new GeoPoint(53343700, -6267500);
	private static final GeoPoint MUSEUM = new GeoPoint(53340400, -6254900);

	/** The smallest overlay: its items, and the balloon taps it is told of. */
	static class Pins extends BalloonItemizedOverlay<OverlayItem> {
		final List<OverlayItem> items = new ArrayList<OverlayItem>();
		final List<Integer> balloonTaps = new ArrayList<Integer>();

		Pins(Drawable marker, MapView mapView, OverlayItem... pins) {
			// boundCenter sets the marker's bounds so the marker is centred on its point.
			super(boundCenter(marker), mapView);
			for (OverlayItem pin : pins) {
				items.add(pin);
			}
			// populate() reads size() and createItem(), so it runs only after every item is added.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}

		@Override
		protected boolean onBalloonTap(int index, MapView mapView) {
			// The index is recorded, and returning true marks the balloon tap as handled.
			balloonTaps.add(index);
			return true;
		}
	}

	@Test
	public void aTappedItemOpensOneBalloonWhichHidesAgain() {
		MapView mapView = new MapView(RuntimeEnvironment.getApplication(), null);
		Drawable marker = new BitmapDrawable(mapView.getResources(), Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		Pins sights = new Pins(marker, mapView, new OverlayItem(CASTLE, "Castle", "Dame St"),
				new OverlayItem(MUSEUM, "Museum", "Kildare St"));
		Pins hotels = new Pins(marker, mapView, new OverlayItem(new GeoPoint(53338000, -6259000), "Hotel", null));
		mapView.getOverlays().add(sights);
		mapView.getOverlays().add(hotels);

		assertTrue(sights.onTap(CASTLE, mapView));
		// The balloon is the map view's first child, added by the tap.
		View balloon = mapView.getChildAt(0);
		assertEquals(View.VISIBLE, balloon.getVisibility());
		assertEquals("Castle", ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText().toString());

		// A touch inside the balloon's inner layout reports the castle, item 0, to onBalloonTap.
		AppRun.touch(balloon.findViewById(R.id.balloon_inner_layout), 5, 5);
		assertEquals("the balloon tap names the castle", List.of(0), sights.balloonTaps);

		assertTrue(hotels.onTap(new GeoPoint(53338000, -6259000), mapView));
		assertEquals("another overlay's balloon closes this one", View.GONE, balloon.getVisibility());
		// The hotel overlay adds its own balloon as the map's second child.
		View hotelBalloon = mapView.getChildAt(1);
		assertEquals(View.VISIBLE, hotelBalloon.getVisibility());

		hotels.hideBalloon();
		assertEquals(View.GONE, hotelBalloon.getVisibility());
	}

	@Test
	public void aMapWithNoPointToShowStaysWhereItWas() {
		MapView mapView = new MapView(RuntimeEnvironment.getApplication(), null);
		mapView.getController().animateTo(CASTLE);
		mapView.getController().setZoom(15);
		// the user's position before its first fix
		mapView.getOverlays().add(new MyLocationOverlay(RuntimeEnvironment.getApplication(), mapView));

		MapUtils.zoomToSpan(mapView);
		// assertSame checks that the very same centre object remains, so neither call moved the
		// map. The zoom also stays at 15.
		assertSame(CASTLE, mapView.getMapCenter());
		MapUtils.zoomToSpanIgnoringUserLocation(mapView);
		assertSame(CASTLE, mapView.getMapCenter());
		assertEquals(15, mapView.getZoomLevel());
	}
}
