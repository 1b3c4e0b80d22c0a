/*
 * Drives the provider search tab through Robolectric the way a user would. The Places shadow
 * replaces Geocoder, so zip, city and "use my location" lookups resolve to three fixed points.
 * Every test starts with open(), fills the form through helpers that wait on AppRun.until and
 * AppRun.settle, and then asserts on the screen. The checks cover which flipper child shows, the
 * dialog text, the result rows, the map overlays and the intents started. LXStubServer supplies
 * the search answers the expected names and distances match. One test stops it to force a failure
 * and then restarts it.
 */
package dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.provider.Contacts;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.maps.MapView;

import aldalin.mobile.R;

import dental.feeds.find.SearchResult;
import dental.tasks.SearchParameters;

import ie.velvinor.lx.AppRun;
import ie.velvinor.lx.overlays.OutAndAboutOverlay;
import ie.velvinor.lx.util.LXLocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lxstub.LXStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLocationManager;

/** The provider search tab ("Find a Dentist") as a user works it, with the stand-in answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProviderSearchActivityTest.Places.class)
public class ProviderSearchActivityTest {

	/** The host's geocoder here: three places, found by the name asked for, or the nearest to a point. */
	@Implements(Geocoder.class)
	public static class Places {
		/**
		 * Keys are the exact query strings the screen is expected to send. Any other name, such as
		 * the Springfield search, finds nothing.
		 */
		static final Map<String, Address> PLACES = Map.of("10017, USA", place("New York", 40.7527, -73.9772),
				"Philadelphia, PA, USA", place("Pennsylvania", 39.9526, -75.1652), "90071, USA", place("California", 34.0522, -118.2437));

		/**
		 * Only the admin area and coordinates are filled; every other Address field stays unset.
		 */
		static Address place(String state, double lat, double lng) {
			Address address = new Address(Locale.US);
			address.setAdminArea(state);
			address.setLatitude(lat);
			address.setLongitude(lng);
			return address;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			return PLACES.containsKey(name) ? List.of(PLACES.get(name)) : List.of();
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// Reverse lookup returns the nearest of the three places by plain distance in degrees,
			// so it is never empty. A device placed at 39.9526, -75.1652 is at distance 0 from the
			// Pennsylvania entry.
			return List.of(Collections.min(PLACES.values(), Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng))));
		}
	}

	private static ProviderSearchActivity open() throws Exception {
		ProviderSearchActivity screen = (ProviderSearchActivity) AppRun.pick(AppRun.openApp(), "Find a Dentist");
		// The accepting spinner getting its adapter is the sign that the form has been filled; the
		// extra run lets the remaining queued work finish.
		AppRun.until(() -> spinner(screen, R.id.acceptingSpinner).getAdapter() != null);
		AppRun.run(300);
		return screen;
	}

	/** The device is at lat, lng, with LXLocationManager listening as the landing screen has it. */
	private static void beAt(double lat, double lng) {
		Context app = RuntimeEnvironment.getApplication();
		// Registering first means the manager is listening when AppRun.beAt delivers the GPS fix.
		LXLocationManager.getInstance().registerLocationServices(app);
		AppRun.beAt(app, LocationManager.GPS_PROVIDER, lat, lng);
	}

	private static Spinner spinner(Activity screen, int id) {
		return (Spinner) screen.findViewById(id);
	}

	private static List<String> items(Activity screen, int id) {
		Spinner spinner = spinner(screen, id);
		// Each entry is turned into its String.valueOf form, so assertions compare the labels as
		// shown.
		return IntStream.range(0, spinner.getCount()).mapToObj(i -> String.valueOf(spinner.getItemAtPosition(i))).collect(Collectors.toList());
	}

	/** Picks the label once the spinner offers it, again if a late refill of the spinner drops it. */
	private static void choose(Activity screen, int id, String label) {
		// Each round settles pending work first. It fails while the label is absent, and it also
		// fails if a refill changed the selection straight after setSelection, so the loop tries
		// again.
		AppRun.until(() -> {
			AppRun.settle();
			if (!items(screen, id).contains(label)) {
				return false;
			}
			spinner(screen, id).setSelection(items(screen, id).indexOf(label));
			AppRun.settle();
			return label.equals(String.valueOf(spinner(screen, id).getSelectedItem()));
		});
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
		// Settling lets work triggered by the text change run, such as the zip code choosing the
		// program state.
		AppRun.settle();
	}

	/** Taps Find and waits for the search; gives the dialog shown ("title: message", then OK), or "". */
	private static String find(Activity screen) {
		screen.findViewById(R.id.findButton).performClick();
		// Waits until the latest dialog is no longer a showing progress dialog, meaning the search
		// has finished.
		AppRun.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		AppRun.run(300);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is itself an AlertDialog, so it has to be ruled out before its text is
		// read as the result.
		if (dialog instanceof ProgressDialog || !dialog.isShowing()) {
			return "";
		}
		// Pressing OK closes the dialog, so later find() calls see only their own dialog. A
		// multi-line message keeps its "\n", as the first form check shows.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
	}

	/** The flipper's child on show: 0 form, 1 list, 2 map, 3 detail. */
	private static int shown(Activity screen) {
		return ((ViewFlipper) screen.findViewById(R.id.providerSearchFlipper)).getDisplayedChild();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The result list: name and distance of each row. */
	private static List<String> results(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.providerListView);
		// Each row is read back as its SearchResult, with the distance in its own string form, for
		// example "Dr. Ethan Cole 1.3".
		return IntStream.range(0, list.getCount()).mapToObj(i -> (SearchResult) list.getItemAtPosition(i))
				.map(result -> result.name + " " + result.distance).collect(Collectors.toList());
	}

	private static void openResult(Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.providerListView);
		// Clicks the row's child view, then gives the detail 500 ms to open.
		list.performItemClick(list.getChildAt(position), position, position);
		AppRun.run(500);
	}

	private static List<OutAndAboutOverlay> pins(MapView map) {
		// Other overlays on the map are skipped, and the pins keep the map's overlay order.
		return map.getOverlays().stream().filter(o -> o instanceof OutAndAboutOverlay).map(o -> (OutAndAboutOverlay) o).collect(Collectors.toList());
	}

	/** Taps the pin with that title where the map shows it; gives the balloon that opens. */
	private static View tapPin(MapView map, String title) {
		// get() throws if no pin has that title. The pin's first item is projected to screen
		// pixels so the touch lands where the pin is drawn.
		OutAndAboutOverlay pin = pins(map).stream().filter(p -> p.getOverlayType().equals(title)).findFirst().get();
		Point at = map.getProjection().toPixels(pin.getItem(0).getPoint(), null);
		AppRun.touch(map, at.x, at.y);
		return AppRun.balloon(map);
	}

	@Test
	public void theFormIsFilledFromTheSearchConfiguration() throws Exception {
		ProviderSearchActivity screen = open();
		// The program spinner holds only "--" until a program state is chosen, and choosing NY
		// fills it with that state's programs.
		assertEquals(List.of("Choose a state", "CA", "FL", "NY", "PA", "TX"), items(screen, R.id.stateSpinner));
		assertEquals(List.of("Choose a state", "CA", "NY", "PA"), items(screen, R.id.programStateSpinner));
		assertEquals(List.of("--"), items(screen, R.id.programSpinner));
		assertEquals("50 miles", spinner(screen, R.id.radiusSpinner).getSelectedItem());
		assertEquals(List.of("Any specialty", "General Dentist", "Orthodontist", "Pediatric Dentist", "Periodontist", "Endodontist"), items(screen, R.id.specialtySpinner));
		assertEquals("Yes", String.valueOf(spinner(screen, R.id.acceptingSpinner).getSelectedItem()));

		choose(screen, R.id.programStateSpinner, "NY");
		AppRun.until(() -> items(screen, R.id.programSpinner).equals(List.of("Choose a program", "Medicaid", "CHIP", "Dental PPO")));

		beAt(39.9526, -75.1652);
		screen.findViewById(R.id.useMyLocationToggle).performClick();
		AppRun.run(300);
		// With "use my location" on, the zip, city and state fields become INVISIBLE. The program
		// state follows the reverse lookup of the device's Philadelphia position.
		for (int field : new int[] { R.id.zipEditText, R.id.cityEditText, R.id.stateSpinner }) {
			assertEquals(View.INVISIBLE, screen.findViewById(field).getVisibility());
		}
		assertEquals("PA", String.valueOf(spinner(screen, R.id.programStateSpinner).getSelectedItem()));
		screen.findViewById(R.id.useMyLocationToggle).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.zipEditText).getVisibility());

		// A typed zip is looked up by name: "90071" maps to the California entry, which selects CA
		// and loads CA's programs.
		type(screen, R.id.zipEditText, "90071");
		AppRun.until(() -> "CA".equals(String.valueOf(spinner(screen, R.id.programStateSpinner).getSelectedItem())));
		AppRun.until(() -> items(screen, R.id.programSpinner).equals(List.of("Choose a program", "Medicaid", "Dental PPO", "Medi-Cal Dental")));
	}

	@Test
	public void findChecksTheFormThenListsTheProvidersNearestFirst() throws Exception {
		ProviderSearchActivity screen = open();
		// An empty form reports both missing parts in one dialog, and the flipper stays on the
		// form.
		assertEquals("Oops: Please choose a program state.\nPlease also enter a zip code, or a city and a state.", find(screen));
		assertEquals(0, shown(screen));

		type(screen, R.id.zipEditText, "10017");
		choose(screen, R.id.programSpinner, "Medicaid");
		assertEquals("", find(screen));
		assertEquals(1, shown(screen));
		// Rows are nearest first, and the three providers at 0.0 keep the server's order.
		assertEquals(List.of("Dr. Maria Lopez 0.0", "Dr. Ruth Adler 0.0", "Dr. Aisha Bello 0.0", "Dr. Ethan Cole 1.3", "Dr. Leo Grant 13.0"), results(screen));
		assertTrue(AppRun.shows(screen).contains("Dr. Maria Lopez | 0.0 miles away | Grand Central Dental | 89 East 42nd Street, Suite 300 | New York, NY"));

		screen.onBackPressed();
		type(screen, R.id.zipEditText, "");
		type(screen, R.id.cityEditText, "Philadelphia");
		choose(screen, R.id.stateSpinner, "PA");
		choose(screen, R.id.programSpinner, "Medicaid");
		assertEquals("", find(screen));
		assertEquals(List.of("Dr. Hannah Wei 0.4"), results(screen));

		screen.onBackPressed();
		choose(screen, R.id.specialtySpinner, "Periodontist");
		// Medicaid is still selected after Back, so only the added specialty empties the results.
		assertEquals("No results found: No provider matches your search. Try a wider radius or fewer choices.", find(screen));
		type(screen, R.id.cityEditText, "Springfield");
		assertEquals("Something has gone wrong: We could not find that place. Please check the zip code, or the city and state.", find(screen));
		type(screen, R.id.cityEditText, "Philadelphia");
		// Stopping the server makes the search fail. The finally block restarts it so the other
		// tests can still search. Each error dialog leaves the form on show.
		LXStubServer.startDefault().stop();
		try {
			assertEquals("Something has gone wrong: The search could not be completed. Please try again later.", find(screen));
		} finally {
			LXStubServer.startDefault();
		}
		assertEquals(0, shown(screen));
	}

	@Test
	public void aResultOpensItsDetailWithRouteMapAndContacts() throws Exception {
		ProviderSearchActivity screen = open();
		// The device sits exactly on the New York entry, so the only Dental PPO result is 0.0
		// miles away.
		beAt(40.7527, -73.9772);
		screen.findViewById(R.id.useMyLocationToggle).performClick();
		choose(screen, R.id.programSpinner, "Dental PPO");
		assertEquals("", find(screen));
		assertEquals(List.of("Dr. Maria Lopez 0.0"), results(screen));
		openResult(screen, 0);
		assertEquals(3, shown(screen));
		assertTrue(AppRun.shows(screen).contains("Dr. Maria Lopez | Grand Central Dental | 0.0 miles away | General Dentist | 89 East 42nd Street, Suite 300\nNew York, NY | "
				+ "+1 212 555 0101 | lopez@gcdental.example | http://gcdental.example | General dentistry for adults and teens."));
		ImageView image = (ImageView) screen.findViewById(R.id.providerDetailImage);
		// The photo loads asynchronously, so tapping before a drawable arrives would test nothing.
		AppRun.until(() -> image.getDrawable() != null);
		ViewFlipper enlarge = (ViewFlipper) screen.findViewById(R.id.thumbToDetailFlipper);
		image.performClick();
		assertEquals(1, enlarge.getDisplayedChild());
		screen.findViewById(R.id.largeDetailImage).performClick();
		assertEquals(0, enlarge.getDisplayedChild());
		// Left enlarged on purpose, so the reopened detail can prove that it starts at the
		// thumbnail again.
		image.performClick();
		screen.onBackPressed();
		openResult(screen, 0);
		assertEquals("the next detail opens small", 0, enlarge.getDisplayedChild());

		screen.findViewById(R.id.routeButton).performClick();
		assertEquals("google.navigation:q=40.7527,-73.9772", shadowOf(screen).getNextStartedActivity().getDataString());
		screen.findViewById(R.id.contactsButton).performClick();
		Intent contact = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
		assertEquals("Dr. Maria Lopez", contact.getStringExtra(Contacts.People.NAME));
		assertEquals("+1 212 555 0101", contact.getStringExtra(Contacts.Intents.Insert.PHONE));
		// The postal extra joins the office name and street.
		assertEquals("Grand Central Dental, 89 East 42nd Street, Suite 300", contact.getStringExtra(Contacts.Intents.Insert.POSTAL));

		// From a detail reached through the list, the map button opens the map with that
		// provider's balloon already open.
		screen.findViewById(R.id.mapButton).performClick();
		AppRun.run(500);
		assertEquals(2, shown(screen));
		View balloon = AppRun.balloon((MapView) screen.findViewById(R.id.providerSearchMapView));
		assertEquals("Dr. Maria Lopez", text(balloon, R.id.balloon_item_title));
	}

	@Test
	public void theMapShowsEveryResultAndItsBalloonsOpenThem() throws Exception {
		ProviderSearchActivity screen = open();
		type(screen, R.id.zipEditText, "10017");
		choose(screen, R.id.programSpinner, "Medicaid");
		find(screen);
		screen.findViewById(R.id.titleRight).performClick();
		AppRun.run(1000);
		assertEquals(2, shown(screen));
		MapView map = (MapView) screen.findViewById(R.id.providerSearchMapView);
		List<String> titles = new ArrayList<String>();
		for (OutAndAboutOverlay pin : pins(map)) {
			titles.add(pin.getOverlayType());
			Point at = map.getProjection().toPixels(pin.getItem(0).getPoint(), null);
			assertTrue(at.x >= 0 && at.x <= map.getWidth() && at.y >= 0 && at.y <= map.getHeight());
		}
		// Providers at the same office share one pin, titled with the office name. The other pins
		// carry the provider's name, so three pins stand for five results.
		assertEquals(List.of("Grand Central Dental", "Dr. Ethan Cole", "Dr. Leo Grant"), titles);
		assertTrue("zoomed in to fit", map.getZoomLevel() >= 10);

		View balloon = tapPin(map, "Grand Central Dental");
		assertEquals("There are 3 providers at this office", text(balloon, R.id.balloon_item_snippet));
		// A balloon for a shared pin opens the list filtered to that office, with the office name
		// as the title.
		AppRun.touch(balloon.findViewById(R.id.balloon_inner_layout), 5, 5);
		assertEquals(1, shown(screen));
		assertEquals("Grand Central Dental", text(screen.getWindow().getDecorView(), R.id.titleCenter));
		assertEquals(List.of("Dr. Maria Lopez 0.0", "Dr. Ruth Adler 0.0", "Dr. Aisha Bello 0.0"), results(screen));
		screen.onBackPressed();
		AppRun.run(500);
		assertEquals(2, shown(screen));

		AppRun.touch(tapPin(map, "Dr. Ethan Cole").findViewById(R.id.balloon_inner_layout), 5, 5);
		assertEquals(3, shown(screen));
		assertEquals("Dr. Ethan Cole", text(screen.findViewById(R.id.providerDetailView), R.id.providerName));
		screen.findViewById(R.id.providerDetailImage).performClick();
		// The provider has no photo, so tapping the image leaves the thumbnail on show.
		assertEquals("no photo, nothing to enlarge", 0, ((ViewFlipper) screen.findViewById(R.id.thumbToDetailFlipper)).getDisplayedChild());
		screen.onBackPressed();
		assertEquals(2, shown(screen));

		AppRun.touch(tapPin(map, "Dr. Leo Grant").findViewById(R.id.balloon_inner_layout), 5, 5);
		View detail = screen.findViewById(R.id.providerDetailView);
		assertEquals("+1 914 555 0130", text(detail, R.id.phoneText));
		// Missing e-mail and website fields may hold padding spaces, so they are trimmed before
		// being compared.
		assertEquals("no e-mail or website: blank", "", text(detail, R.id.emailText).trim() + text(detail, R.id.webSiteText).trim());
	}

	@Test
	public void leavingTheScreenStopsListeningForTheLocationTillItComesBack() throws Exception {
		ProviderSearchActivity screen = open();
		ShadowLocationManager locations = shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE));
		int listening = locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
		// Pausing must drop exactly one GPS listener and resuming must restore it. The progress
		// dialog that resuming shows is awaited before counting.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
		assertEquals(listening - 1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
		AppRun.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		assertEquals(listening, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void backStepsOutAndPickingTheTabAgainResetsIt() throws Exception {
		ProviderSearchActivity screen = open();
		type(screen, R.id.zipEditText, "10017");
		choose(screen, R.id.programSpinner, "Medicaid");
		find(screen);
		// Back from a detail opened from the list returns to the list titled "Providers", and Back
		// from the map returns to the list.
		openResult(screen, 3);
		screen.onBackPressed();
		assertEquals(1, shown(screen));
		assertEquals("Providers", text(screen.getWindow().getDecorView(), R.id.titleCenter));
		screen.findViewById(R.id.titleRight).performClick();
		AppRun.run(500);
		MapView map = (MapView) screen.findViewById(R.id.providerSearchMapView);
		assertEquals(3, pins(map).size());
		screen.onBackPressed();
		assertEquals(1, shown(screen));
		screen.onBackPressed();
		assertEquals(0, shown(screen));
		// Back from the list reaches the form, which hides the title bar.
		assertEquals(View.GONE, screen.findViewById(R.id.provSearchTitleLayout).getVisibility());

		// Picking the tab again gives a screen reset to the form and removes the old screen's pins
		// from the map. Back on the old form then finishes that screen.
		ProviderSearchActivity again = (ProviderSearchActivity) AppRun.pick(screen, "Find a Dentist");
		AppRun.until(() -> spinner(again, R.id.acceptingSpinner).getAdapter() != null);
		assertEquals(0, shown(again));
		assertTrue("the old screen's pins are cleared", pins(map).isEmpty());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theFormSaysWhatIsMissing() throws Exception {
		ProviderSearchActivity screen = open();
		type(screen, R.id.zipEditText, "10017");
		// A zip on its own passes the location check, so only the missing program is reported. A
		// city with no state is then reported as a missing location.
		assertEquals("Oops: Please choose a program.", find(screen));
		type(screen, R.id.zipEditText, "");
		type(screen, R.id.cityEditText, "Philadelphia");
		choose(screen, R.id.programSpinner, "Medicaid");
		assertEquals("Oops: Please enter a zip code, or a city and a state.", find(screen));
	}

	@Test
	public void theSearchUrlCarriesTheFormsChoices() {
		SearchParameters parameters = new SearchParameters("http://find.example/search?x=1", "25 miles", "40.7527", "-73.9772", "10", null, "", null);
		parameters.setContext(RuntimeEnvironment.getApplication());
		// The radius label "25 miles" is sent as rdi=25. Only the prefix up to ln= is checked, so
		// whatever follows it is not fixed by this test.
		assertTrue(parameters.getSearchUrl(), parameters.getSearchUrl().startsWith("http://find.example/search?x=1&lat=40.7527&lng=-73.9772&rdi=25&prg=10&sp=0&anp=0&ln="));
		assertFalse(parameters.hasInvalidCoordinates());
		// A null latitude with an empty longitude counts as invalid coordinates, while the numeric
		// pair above does not.
		assertTrue(new SearchParameters("http://find.example/search?x=1", "5 miles", null, "", "10", "1", "1", null).hasInvalidCoordinates());
	}
}
