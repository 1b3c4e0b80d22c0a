/*
 * Drives the app's start-up and screen-to-screen moves under Robolectric through AppRun, then
 * checks stored preferences, the default locale, the feed link map, started intents and visible
 * text. Each test first calls AppRun.newProcess to reset process-wide state and start the server,
 * and only then changes settings, because newProcess drops the loaded properties. Screens are
 * built with Robolectric, and the main looper is pumped until a dialog or a started intent
 * appears. Tests that change the default locale restore it in finally, because Locale.setDefault
 * is JVM-wide. Tests that stop the server restart it in finally so that later tests find it
 * running.
 */
package ie.velvinor.lx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ViewFlipper;

import aldalin.mobile.R;

import ie.velvinor.lx.activities.MenuNavigable;
import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.feeds.config.FormatEnum;
import ie.velvinor.lx.feeds.config.Tab;
import ie.velvinor.lx.util.MenuBuilder;
import ie.velvinor.lx.util.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lxstub.LXStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start of the app and the moves between its screens: landing, language, splash, menu,
 * settings, the configuration's message and the feed cache.
 */
@RunWith(RobolectricTestRunner.class)
public class AppNavigationTest {

	/**
	 * The Robolectric application, used as the context for preferences, strings and the feed
	 * manager.
	 */
	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The language the app stored after a choice, or null while none is stored.
	 */
	private static String language() {
		return SharedPreferenceUtil.getInstance(app()).getString("LANGUAGE", null);
	}

	@Test
	public void deviceLanguageIsPreselectedAndTheChoiceStoredAppliedAndSent() throws Exception {
		// Kept so that finally can put back the JVM-wide default, which would otherwise leak into
		// later tests.
		Locale device = Locale.getDefault();
		// The configuration lists English then French, so a French device should preselect row 1.
		Locale.setDefault(Locale.FRENCH);
		try {
			AppRun.newProcess();
			((dental.FindADentistApplication) app()).applyLocalization(); // as the process starts
			// the original effect starts the first tab as soon as the feeds have loaded
			AppRun.setting("loading.effect", "4");
			// setup runs create, start and resume; the language dialog only comes once the
			// configuration has loaded in the background.
			Activity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
			// Polls the looper for up to 20 seconds and fails after that.
			AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(1, dialog.getListView().getCheckedItemPosition());

			// Taps English at row 0 and confirms with OK; the choice is then stored, applied and
			// added to the feed links.
			shadowOf(dialog).clickOnItem(0);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Waits for the landing to start its next screen, which is the first tab with this
			// effect, and starts that screen.
			Activity first = AppRun.next(landing);
			// Two seconds of looper time with the background threads running let the first tab
			// fetch and show its feed.
			AppRun.run(2000);

			assertEquals("en", language());
			assertEquals("en", Locale.getDefault().getLanguage());
			// The chosen language reaches the feed requests as the ln parameter.
			assertTrue(LXFeedManager.FEED_LINK_MAP.get("Offers").contains("ln=en"));
			assertTrue(AppRun.shows(first).contains("Spring Escape"));
		} finally {
			Locale.setDefault(device);
		}
	}

	@Test
	public void deviceLanguageMissingFromTheListGivesTheFirstAndBackLeaves() throws Exception {
		Locale device = Locale.getDefault();
		Locale.setDefault(Locale.GERMAN);
		try {
			AppRun.newProcess();
			AppRun.setting("loading.effect", "4");
			// German is not in the list; cancelling the dialog, as back does, should end the
			// landing screen.
			Activity landing = withLanguageList(LandingActivity.class);
			ShadowAlertDialog.getLatestAlertDialog().cancel();
			// Lets the finish be handled on the looper before it is checked.
			AppRun.run(100);
			assertTrue(landing.isFinishing());

			// OK with no row tapped takes the first language, on the landing screen and on the splash
			for (Class<? extends Activity> type : List.of(LandingActivity.class, LXLauncher.class)) {
				Locale.setDefault(Locale.GERMAN); // a choice applies its language
				Activity screen = withLanguageList(type);
				// OK with nothing tapped.
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				// The next intent names the first tab's screen, so the choice let start-up go on.
				assertEquals(PromotionActivity.class.getName(), AppRun.nextIntent(screen).getComponent().getClassName());
				assertEquals("en", language());
				// Without this, the splash round would find a stored language and never show the
				// dialog.
				SharedPreferenceUtil.getInstance(app()).remove("LANGUAGE");
			}
		} finally {
			Locale.setDefault(device);
		}
	}

