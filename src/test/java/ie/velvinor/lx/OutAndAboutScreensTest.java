/*
 * Robolectric tests drive the app's three location tabs (Out and About, Places and Features)
 * through AppRun against the feeds served by LXStubServer. Each test opens a tab and waits for the
 * "Use your location?" dialog. It answers or leaves that dialog, often places the user with a
 * simulated GPS fix, then asserts on map pins, list rows, dialog text and which ViewFlipper child
 * is shown. The private helpers read state back out of the views: pins() walks the map's overlays,
 * rows() renders each adapter row, and tapPin, click and refine find their target by text or throw
 * an AssertionError naming it. The tests that stop LXStubServer start it again in a finally block,
 * so later tests find it running.
 */
package ie.velvinor.lx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import aldalin.mobile.R;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import ie.velvinor.lx.feeds.outandabout.OutAndAboutLocation;
import ie.velvinor.lx.overlays.OutAndAboutOverlay;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lxstub.LXStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Out and About, Places and Features tabs on the stand-in's feeds, with the user standing on
 * O'Connell Street where a test lets the app use the location.
 */
@RunWith(RobolectricTestRunner.class)
public class OutAndAboutScreensTest {

	@Test
	public void simpleMapShowsPinsByCategoryTheirDetailAndListsByDistance() throws Exception {
		// AppRun.pick gives back the screen opened for the named menu item, and its views are read
		// for the rest of the test.
		Activity map = AppRun.pick(AppRun.openApp(), "Out and About");
		MapView mapView = (MapView) map.findViewById(R.id.outAndAboutMapView);
		AppRun.until(() -> showing("Use your location?"));
		// These pins are read before the question is answered, so no "me" overlay exists yet and
		// only the two pins shown without a category are on the map.
		assertEquals("[Quayside Hotel, Quayside Docklands]", pins(mapView).toString());
		// GeoPoint coordinates are in microdegrees, so 53348700 is 53.3487 degrees.
		assertEquals(53348700, mapView.getMapCenter().getLatitudeE6());
		assertEquals(-6250500, mapView.getMapCenter().getLongitudeE6());
		assertEquals("Out and About | List | Culture | Food | Bar | Transport", AppRun.shows(map));
		answer(AlertDialog.BUTTON_POSITIVE);
		// The simple map adds and follows the user's position only while locate-me is on, so it is
		// switched on before the fix arrives.
		map.findViewById(R.id.locateMe).performClick();
		standOnOConnellStreet(map);
		// The "me" overlay is appended after the two pins already on the map.
		assertEquals("[Quayside Hotel, Quayside Docklands, me]", pins(mapView).toString());

		// Toggling a category appends its pins after those already present, and toggling it again
		// at the second click removes them and leaves the first three.
		map.findViewById(R.id.categoryFood).performClick();
		assertEquals("[Quayside Hotel, Quayside Docklands, me, Liffey Bistro, Harbour Chowder House]", pins(mapView).toString());
		tapPin(mapView, "Liffey Bistro");
		assertEquals("Liffey Bistro | 21 Ormond Quay Lower, Dublin 1", AppRun.shows(AppRun.balloon(mapView)));
		// A touch inside the balloon's inner layout opens the detail dialog, which is then read
		// back as the latest dialog.
		AppRun.touch(AppRun.balloon(mapView).findViewById(R.id.balloon_inner_layout), 1, 1);
		View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Liffey Bistro | 21 Ormond Quay Lower, Dublin 1 | 87 reviews | +353 1 555 0177 | table@liffeybistro.example"
				+ " | http://liffeybistro.example | Seasonal Irish cooking overlooking the Ha'penny Bridge.", AppRun.shows(detail));
		// A drawable on the rating image shows that the rating picture was set on the detail.
		assertNotNull(((ImageView) detail.findViewById(R.id.yelpRatingImage)).getDrawable());
		ShadowDialog.getLatestDialog().dismiss();
		map.findViewById(R.id.categoryFood).performClick();
		assertEquals("[Quayside Hotel, Quayside Docklands, me]", pins(mapView).toString());

