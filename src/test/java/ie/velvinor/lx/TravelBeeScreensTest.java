/*
 * Robolectric tests that drive the TravelBee screens: sign-in, the itinerary tabs, the itinerary
 * map with its pins, list and filter panels, place detail, and itineraries with no places or only
 * one. Each test builds its path from the helpers at the bottom. travelBee() picks "My Trips" and
 * waits for the login form, signedIn() logs in and answers the location question, tab() starts a
 * tab's screen from its intent, and itineraryMap() opens an itinerary and waits. Rows and screen
 * texts are read as visible text, pins are read from the map's overlays, and loading counts as
 * over once the latest dialog is no longer a showing ProgressDialog.
 */
package ie.velvinor.lx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import aldalin.mobile.R;

import com.facebook.android.Facebook;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import ie.velvinor.lx.overlays.travelbee.TravelBeeOverlay;
import ie.velvinor.lx.util.SharedPreferenceUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lxstub.LXStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TravelBeeScreensTest {

	/** A wrong password, then Facebook; the right password is signedIn()'s. */
	@Test
	public void signIn() throws Exception {
		Activity travelBee = travelBee();
		assertEquals(View.GONE, travelBee.findViewById(android.R.id.tabhost).getVisibility());
		logIn(travelBee, "demo", "demo12");
		// The wrong password brings up a titled failure dialog and stores no token, so token()
		// still returns null.
		assertEquals("Login failed", shadowOf(dialog()).getTitle());
		assertNull(token(travelBee));
		// The failure dialog is dismissed before the Facebook path, which then raises its own
		// dialogs.
		dialog().dismiss();

		// The Facebook sign-in is set to succeed before its image is clicked.
		Facebook.acceptSignIn(true);
		travelBee.findViewById(R.id.authFacebookConnectImage).performClick();
		AppRun.until(() -> !loading());
		// A successful sign-in is followed by the location question, and here it is refused.
		answer(false);
		assertNotNull(token(travelBee));
		// After sign-in the login form is no longer in the view tree, and the tab host turns from
		// GONE to VISIBLE.
		assertNull(travelBee.findViewById(R.id.loginUsername));
		assertEquals(View.VISIBLE, travelBee.findViewById(android.R.id.tabhost).getVisibility());
		assertEquals("Concierge", tab(travelBee, "Concierge").getIntent().getStringExtra("tab"));
	}

	@Test
	public void itineraryListsAndLogout() throws Exception {
		Activity travelBee = signedIn(false);
		Activity personal = tab(travelBee, "Personal");
		// The row shows the trip name cut to a fixed width, as in "Paris in Spring with Frie",
		// while the started intent at 87 carries the full name.
		assertEquals("LX | Upcoming trips | Dublin Weekend | May 3 - May 5 | Past trips | Galway Day Trip | Aug 20 - ?", AppRun.shows(personal));
		Activity friend = tab(travelBee, "Friend");
		assertEquals("LX | Anna Walsh | Paris in Spring with Frie | Apr 12 - Apr 15", AppRun.shows(friend));

		row(friend, R.id.itineraryListingsLayout, "Paris in Spring with Frie").performClick();
		// The friend's itinerary opens the map screen with the itinerary id, full name and friend
		// list as intent extras.
		Intent map = shadowOf(friend).getNextStartedActivity();
		assertEquals("201", map.getStringExtra("iid"));
		assertEquals("Paris in Spring with Friends", map.getStringExtra("itineraryName"));
		assertEquals("anna", map.getStringExtra("fb_friends_list"));

		// Logout from the menu brings back the login form and clears the stored token.
		Activity loggedOut = AppRun.pick(personal, "Logout");
		AppRun.until(() -> loggedOut.findViewById(R.id.loginUsername) != null);
		assertNull(token(loggedOut));
	}

	@Test
	public void itineraryMapAndLogout() throws Exception {
		// Location is allowed here, so the user's fix is set near the city centre before the map
		// opens.
		Activity map = itineraryMap(tab(signedIn(true), "Personal"), "Dublin Weekend");
		MapView mapView = (MapView) map.findViewById(R.id.travelBeeMapView);
		assertEquals("Dublin Weekend", ((TextView) map.findViewById(R.id.itineraryName)).getText().toString());
		// the bus tour has no position: it is not on the map
		Map<String, TravelBeeOverlay> pins = pins(mapView);
		assertEquals(Arrays.asList("Quayside Kitchen", "City Gallery", "The Cobbled Yard", "Green Square Park", "Anchor Inn", "Castle Library"),
				new ArrayList<String>(pins.keySet()));
		// The first pixel of each pin's marker differs by place type, so two places of different
		// types are compared by that pixel.
		assertEquals(0xFFC0392B, pinColour(pins.get("Quayside Kitchen")));
		assertEquals(0xFF7D5A2B, pinColour(pins.get("Anchor Inn")));
		// Every pin projects to a pixel inside the map's width and height, so the initial zoom
		// fits all the places.
		for (TravelBeeOverlay pin : pins.values()) {
			Point at = mapView.getProjection().toPixels(pin.getItem(0).getPoint(), null);
			assertTrue(at.x >= 0 && at.x <= mapView.getWidth() && at.y >= 0 && at.y <= mapView.getHeight());
		}
		assertTrue(mapView.getZoomLevel() >= 12);

		tapPin(mapView, pins.get("City Gallery"));
		assertTrue(AppRun.shows(map).endsWith("City Gallery | Merrion Square West, Dublin 2"));

		// the list A to Z with the distances (none without a position); a place opens on the map
		map.findViewById(R.id.titleRight).performClick();
		map.findViewById(R.id.azToggle).performClick();
		assertEquals(Arrays.asList("Anchor Inn 1.2km", "Castle Library 0.9km", "City Gallery 1.1km", "Green Square Park 1.3km", "Hop-on Bus Tour",
				"Quayside Kitchen 0.4km", "The Cobbled Yard 1.2km"), rows(map, R.id.placesListingLayout));
		// Picking a place in the list returns to the map with that place's balloon, and the list
		// button shows again.
		row(map, R.id.placesListingLayout, "Anchor Inn").performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.titleRight).getVisibility());
		assertTrue(AppRun.shows(map).endsWith("Anchor Inn | 20 Bridge Street, Dublin 8"));

		// buzzMe makes the map unclickable while the device vibrates, and the test waits until the
		// map is clickable again, when the vibration has stopped.
		map.findViewById(R.id.buzzMe).performClick();
		assertFalse(mapView.isClickable());
		Vibrator vibrator = (Vibrator) map.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		AppRun.until(() -> mapView.isClickable());
		assertFalse(shadowOf(vibrator).isVibrating());

		Activity loggedOut = AppRun.pick(map, "Logout");
		AppRun.until(() -> loggedOut.findViewById(R.id.loginUsername) != null);
		assertNull(token(loggedOut));
	}

	@Test
	public void placeDetail() throws Exception {
		Activity map = itineraryMap(tab(signedIn(false), "Personal"), "Dublin Weekend");

		// A place without a rating shows "Not rated", an image and two condition rows.
		Activity notRated = placeDetail(map, "The Cobbled Yard");
		assertEquals("Dublin Weekend | The Cobbled Yard | Source: TravelBee community | Not rated | Address | 77 Market Street, Dublin 7 | Sessions every night from nine.",
				AppRun.shows(notRated));
		assertNotNull(((ImageView) notRated.findViewById(R.id.itineraryItemDetailImage)).getDrawable());
		assertEquals(2, ((ViewGroup) notRated.findViewById(R.id.conditionsLayout)).getChildCount());
		// The notes image swaps the description for the place's notes.
		notRated.findViewById(R.id.notesImage).performClick();
		assertEquals("Dublin Weekend | The Cobbled Yard | Session starts at nine", AppRun.shows(notRated));

		Activity rated = placeDetail(map, "Anchor Inn");
		// A rated place shows its star image instead of "Not rated" and has no notes image.
		assertEquals(View.VISIBLE, rated.findViewById(R.id.starRatingImage).getVisibility());
		assertFalse(AppRun.shows(rated).contains("Not rated"));
		assertEquals(View.GONE, rated.findViewById(R.id.notesImage).getVisibility());
	}

	@Test
	public void categoryAndConditionPanelsHideAndShowPins() throws Exception {
		Activity map = itineraryMap(tab(signedIn(false), "Personal"), "Dublin Weekend");
		MapView mapView = (MapView) map.findViewById(R.id.travelBeeMapView);

		// Turning "Pubs" off removes The Cobbled Yard and Anchor Inn, which leaves four of the six
		// pins.
		panel(map, R.id.tbCategorySelectButton, R.id.categorySelectRows, "Pubs");
		assertEquals(Arrays.asList("Quayside Kitchen", "City Gallery", "Green Square Park", "Castle Library"), new ArrayList<String>(pins(mapView).keySet()));
		panel(map, R.id.tbCategorySelectButton, R.id.categorySelectRows, "Pubs");
		assertEquals(6, pins(mapView).size());

		// a condition hides the places meeting any of its values
		panel(map, R.id.tbFilterSelectButton, R.id.filterSelectRows, "Access");
		assertEquals(Arrays.asList("Quayside Kitchen", "The Cobbled Yard", "Green Square Park", "Anchor Inn"), new ArrayList<String>(pins(mapView).keySet()));
		panel(map, R.id.tbFilterSelectButton, R.id.filterSelectRows, "Access");
		assertEquals(6, pins(mapView).size());

		// both: a place shows only when its category and its conditions are on
		panel(map, R.id.tbCategorySelectButton, R.id.categorySelectRows, "Pubs");
		panel(map, R.id.tbFilterSelectButton, R.id.filterSelectRows, "Access");
		assertEquals(Arrays.asList("Quayside Kitchen", "Green Square Park"), new ArrayList<String>(pins(mapView).keySet()));

		// another itinerary on the same screen lists only its own categories and conditions
		((TravelBeeMapActivity) map).travelBeeMapController.loadItineraryDetail("501", (TravelBeeMapActivity) map, null, mapView);
		AppRun.until(() -> !loading());
		assertEquals(Arrays.asList("Museums and galleries"), rows(map, R.id.categorySelectRows));
		assertEquals(Arrays.asList("Access", "Budget"), rows(map, R.id.filterSelectRows));

		// one with neither drops them and hides their buttons, back from the list too; a pin the
		// server lacks is asked for while loading only, and the default one shows
		LXStubServer server = LXStubServer.startDefault();
		AtomicInteger pinsAsked = new AtomicInteger();
		server.route("/travelbee/Content/Pins/", request -> {
			pinsAsked.incrementAndGet();
			return LXStubServer.Answer.notFound();
		});
		server.route("/travelbee/api/itinerary", request -> LXStubServer.Answer.json(200, "{\"name\":\"Supper\",\"categories\":[],\"filters\":[],"
				+ "\"places\":[{\"pid\":\"p1\",\"title\":\"Quayside Kitchen\",\"lat\":\"53.3465\",\"lon\":\"-6.2641\",\"category\":\"market\"}]}"));
		try {
			// The old overlays are cleared so that pins() sees only the new itinerary's single
			// pin.
			mapView.getOverlays().clear();
			((TravelBeeMapActivity) map).travelBeeMapController.loadItineraryDetail("601", (TravelBeeMapActivity) map, null, mapView);
			AppRun.until(() -> !loading());
			// The missing pin image is requested once during loading and not again when the map
			// redraws.
			assertEquals(1, pinsAsked.get());
			// The pin that could not be fetched falls back to tb_pin_default, compared by its
			// first pixel.
			assertEquals(((BitmapDrawable) map.getResources().getDrawable(R.drawable.tb_pin_default)).getBitmap().getPixel(0, 0),
					pinColour(pins(mapView).get("Quayside Kitchen")));
			assertEquals(Arrays.asList(), rows(map, R.id.categorySelectRows));
			assertEquals(Arrays.asList(), rows(map, R.id.filterSelectRows));
			// Opening the list and going back must not show the two panel buttons again.
			map.findViewById(R.id.titleRight).performClick();
			map.findViewById(R.id.titleLeft).performClick();
			assertFalse(map.findViewById(R.id.tbCategorySelectButton).isShown());
			assertFalse(map.findViewById(R.id.tbFilterSelectButton).isShown());
		} finally {
			// The customised server is stopped and the default one started again, so the reload
			// below and any later test see the standard routes.
			server.stop();
			LXStubServer.startDefault();
		}
		// and the next with conditions can sort by them again
		((TravelBeeMapActivity) map).travelBeeMapController.loadItineraryDetail("501", (TravelBeeMapActivity) map, null, mapView);
		AppRun.until(() -> !loading());
		assertTrue(map.findViewById(R.id.prefToggle).isEnabled());
		assertTrue(map.findViewById(R.id.tbFilterSelectButton).isShown());
	}

	@Test
	public void listSorts() throws Exception {
		Activity map = itineraryMap(tab(signedIn(false), "Personal"), "Dublin Weekend");
		map.findViewById(R.id.titleRight).performClick();
		// The list opens grouped by category, with the category names in alphabetical order.
		assertEquals(Arrays.asList("Museums and galleries", "Parks", "Pubs", "Restaurants", "Tours"), rows(map, R.id.placesSortedByLayout));

		// Choosing A to Z unchecks the distance toggle and shows the flat place list.
		map.findViewById(R.id.azToggle).performClick();
		assertFalse(((ToggleButton) map.findViewById(R.id.distanceToggle)).isChecked());
		assertEquals("Anchor Inn", rows(map, R.id.placesListingLayout).get(0));
		assertTrue(map.findViewById(R.id.placesListingLayout).isShown());

		// Sorting by date lists the itinerary's days as rows, and picking one lists that day's
		// places.
		map.findViewById(R.id.dateToggle).performClick();
		assertTrue(map.findViewById(R.id.placesSortedByLayout).isShown());
		assertEquals(Arrays.asList("2012-05-03", "2012-05-04", "2012-05-05"), rows(map, R.id.placesSortedByLayout));
		row(map, R.id.placesSortedByLayout, "2012-05-05").performClick();
		// a place without a position opens its detail instead of the map
		row(map, R.id.placesListingLayout, "Hop-on Bus Tour").performClick();
		assertEquals("p7", shadowOf(map).getNextStartedActivity().getStringExtra("place_id"));
		map.findViewById(R.id.titleLeft).performClick();

		// prefToggle groups by condition, and picking "Family" lists the two places that carry it.
		map.findViewById(R.id.prefToggle).performClick();
		row(map, R.id.placesSortedByLayout, "Family").performClick();
		assertEquals(Arrays.asList("Green Square Park", "Hop-on Bus Tour"), rows(map, R.id.placesListingLayout));
	}

	@Test
	public void itineraryWithoutPlacesAndTours() throws Exception {
		Activity travelBee = signedIn(false);
		Activity community = tab(travelBee, "Community");
		// An itinerary with no places shows "Nothing to show", and its OK button finishes the map
		// screen.
		Activity empty = itineraryMap(community, "Cork Food Trail");
		assertEquals("Nothing to show", shadowOf(dialog()).getTitle());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.run(100);
		assertTrue(empty.isFinishing());

		// a tour needs two places: with one the map stays clickable
		Activity walk = itineraryMap(community, "Wicklow Walks");
		walk.findViewById(R.id.buzzMe).performClick();
		assertTrue(walk.findViewById(R.id.travelBeeMapView).isClickable());
	}

	/** The TravelBee tab of a started app, picked from the menu once the configured menu is there. */
	private static Activity travelBee() throws Exception {
		Activity travelBee = AppRun.pick(AppRun.openApp(), "My Trips");
		AppRun.until(() -> travelBee.findViewById(R.id.loginUsername) != null);
		return travelBee;
	}

	/** The TravelBee tab of a started app, signed in as demo, the location allowed or not. */
	private static Activity signedIn(boolean allowLocation) throws Exception {
		Activity travelBee = travelBee();
		logIn(travelBee, "demo", "demo123");
		assertNotNull(token(travelBee));
		answer(allowLocation);
		if (allowLocation) {
			// A network fix near the city centre is given to the app, and the test waits for the
			// load it starts.
			AppRun.beAt(travelBee, LocationManager.NETWORK_PROVIDER, 53.3498, -6.2603);
			AppRun.until(() -> !loading());
		}
		return travelBee;
	}

	private static void logIn(Activity travelBee, String user, String password) {
		((EditText) travelBee.findViewById(R.id.loginUsername)).setText(user);
		((EditText) travelBee.findViewById(R.id.loginPassword)).setText(password);
		travelBee.findViewById(R.id.authLoginImage).performClick();
		AppRun.until(() -> !loading());
	}

	/** The tab's screen, started as the tab host starts it. */
	private static Activity tab(Activity travelBee, String tab) {
		TabHost tabHost = (TabHost) travelBee.findViewById(android.R.id.tabhost);
		// The tab's content intent is taken from the tab spec and started directly, so the test
		// gets the tab's activity object.
		return AppRun.start(shadowOf(shadowOf(tabHost).getSpecByTag(tab)).getContentAsIntent());
	}

	private static Activity itineraryMap(Activity tab, String name) {
		row(tab, R.id.itineraryListingsLayout, name).performClick();
		// AppRun.next returns the screen that the row click started from the tab.
		Activity map = AppRun.next(tab);
		AppRun.until(() -> !loading());
		return map;
	}

	private static Activity placeDetail(Activity map, String place) {
		MapView mapView = (MapView) map.findViewById(R.id.travelBeeMapView);
		tapPin(mapView, pins(mapView).get(place));
		// The info icon in the tapped pin's balloon starts the detail screen.
		AppRun.balloon(mapView).findViewById(R.id.balloonInfoIcon).performClick();
		Activity detail = AppRun.next(map);
		AppRun.until(() -> !loading());
		return detail;
	}

	/** Opens the panel, taps the row's check box and closes the panel, which redraws the map. */
	private static void panel(Activity map, int button, int rows, String label) {
		map.findViewById(button).performClick();
		// The check box is clicked inside the row found by its label, and clicking the panel
		// button again closes the panel.
		row(map, rows, label).findViewById(R.id.filterCheckBox).performClick();
		map.findViewById(button).performClick();
		AppRun.until(() -> !loading());
	}

	/**
	 * Each TravelBeeOverlay is keyed by its first item's title. If two pins share a title, the
	 * later overlay replaces the value, but the key stays at the position of the first.
	 */
	private static Map<String, TravelBeeOverlay> pins(MapView mapView) {
		Map<String, TravelBeeOverlay> pins = new LinkedHashMap<String, TravelBeeOverlay>();
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof TravelBeeOverlay) {
				pins.put(((TravelBeeOverlay) overlay).getItem(0).getTitle(), (TravelBeeOverlay) overlay);
			}
		}
		return pins;
	}

	private static int pinColour(TravelBeeOverlay pin) throws Exception {
		// The marker is read through reflection on ItemizedOverlay's private defaultMarker field.
		// This throws if the marker is not a BitmapDrawable.
		Field marker = ItemizedOverlay.class.getDeclaredField("defaultMarker");
		marker.setAccessible(true);
		return ((BitmapDrawable) marker.get(pin)).getBitmap().getPixel(0, 0);
	}

	private static void tapPin(MapView mapView, TravelBeeOverlay pin) {
		// The pin's geo point is projected to screen pixels and touched there, as a user would tap
		// it.
		Point at = mapView.getProjection().toPixels(pin.getItem(0).getPoint(), null);
		AppRun.touch(mapView, at.x, at.y);
	}

	/** The texts of each row, joined by spaces. */
	private static List<String> rows(Activity screen, int rowsId) {
		List<String> rows = new ArrayList<String>();
		ViewGroup group = (ViewGroup) screen.findViewById(rowsId);
		// Each direct child is one row. Its joined text ends with a space, which trim() removes.
		for (int i = 0; i < group.getChildCount(); i++) {
			rows.add(text(group.getChildAt(i)).trim());
		}
		return rows;
	}

	/** The row of the list that shows the text: a child of the list, or a row of one of its groups. */
	private static View row(Activity screen, int listId, String text) {
		ViewGroup list = (ViewGroup) screen.findViewById(listId);
		// A child holding an itineraryListing group is searched row by row inside that group, and
		// a child without one is matched as a whole. The first row whose text contains the label
		// wins, so "Anchor Inn" also matches "Anchor Inn 1.2km ".
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup group = (ViewGroup) list.getChildAt(i).findViewById(R.id.itineraryListing);
			for (int j = 0; group != null && j < group.getChildCount(); j++) {
				if (text(group.getChildAt(j)).contains(text)) {
					return group.getChildAt(j);
				}
			}
			if (group == null && text(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		// If no row matches, the test fails naming the missing text.
		throw new AssertionError("no row " + text);
	}

	private static String text(View view) {
		// Views that are not VISIBLE add nothing, so hidden labels never match or appear in
		// rows().
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			// Each TextView adds its text and a space, and groups join their children depth first.
			// For example, "Anchor Inn" and "1.2km" give "Anchor Inn 1.2km ".
			return ((TextView) view).getText() + " ";
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text.append(text(((ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}

	private static boolean loading() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the latest alert dialog is checked. Once any other dialog has opened later, this
		// returns false even if an older progress dialog is still showing.
		return dialog instanceof ProgressDialog && dialog.isShowing();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Answers the location question: allow (the positive button) or not. */
	private static void answer(boolean allow) {
		// The title is checked first, so a different dialog fails here instead of having the wrong
		// button clicked.
		assertEquals("Use your location?", shadowOf(dialog()).getTitle());
		dialog().getButton(allow ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRun.run(300);
	}

	private static String token(Context context) {
		// Returns null when no TravelBee token is stored, which is the signed-out state the tests
		// assert.
		return SharedPreferenceUtil.getInstance(context).getString(TravelBeeActivity.TB_TOKEN, null);
	}
}