	/** The screen started on a first start, once it shows the configuration's languages. */
	private static Activity withLanguageList(Class<? extends Activity> type) {
		// Clears earlier dialogs so that the wait below sees this screen's dialog and not one left
		// from before.
		ShadowAlertDialog.reset();
		Activity screen = Robolectric.buildActivity(type).setup().get();
		AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return screen;
	}

	@Test
	public void noLanguageListedStartsInTheDefaultOne() throws Exception {
		AppRun.newProcess();
		// With this client key, both screens go straight on to WelcomeActivity without showing a
		// dialog.
		AppRun.setting("client.key", "291");
		AppRun.setting("loading.effect", "4");
		for (Class<? extends Activity> type : List.of(LandingActivity.class, LXLauncher.class)) {
			Activity screen = Robolectric.buildActivity(type).setup().get();
			assertEquals(WelcomeActivity.class.getName(), AppRun.nextIntent(screen).getComponent().getClassName());
		}
		// Neither screen showed a dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void oneLanguageIsTakenWithoutAsking() throws Exception {
		AppRun.newProcess();
		// With this key, English is stored and the first screen starts without a dialog.
		AppRun.setting("client.key", "104");
		AppRun.setting("loading.effect", "4");
		Activity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
		Intent first = AppRun.nextIntent(landing);

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("en", language());
		assertEquals(WelcomeActivity.class.getName(), first.getComponent().getClassName());
	}

	@Test
	public void landingShowsTheBackgroundItsSettingPicksAndThePoweredByPage() throws Exception {
		// Index i pairs with effect i + 1: effect 1 shows panView, 2 the carousel and 3 the static
		// background.
		int[] backgrounds = { R.id.panView, R.id.backgroundImageCarousel, R.id.staticBackground };
		for (int effect = 1; effect <= 3; effect++) {
			AppRun.newProcess();
			AppRun.setting("loading.effect", Integer.toString(effect));
			// A stored language keeps the language dialog from covering the landing screen.
			SharedPreferenceUtil.getInstance(app()).putString("LANGUAGE", "en");
			Activity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
			for (int i = 0; i < backgrounds.length; i++) {
				// Only the matching background is visible; for example, effect 2 shows index 1 and
				// hides indexes 0 and 2.
				assertEquals(i == effect - 1, landing.findViewById(backgrounds[i]).getVisibility() == View.VISIBLE);
			}
			if (effect == 1) {
				// the powered-by icon answers once the feeds have loaded
				ViewFlipper pages = landing.findViewById(R.id.landingScreenFlipper);
				// The press is repeated on every poll, because the icon ignores it until the feeds
				// have loaded.
				AppRun.until(() -> {
					AppRun.press(landing.findViewById(R.id.poweredByIcon), 5, 5);
					return pages.getDisplayedChild() == 1;
				});
				assertTrue(AppRun.shows(landing).contains("Velvinor LX | info@lx.example | http://lx.example | +353 1 555 0100 | @lxapps"));
				// Back returns the flipper to its first page instead of leaving the screen.
				landing.onBackPressed();
				assertEquals(0, pages.getDisplayedChild());
			}
		}
	}

