package ie.velvinor.lx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.google.android.maps.MapView;

import ie.velvinor.lx.activities.LXActivity;
import ie.velvinor.lx.activities.LXListActivity;
import ie.velvinor.lx.activities.LXMapActivity;
import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.model.LXModel;
import ie.velvinor.lx.model.travelbee.ItineraryDetailModel;
import ie.velvinor.lx.model.travelbee.TravelBeeConfigModel;
import ie.velvinor.lx.model.travelbee.TravelBeeLocation;
import ie.velvinor.lx.model.travelbee.TravelBeeModel;
import ie.velvinor.lx.util.DrawableManager;
import ie.velvinor.lx.util.LXPropertiesUtil;
import ie.velvinor.lx.util.SharedPreferenceUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import lxstub.LXStubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadow.api.Shadow;

/**
 * Runs the app under Robolectric as its host does: the stand-in server, the main looper with its
 * clock, and the background tasks on their own threads.
 */
public final class AppRun {

	private AppRun() {
	}

	/** A new process: the stand-in is up and the app's process-wide state is as at start. */
	public static LXStubServer newProcess() throws Exception {
		// the background work of an earlier run ends first, and what it left for the old screens goes
		CountDownLatch drained = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
		drained.await(20, TimeUnit.SECONDS);
		((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
		for (String name : new String[] { "instance", "configurationFeed", "initialLaunchActivity", "initialFeedLinkKey", "clientKey" }) {
			set(LXFeedManager.class, name, null);
		}
		LXFeedManager.FEED_LINK_MAP.clear();
		set(LXPropertiesUtil.class, "properties", null);
		set(LXModel.class, "lxFeedManager", null);
		// no pictures kept in memory yet
		set(DrawableManager.class, "drawableManager", null);
		set(ie.velvinor.lx.activities.ActivityController.class, "currentActivityTitle", null);
		for (String name : new String[] { "gxObservables", "activityMenus" }) {
			((Map<?, ?>) get(ie.velvinor.lx.activities.ActivityController.class, name)).clear();
		}
		LXActivity.feedMessageShown = false;
		LXListActivity.feedMessageShown = false;
		LXMapActivity.feedMessageShown = false;
		set(LXLauncher.class, "splashLoaded", false); // no splash has started a screen yet
		// the Out and About screens ask for the location once a process
		for (Class<?> screen : new Class<?>[] { OutAndAboutActivity.class, OutAndAboutCategoriesActivity.class, OutAndAboutFeaturesActivity.class }) {
			set(screen, "askForLocation", true);
			set(screen, "allowLocation", false);
		}
		// no TravelBee session, models or location yet; Facebook refuses until a test accepts
		set(TravelBeeModel.class, "travelBeeModel", null);
		set(ItineraryDetailModel.class, "itineraryDetailModel", null);
		set(TravelBeeConfigModel.class, "travelBeeConfigModel", null);
		set(TravelBeeLocation.class, "travelBeeLocation", null);
		Facebook.acceptSignIn(false);
		// frames come with the main looper's clock, so endless animations don't spin it
		ShadowChoreographer.setPaused(true);
		return LXStubServer.startDefault();
	}

	/**
	 * A started app past its landing screen, in English: the configuration loaded as the landing
	 * screen loads it, the first tab's screen open and the configuration's message acknowledged.
	 */
	public static Activity openApp() throws Exception {
		newProcess();
		Activity screen = launch();
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		if (message != null && message.isShowing()) {
			message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			run(100);
		}
		settle();
		return screen;
	}

	/**
	 * Starts the app's first screen in English, the configuration loaded as the landing screen loads
	 * it, and lets the screen load for two seconds; a message it shows is left showing.
	 */
	public static Activity launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferenceUtil.getInstance(app).putString("LANGUAGE", "en");
		Class<?> first = LXFeedManager.getInstance(app).getInitialLaunchActivity();
		Activity screen = start(new Intent(app, first));
		run(2000);
		return screen;
	}

	/** Runs this process with a setting of lx.properties changed, as a build with that value would. */
	public static void setting(String key, String value) throws Exception {
		LXPropertiesUtil.getProperty(key, RuntimeEnvironment.getApplication());
		((Properties) get(LXPropertiesUtil.class, "properties")).setProperty(key, value);
	}

	/** Lets the main looper's clock run for the time given while background work goes on. */
	public static void run(long millis) {
		for (long done = 0; done < millis; done += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			pause(5);
		}
	}

	/** Runs the main looper until the background tasks started so far have ended and reported back. */
	public static void settle() {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		until(() -> done.getCount() == 0);
		run(200);
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not get there in time");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			pause(10);
		}
	}

	/** Waits until the activity has started another and takes the intent it started it with. */
	public static Intent nextIntent(Activity from) {
		until(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** Starts the activity the given one starts next, as the system would, once it has started it. */
	public static Activity next(Activity from) {
		return start(nextIntent(from));
	}

	/**
	 * Opens the options menu once it has an item with that label and picks the item, as a user does;
	 * gives the screen started.
	 */
	public static Activity pick(Activity from, String label) {
		settle();
		until(() -> menuItem(from, label) != null);
		from.onOptionsItemSelected(menuItem(from, label));
		return next(from);
	}

	/** The item with that label in the screen's options menu, or null. */
	public static MenuItem menuItem(Activity activity, String label) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (label.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A tap on the view at x, y, as a finger does; then the main looper runs for half a second. */
	public static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		run(500);
	}

	/** A finger put down on the view at x, y and not lifted. */
	public static void press(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/** The balloon open on the map: each pin has its own, the others are hidden. */
	public static View balloon(MapView mapView) {
		for (int i = 0; i < mapView.getChildCount(); i++) {
			if (mapView.getChildAt(i).getVisibility() == View.VISIBLE) {
				return mapView.getChildAt(i);
			}
		}
		throw new AssertionError("no balloon");
	}

	/**
	 * A fix from the provider at lat, lng, taken now, as the context's location manager reports it;
	 * then the main looper runs for half a second.
	 */
	public static void beAt(Context where, String provider, double lat, double lng) {
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) where.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		run(500);
	}

	/** What the screen shows: the visible, non-blank texts of its text views, trimmed, in layout order. */
	public static String shows(Activity activity) {
		return shows(activity.getWindow().getDecorView());
	}

	/** What the view shows: the visible, non-blank texts of it and its children, trimmed, joined with " | ". */
	public static String shows(View view) {
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString();
	}

	/** Prints what the screen shows, as the start command does. */
	public static String print(Activity activity) {
		String text = activity.getClass().getSimpleName() + ": " + shows(activity);
		System.out.println(text);
		return text;
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String shown = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
		if (shown.length() > 0) {
			text.append(text.length() > 0 ? " | " : "").append(shown);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), text);
			}
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static Object get(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