		// titleRight switches the screen from the map to the category list.
		map.findViewById(R.id.titleRight).performClick();
		ListView categories = (ListView) map.findViewById(R.id.outAndAboutListView);
		ListView items = (ListView) map.findViewById(R.id.outAndAboutCategoryListView);
		assertEquals("[Culture, Restaurants, Bars, Transport, Properties]", rows(categories).toString());
		click(categories, "Culture");
		click(items, "Museums");
		// Distances here are the feed's own kilometre values, and titles are cut short in the
		// rows, as "Little Museum o" shows.
		assertEquals("in the feed's kilometres", "Museums | National Museum | 1.1 kms | Little Museum o | 1.2 kms", AppRun.shows(map));
		// Back climbs one level at a time: from the items to the sub-categories of Culture, then
		// to the top categories.
		map.onBackPressed();
		assertEquals("Culture | Museums | Galleries", AppRun.shows(map));
		map.onBackPressed();
		click(categories, "Restaurants");
		assertEquals("nearest first", "Restaurants | Liffey Bistro | 0.5 kms | Harbour Chowder | 1.3 kms", AppRun.shows(map));
		// Choosing an item in the list returns to the map with that item's balloon open.
		click(items, "Harbour Chowder");
		assertEquals("Harbour Chowder House | 4 Sir John Rogerson's Quay, Dublin 2", AppRun.shows(AppRun.balloon(mapView)));
		AppRun.touch(AppRun.balloon(mapView).findViewById(R.id.balloon_inner_layout), 1, 1);
		// A place without an e-mail or web site must not show the text "null" in its detail.
		assertFalse("no e-mail or web site pads as blank", AppRun.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("null"));
		ShadowDialog.getLatestDialog().dismiss();
		assertTrue(AppRun.shows(map), AppRun.shows(map).startsWith("Out and About | List | Harbour Chowder House"));
		// Back from the map, with nothing left to climb, finishes the screen.
		map.onBackPressed();
		assertTrue(map.isFinishing());
	}

	@Test
	public void placesFollowTheCategoryFiltersThroughMapListsAndDetail() throws Exception {
		Activity places = AppRun.pick(AppRun.openApp(), "Places");
		MapView mapView = (MapView) places.findViewById(R.id.outAndAboutMapView);
		AppRun.until(() -> showing("Use your location?"));
		answer(AlertDialog.BUTTON_POSITIVE);
		standOnOConnellStreet(places);
		// In Places the "me" overlay comes first, ahead of every place pin, unlike the simple map
		// where it follows the base pins.
		assertEquals("[me, Liffey Bistro, Harbour Chowder House, Bean and Leaf, Market Food Hall, National Museum of Archaeology,"
				+ " Abbey Theatre, St Stephen's Green, Merrion Square Park, Grafton Street, Quayside Hotel]", pins(mapView).toString());
		tapPin(mapView, "Grafton Street");
		AppRun.touch(AppRun.balloon(mapView).findViewById(R.id.balloon_inner_layout), 1, 1);
		// Child 5 of the flipper is the detail view that a balloon tap opens in Places; its
		// distances are in miles.
		assertEquals(5, flipper(places).getDisplayedChild());
		assertTrue(AppRun.shows(places), AppRun.shows(places).contains("| Grafton Street | List | Grafton Street, Dublin 2 | 0.6 mls |"));
		places.onBackPressed();

		places.findViewById(R.id.titleRight).performClick();
		ListView list = (ListView) places.findViewById(R.id.locationListView);
		ListView category = (ListView) places.findViewById(R.id.outAndAboutCategoryListView);
		ListView subCategory = (ListView) places.findViewById(R.id.outAndAboutSubCategoryListView);
		assertEquals("[Food and Drink, Culture, Outdoors, Shopping]", rows(list).toString());
		click(list, "Food and Drink");
		assertEquals("[Show All, Restaurants, Cafés, Other]", rows(category).toString());
		click(category, "Other");
		// Sub-category rows carry a shortened title and a distance, so "Market Food Hall" shows as
		// "Market Food Hal".
		assertEquals("[Market Food Hal | 0.5 mls]", rows(subCategory).toString());
		// Two presses of Back leave the sub-category and category lists and return to the top
		// list.
		places.onBackPressed();
		places.onBackPressed();
		click(list, "Culture");
		assertEquals("no Culture place lacks a sub-category", "[Show All, Museums, Theatres]", rows(category).toString());
		click(category, "Museums");
		click(subCategory, "National Museum");
		assertTrue(AppRun.shows(places), AppRun.shows(places).contains("| National Museum of Archaeology | Map | Kildare Street, Dublin 2"
				+ " | 0.7 mls | +353 1 555 0150 |"));
		places.onBackPressed();
		click(list, "Outdoors");
		places.onBackPressed();
		// After Back from Outdoors the centre title is "Places" again, so no category title is
		// left behind.
		assertEquals("Places", ((TextView) places.findViewById(R.id.titleCenter)).getText().toString());

		click(list, "Culture");
		click(category, "Museums");
		click(subCategory, "National Museum");
		// The Map button on a detail flips to child 0 and opens the balloon of the place just
		// shown.
		places.findViewById(R.id.mapButton).performClick();
		assertEquals(0, flipper(places).getDisplayedChild());
		assertEquals("National Museum of Archaeology | Kildare Street, Dublin 2", AppRun.shows(AppRun.balloon(mapView)));

		places.findViewById(R.id.titleLeft).performClick();
		TextView matching = (TextView) places.findViewById(R.id.matchingResults);
		// Nine matches: the ten place pins less Quayside Hotel, which stays on the map whatever
		// the filters are, as the pins after refining show.
		assertEquals("9", matching.getText().toString());
		refine(places, "Culture");
		refine(places, "Outdoors");
		// With Culture and Outdoors chosen, four places remain: the museum, the theatre and the
		// two parks.
		assertEquals("4", matching.getText().toString());
		places.onBackPressed();
		assertEquals("[me, National Museum of Archaeology, Abbey Theatre, St Stephen's Green, Merrion Square Park, Quayside Hotel]",
				pins(mapView).toString());
		places.findViewById(R.id.titleRight).performClick();
		assertEquals("[Culture, Outdoors]", rows(list).toString());

		// Picking Places from the Places screen itself; the wait lets the new screen load before
		// its list is read.
		Activity again = AppRun.pick(places, "Places");
		AppRun.run(1000);
		assertEquals("the last view chosen, with the filters kept", "[Culture, Outdoors]",
				rows((ListView) again.findViewById(R.id.locationListView)).toString());
		// Child 2 is the list view, the one last chosen on the earlier screen.
		assertEquals(2, flipper(again).getDisplayedChild());
	}

	@Test
	public void featuresListNarrowsByRefineAndByTheStartOfATitleOrAddress() throws Exception {
		Activity features = AppRun.pick(AppRun.openApp(), "Features");
		AppRun.until(() -> showing("Use your location?"));
		answer(AlertDialog.BUTTON_POSITIVE);
		standOnOConnellStreet(features);
		ListView list = (ListView) features.findViewById(R.id.locationListView);
		// Rows are ordered nearest first, and the list writes distances without a space
		// ("0.3mls"), unlike the detail view's "0.4 mls".
		assertEquals("[Liffey Bistro | 0.3mls, Bean and Leaf | 0.4mls, Quayside Spa | 0.4mls, National Museum of Archaeology | 0.7mls,"
				+ " Docklands Car Park | 0.7mls, St Stephen's Green | 0.8mls]", rows(list).toString());
		View row = list.getAdapter().getView(0, null, list);
		// The row's thumbnail is loaded in the background, so the scheduler is run before the
		// drawable is checked.
		AppRun.run(1000);
		assertNotNull(((ImageView) row.findViewById(R.id.locationThumbnail)).getDrawable());
		// The first child of the row's filter layout holds one icon per feature of the place, two
		// for Liffey Bistro.
		ViewGroup icons = (ViewGroup) ((ViewGroup) row.findViewById(R.id.locationsFilterVerticalLayout)).getChildAt(0);
		assertEquals("Wi-Fi and wheelchair access", 2, icons.getChildCount());
		assertNotNull(((ImageView) icons.getChildAt(1)).getDrawable());

		EditText search = (EditText) features.findViewById(R.id.locationsEditText);
		// Search matches the start of a title or an address with case ignored: "qu" matches only
		// Quayside Spa, "KIL" matches Kildare Street, and "spa" matches nothing even though it
		// occurs inside "Quayside Spa".
		search.setText("qu");
		assertEquals("[Quayside Spa | 0.4mls]", rows(list).toString());
		search.setText("KIL");
		assertEquals("by the address", "[National Museum of Archaeology | 0.7mls]", rows(list).toString());
		search.setText("spa");
		assertEquals("only the start of a title or address", "[]", rows(list).toString());
		// Clearing the search restores all six rows, so the refine count below starts at 6.
		search.setText("");

		features.findViewById(R.id.titleLeft).performClick();
		TextView matching = (TextView) features.findViewById(R.id.matchingResults);
		assertEquals("6", matching.getText().toString());
		refine(features, "Wi-Fi");
		refine(features, "Wheelchair access");
		// With Wi-Fi and wheelchair access both chosen, two of the six places remain: Liffey
		// Bistro and Quayside Spa.
		assertEquals("2", matching.getText().toString());
		features.onBackPressed();
		assertEquals("[Liffey Bistro | 0.3mls, Quayside Spa | 0.4mls]", rows(list).toString());
		click(list, "Quayside Spa");
		// In Features the detail view is child 3 of the flipper, not child 5 as in Places.
		assertEquals(3, flipper(features).getDisplayedChild());
		assertTrue(AppRun.shows(features), AppRun.shows(features).contains("| Quayside Spa | Map | Custom House Quay, Dublin 1 | 0.4 mls"
				+ " | +353 1 555 0145 |"));
		features.onBackPressed();
		features.findViewById(R.id.titleRight).performClick();
		// The map shows "me", the two filtered places and Quayside Hotel, which stays whatever the
		// filters are.
		assertEquals("[me, Liffey Bistro, Quayside Spa, Quayside Hotel]",
				pins((MapView) features.findViewById(R.id.outAndAboutMapView)).toString());
		// The second titleRight press switches back to the list before the tab is picked again.
		features.findViewById(R.id.titleRight).performClick();

		Activity again = AppRun.pick(features, "Features");
		AppRun.run(1000);
		// The new screen has its own location manager, so it gets its own fix before distances can
		// be read.
		standOnOConnellStreet(again);
		assertEquals("the filters kept, distances as the user moves", "[Liffey Bistro | 0.3mls, Quayside Spa | 0.4mls]",
				rows((ListView) again.findViewById(R.id.locationListView)).toString());
		// A fix next to the spa reorders the rows: the spa at 0.0 comes first, and the bistro is
		// now 0.5 away.
		moveTo(again, 53.3479, -6.2512);
		assertEquals("nearest first at the spa", "[Quayside Spa | 0.0mls, Liffey Bistro | 0.5mls]",
				rows((ListView) again.findViewById(R.id.locationListView)).toString());
	}

	@Test
	public void eachTabReloadsWhenPickedAgainAndReportsAFeedItCannotLoad() throws Exception {
		Activity first = AppRun.openApp();
		Activity map = AppRun.pick(first, "Out and About");
		AppRun.until(() -> showing("Use your location?"));
		// Answering no keeps the "me" overlay off the map, so pin counts below hold only the
		// feed's pins.
		answer(AlertDialog.BUTTON_NEGATIVE);
		MapView mapView = (MapView) map.findViewById(R.id.outAndAboutMapView);
		// The first overlay is kept so the test can tell that the reload replaced it with a new
		// one.
		Overlay hotel = mapView.getOverlays().get(0);
		ToggleButton bars = (ToggleButton) map.findViewById(R.id.categoryBar);
		bars.performClick();
		assertEquals("[Quayside Hotel, Quayside Docklands, The Old Quay Tavern, Copper Still]", pins(mapView).toString());
		Activity again = AppRun.pick(map, "Out and About");
		// The views taken from the first screen are polled, so the reload happens on those same
		// views: two pins remain, the old hotel overlay is gone, and the Bar toggle is cleared.
		AppRun.until(() -> pins(mapView).size() == 2 && !mapView.getOverlays().contains(hotel));
		assertFalse(bars.isChecked());
		// The location question is not asked again when the tab is picked a second time.
		assertFalse("asked once", showing("Use your location?"));
		assertEquals("Out and About | List | Culture | Food | Bar | Transport", AppRun.shows(again));

		// neither the stand-in nor a copy kept from an earlier load
		LXStubServer.startDefault().stop();
		// Removes every file starting with "feed_" from the app's files directory, so no copy from
		// an earlier load can stand in for the server.
		for (File kept : first.getFilesDir().listFiles((dir, name) -> name.startsWith("feed_"))) {
			kept.delete();
		}
		try {
			// For each tab, the positive button of the connection error dialog finishes the
			// screen.
			for (String tab : new String[] { "Out and About", "Places", "Features" }) {
				Activity screen = AppRun.pick(first, tab);
				AppRun.until(() -> showing("Connection error"));
				answer(AlertDialog.BUTTON_POSITIVE);
				assertTrue(tab, screen.isFinishing());
			}
		} finally {
			// Starts the default server again even if an assertion failed, for the tests that
			// follow.
			LXStubServer.startDefault();
		}
	}

	@Test
	public void theUsersPositionIsFollowedOnlyWhileTheScreenShowsIt() throws Exception {
		for (String tab : new String[] { "Out and About", "Places", "Features" }) {
			// open() returns a controller, so the test can pause and resume the screen itself.
			ActivityController<? extends Activity> screen = open(tab);
			AppRun.until(() -> showing("Use your location?"));
			answer(AlertDialog.BUTTON_POSITIVE);
			// the simple map follows the user while its locate-me is on
			View locateMe = screen.get().findViewById(R.id.locateMe);
			// Places and Features have no locate-me button, and their maps follow the user without
			// one.
			if (locateMe != null) {
				locateMe.performClick();
			}
			standOnOConnellStreet(screen.get());
			MyLocationOverlay me = null;
			for (Overlay overlay : ((MapView) screen.get().findViewById(R.id.outAndAboutMapView)).getOverlays()) {
				// The last MyLocationOverlay found is kept; any other overlay leaves the current
				// value in place.
				me = overlay instanceof MyLocationOverlay ? (MyLocationOverlay) overlay : me;
			}
			int oConnellStreet = me.getMyLocation().getLatitudeE6();
			// While the screen is paused, a fix at St Stephen's Green must leave the "me" position
			// unchanged.
			screen.pause();
			moveTo(screen.get(), 53.3382, -6.2591);
			assertEquals(tab + " while away", oConnellStreet, me.getMyLocation().getLatitudeE6());
			screen.resume();
			// A second fix is sent after resume, because the one sent while paused was not taken.
			moveTo(screen.get(), 53.3382, -6.2591);
			int stephensGreen = me.getMyLocation().getLatitudeE6();
			assertNotEquals(tab + " back again", oConnellStreet, stephensGreen);
			if (locateMe != null) {
				// With locate-me off again, a fix back on O'Connell Street leaves the position at
				// St Stephen's Green.
				locateMe.performClick();
				moveTo(screen.get(), 53.3498, -6.2603);
				assertEquals("locate-me off", stephensGreen, me.getMyLocation().getLatitudeE6());
			}
			// Destroying the screen stops it from following fixes sent while the next tab is
			// tested.
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void aLocationQuestionLeftWithBackStillLoadsAndRecycledRowsShowTheirOwnPlace() throws Exception {
		Activity first = AppRun.openApp();
		Activity places = AppRun.pick(first, "Places");
		AppRun.until(() -> showing("Use your location?"));
		// Leaving the question with Back, without either answer, must still let the feed load.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		AppRun.run(500);
		// No "me" overlay appears, since the question was never answered yes.
		assertEquals("[Liffey Bistro, Harbour Chowder House, Bean and Leaf, Market Food Hall, National Museum of Archaeology,"
				+ " Abbey Theatre, St Stephen's Green, Merrion Square Park, Grafton Street, Quayside Hotel]",
				pins((MapView) places.findViewById(R.id.outAndAboutMapView)).toString());
		// the categories to choose from, set up by the load
		assertEquals(View.VISIBLE, places.findViewById(R.id.titleLeft).getVisibility());

		Activity features = AppRun.pick(first, "Features");
		AppRun.until(() -> showing("Use your location?"));
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		AppRun.run(500);
		assertEquals(View.VISIBLE, features.findViewById(R.id.titleLeft).getVisibility());
		ListView list = (ListView) features.findViewById(R.id.locationListView);
		// All six Features places are listed without a fix.
		assertEquals(6, rows(list).size());
		@SuppressWarnings("unchecked")
		ArrayAdapter<Object> adapter = (ArrayAdapter<Object>) list.getAdapter();
		AppRun.run(1000);
		// The museum's thumbnail bitmap is kept so the recycled row can be compared with it below.
		Bitmap museum = ((BitmapDrawable) ((ImageView) adapter.getView(3, null, list).findViewById(R.id.locationThumbnail)).getDrawable()).getBitmap();
		// the hotel, with a picture of its own and no features, and a place with neither
		adapter.add(((OutAndAboutFeaturesActivity) features).getOutAndAboutAdvancedFeed().getBaseLocation());
		// A place created empty, with no picture and no features.
		adapter.add(new OutAndAboutLocation());
		// A fresh row for the hotel at index 6; its thumbnail view is kept across the recycles
		// below.
		View row = adapter.getView(6, null, list);
		ImageView thumbnail = (ImageView) row.findViewById(R.id.locationThumbnail);
		// recycled for the museum while the hotel's picture is still on its way
		adapter.getView(3, row, list);
		// Once the loads have finished the row must still show the museum's bitmap, so the hotel's
		// late picture never overwrote a row that has been handed to another place.
		AppRun.run(1000);
		assertTrue(museum.sameAs(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()));
		adapter.getView(6, row, list);
		// Rebinding the row to the hotel must clear the museum's feature icons from its filter
		// layout.
		assertEquals("no museum icons for the hotel", 0, ((ViewGroup) row.findViewById(R.id.locationsFilterVerticalLayout)).getChildCount());
		adapter.getView(7, row, list);
		AppRun.run(1000);
		// Rebinding it to the place without a picture leaves no drawable at all, not the last one
		// shown.
		assertNull(thumbnail.getDrawable());
	}

	/** The tab's screen opened from the first tab's menu, with its lifecycle to leave it and come back. */
	private static ActivityController<? extends Activity> open(String tab) throws Exception {
		Activity first = AppRun.openApp();
		// The menu item may only appear after the first screen has loaded, so the test settles the
		// app and waits for it.
		AppRun.settle();
		AppRun.until(() -> AppRun.menuItem(first, tab) != null);
		first.onOptionsItemSelected(AppRun.menuItem(first, tab));
		// The intent the menu item started names the screen's class, which is then built through
		// Robolectric with create, start and resume.
		Intent intent = AppRun.nextIntent(first);
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}

	/** A GPS fix at lat, lng a second after the one before, as the screen's location manager reports it. */
	private static void moveTo(Context screen, double lat, double lng) {
		// Running the scheduler for a second first keeps each fix's time later than that of the
		// one before.
		AppRun.run(1000);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		// Both wall-clock and elapsed-realtime times are set, so the fix carries a complete
		// timestamp.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Gives the screen half a second to handle the fix before the test reads its views.
		AppRun.run(500);
	}

	private static boolean showing(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a missing title into the text "null", so a dialog without a title
		// never matches.
		return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
	}

	/** Answers the dialog showing with its positive or negative button. */
	private static void answer(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Lets the screen act on the answer before the test goes on.
		AppRun.run(500);
	}

	/** A GPS fix at the GPO, O'Connell Street, as the screen's location manager reports it. */
	private static void standOnOConnellStreet(Context screen) {
		AppRun.beAt(screen, LocationManager.GPS_PROVIDER, 53.3498, -6.2603);
	}

	/** The titles of the pins on the map, bottom first; "me" for the user's position. */
	private static List<String> pins(MapView mapView) {
		List<String> titles = new ArrayList<String>();
		for (Overlay overlay : mapView.getOverlays()) {
			// Every overlay that is not the user's is taken to be an OutAndAboutOverlay whose
			// first item gives the pin's title.
			titles.add(overlay instanceof MyLocationOverlay ? "me" : ((OutAndAboutOverlay) overlay).getItem(0).getTitle());
		}
		return titles;
	}

	/** Taps the map on the pin with that title, as a finger does. */
	private static void tapPin(MapView mapView, String title) {
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof OutAndAboutOverlay && title.equals(((OutAndAboutOverlay) overlay).getItem(0).getTitle())) {
				// The pin's point is projected to screen pixels and touched there, so the map's
				// own hit-testing picks the pin.
				Point at = mapView.getProjection().toPixels(((OutAndAboutOverlay) overlay).getItem(0).getPoint(), null);
				AppRun.touch(mapView, at.x, at.y);
				return;
			}
		}
		throw new AssertionError("no pin " + title);
	}

	/** Each row's texts, as the list's adapter shows them. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with no view to recycle, so rows never share a view.
			rows.add(AppRun.shows(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	/** Taps the row whose text starts with the given one. */
	private static void click(ListView list, String row) {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			// The first row that starts with the text is clicked, so a short prefix can reach a
			// row whose title is cut short.
			if (rows.get(i).startsWith(row)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				AppRun.run(500);
				return;
			}
		}
		// The message lists every row found, to show what was there instead.
		throw new AssertionError("no row " + row + " in " + rows);
	}

	/** Toggles the row with that label in the filter view. */
	private static void refine(Activity screen, String label) {
		LinearLayout rows = (LinearLayout) screen.findViewById(R.id.refineCategoryLayout);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Labels are compared whole, unlike list rows, which match by prefix.
			if (label.equals(((TextView) rows.getChildAt(i).findViewById(R.id.refineLabel)).getText().toString())) {
				rows.getChildAt(i).findViewById(R.id.refineToggle).performClick();
				return;
			}
		}
		throw new AssertionError("no filter " + label);
	}

	private static ViewFlipper flipper(Activity screen) {
		// The child it shows tells which view is on screen: 0 for the map, 2 for the list, and 3
		// or 5 for a detail.
		return (ViewFlipper) screen.findViewById(R.id.outAndAboutFlipper);
	}
}