	@Test
	public void serverDownGivesTheConnectionErrorOnLandingAndSplash() throws Exception {
		LXStubServer server = AppRun.newProcess();
		// Stopped right after newProcess starts it, so every load fails.
		server.stop();
		try {
			Activity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
			AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(app().getString(R.string.connectToServerErrorTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			// OK on the connection error finishes the landing screen.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppRun.run(100);
			assertTrue(landing.isFinishing());

			ShadowAlertDialog.reset();
			// newProcess restarts the server, so it is stopped again for the splash round.
			AppRun.newProcess().stop();
			Activity splash = Robolectric.buildActivity(LXLauncher.class).setup().get();
			AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(app().getString(R.string.connectToServerErrorTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			// While the error shows, the splash has started nothing.
			assertNull(shadowOf(splash).peekNextStartedActivity());

			// with a language stored, the failed load itself tells of it, with or without the swipe
			SharedPreferenceUtil.getInstance(app()).putString("LANGUAGE", "en");
			// Effect 1 swipes and effect 4 goes straight on; with either, the failed load shows a
			// dialog and starts no screen.
			for (String effect : new String[] { "1", "4" }) {
				ShadowAlertDialog.reset();
				AppRun.setting("loading.effect", effect);
				landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
				AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
				assertNull(shadowOf(landing).peekNextStartedActivity());
			}
		} finally {
			// Runs even after a failed assertion, so the next test finds the server up.
			LXStubServer.startDefault();
		}
	}

	@Test
	public void splashStaysItsMinimumTimeThenStartsTheFirstTab() throws Exception {
		AppRun.newProcess();
		SharedPreferenceUtil.getInstance(app()).putString("LANGUAGE", "en");
		// a launcher of its own, as the landing screen is
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		// The landing screen and the splash both answer the launcher intent.
		assertEquals(2, app().getPackageManager().queryIntentActivities(launcher, 0).size());
		Activity splash = Robolectric.buildActivity(LXLauncher.class).setup().get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.Splash).getVisibility());
		// After one second the splash has still started nothing, so its minimum time is longer
		// than that.
		AppRun.run(1000);
		assertNull(shadowOf(splash).peekNextStartedActivity());

		// next waits up to 20 seconds for the splash to start the first tab.
		assertEquals(PromotionActivity.class, AppRun.next(splash).getClass());
	}

	@Test
	public void menuListsTheTabsAndEachItemOpensItsScreen() throws Exception {
		Activity first = AppRun.openApp();
		Menu menu = new RoboMenu(first);
		first.onCreateOptionsMenu(menu);
		// The tabs that the loaded configuration gives for location 101.
		List<Tab> tabs = LXFeedManager.getInstance(app()).getConfigurationFeed().getSelectedLocation(101).tabs;

		// One item per tab plus a trailing Settings item; for example, four tabs give five items
		// with Settings at index 4.
		assertEquals(tabs.size() + 1, menu.size());
		assertEquals(first.getString(R.string.settings), menu.getItem(tabs.size()).getTitle());
		// the item id round trip: each item opens its tab's screen with its label as feed key
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			FormatEnum format = i < tabs.size() ? tabs.get(i).formatEnum : FormatEnum.Settings;
			assertNotNull(item.getIcon());
			first.onOptionsItemSelected(item);
			// getNextStartedActivity consumes the intent, so each pass of the loop sees only the
			// intent its own item started.
			Intent started = shadowOf(first).getNextStartedActivity();
			assertEquals(format.activityClazz.getName(), started.getComponent().getClassName());
			assertEquals(item.getTitle(), started.getStringExtra("title"));
		}
	}

	@Test
	public void screensRebuildTheirMenuOnlyWithABuilder() throws Exception {
		Activity first = AppRun.openApp();
		Activity gallery = AppRun.pick(first, "Gallery");
		Activity trips = AppRun.pick(first, "My Trips");
		((MenuNavigable) first).recreateOptionsMenu(null);
		((MenuNavigable) gallery).recreateOptionsMenu(null);
		// Only this screen gets a builder; the two null calls above must not fail.
		MenuBuilder tripsMenu = new MenuBuilder(new RoboMenu(trips));
		((MenuNavigable) trips).recreateOptionsMenu(tripsMenu);
		// Lets the background work of the rebuild finish and report back before the menu is read.
		AppRun.settle();
		assertEquals("Find a Dentist", tripsMenu.menu.findItem(R.id.findMenuOption).getTitle());
	}

	@Test
	public void menuIsTheBuiltInOneWithoutTheTabs() throws Exception {
		// With the server down the configuration never loads, so the screen falls back to its
		// built-in menu.
		AppRun.newProcess().stop();
		SharedPreferenceUtil.getInstance(app()).putString("LANGUAGE", "en");
		try {
			Activity offers = Robolectric.buildActivity(PromotionActivity.class).setup().get();
			AppRun.run(500);
			MenuItem find = AppRun.menuItem(offers, "Find a Dentist");
			assertEquals(R.id.findMenuOption, find.getItemId());
			offers.onOptionsItemSelected(find);
			assertEquals(dental.ProviderSearchActivity.class.getName(), shadowOf(offers).getNextStartedActivity().getComponent().getClassName());
		} finally {
			LXStubServer.startDefault();
		}
	}

	@Test
	public void settingsListTheLanguagesAndANewOneReloadsToLanding() throws Exception {
		Activity settings = AppRun.pick(AppRun.openApp(), "Settings");
		ListPreference languages = (ListPreference) ((PreferenceActivity) settings).findPreference("LANGUAGE");
		assertArrayEquals(new CharSequence[] { "English", "French" }, languages.getEntries());
		assertNotNull(((PreferenceActivity) settings).findPreference("DISTANCE_METRIC"));

		// Changing the value should reload the app in French, starting again at the landing
		// screen.
		languages.setValue("fr");

		assertEquals(LandingActivity.class, AppRun.next(settings).getClass());
		assertTrue(LXFeedManager.FEED_LINK_MAP.get(LXFeedManager.CONFIG).contains("ln=fr"));
		// Feed keys are the tabs' labels, so after the reload the French label is a key.
		assertTrue(LXFeedManager.FEED_LINK_MAP.containsKey("Offres"));
	}

	@Test
	public void messageShowsUntilAcknowledgedAsOftenAsItSays() throws Exception {
		// the first run acknowledges it once
		AppRun.openApp();
		// Collects each non-progress dialog that runs 2 and 3 show at start.
		List<String> shown = new ArrayList<String>();
		for (int run = 2; run <= 3; run++) {
			ShadowAlertDialog.reset();
			AppRun.newProcess();
			AppRun.launch();
			AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
			// A ProgressDialog is an AlertDialog too, and one shows while feeds load, so it is
			// skipped.
			if (message != null && !(message instanceof ProgressDialog)) {
				shown.add(shadowOf(message).getTitle() + ": " + shadowOf(message).getMessage());
				message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				AppRun.run(100);
			}
		}
		// The message shows once more on run 2 and, once acknowledged, not on run 3.
		assertEquals(List.of("Welcome: Book directly with us for the best rate."), shown);
	}

	@Test
	public void openedScreenShowsItsCachedFeedWithTheServerDown() throws Exception {
		AppRun.openApp();
		String url = LXFeedManager.FEED_LINK_MAP.get("Offers");
		// Cached feeds are keyed by the decimal of the absolute hash code of their URL; the stored
		// value is that feed's timestamp.
		assertEquals("2012-06-01T09:00", SharedPreferenceUtil.getInstance(app()).getString(Integer.toString(Math.abs(url.hashCode())), null));
		// startDefault returns the running server, which is stopped so the screen can only read
		// its cache.
		LXStubServer.startDefault().stop();
		try {
			Activity offers = AppRun.start(new Intent(app(), PromotionActivity.class));
			AppRun.run(2000);
			// The offer text comes from the cache, because the server cannot answer.
			assertTrue(AppRun.shows(offers).contains("Spring Escape"));
		} finally {
			LXStubServer.startDefault();
		}
	}
}
