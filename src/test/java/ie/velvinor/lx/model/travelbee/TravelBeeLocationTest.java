/*
 * Tests TravelBeeLocation: a stored fix is replaced only by a better last-known network fix, and
 * disabling or enabling background updates removes or registers the location listener. Each test
 * registers the instance from getInstance() with its own activity before calling it.
 */
package ie.velvinor.lx.model.travelbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class TravelBeeLocationTest {

	@Test
	public void keepsTheBetterFix() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TravelBeeLocation travelBeeLocation = TravelBeeLocation.getInstance();
		travelBeeLocation.registerTravelBeeWithLocationService(activity, new Object());
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		long now = System.currentTimeMillis();
		Location current = fix(now);
		// The current fix is set directly, so the comparison starts from a known location.
		travelBeeLocation.currentLocation = current;

		// five minutes older than the current fix: worse
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(now - 5 * 60 * 1000));
		travelBeeLocation.setCurrentLocationIfBetter();
		assertSame(current, travelBeeLocation.currentLocation);

		// The same position and accuracy, five minutes newer than the current fix, replace the
		// current fix.
		Location newer = fix(now + 5 * 60 * 1000);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, newer);
		travelBeeLocation.setCurrentLocationIfBetter();
		assertSame(newer, travelBeeLocation.currentLocation);
	}

	/** The map screen's pause stops the network updates and its resume starts them again. */
	@Test
	public void backgroundUpdatesStopAndStartAgain() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TravelBeeLocation travelBeeLocation = TravelBeeLocation.getInstance();
		travelBeeLocation.registerTravelBeeWithLocationService(activity, new Object());
		ShadowLocationManager locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		travelBeeLocation.disableBackgroundUpdates();
		// After disabling, no listener remains registered. Enabling then registers exactly one.
		assertEquals(0, locationManager.getRequestLocationUpdateListeners().size());
		travelBeeLocation.enableBackgroundUpdates();
		assertEquals(1, locationManager.getRequestLocationUpdateListeners().size());
	}

	private static Location fix(long time) {
		// Every fix shares one position and a 20 m accuracy, so only the time decides which is
		// better.
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(53.34);
		location.setLongitude(-6.26);
		location.setAccuracy(20);
		location.setTime(time);
		return location;
	}
}
