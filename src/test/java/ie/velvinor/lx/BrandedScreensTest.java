/*
 * Drives the branded, welcome, in-app browser and competition screens under Robolectric. Each test
 * opens the app with AppRun, picks a tab from the first screen's menu and checks what the started
 * activity shows. Most tests then switch the stored language to French through the french helper
 * and check French content on a newly picked screen or on the screen already open. Cache handling
 * is tested by deleting the cached feed file, whose name is "feed_" plus the hex hash of the tab's
 * URL in LXFeedManager.FEED_LINK_MAP. The image helper returns a view's drawable, or null, so
 * waits can poll for pictures that load later.
 */
package ie.velvinor.lx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.ImageView;

import aldalin.mobile.R;

import ie.velvinor.lx.activities.ActivityController;
import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.util.SharedPreferenceUtil;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import lxstub.LXStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Branding, Welcome, In-app browser and Competition tabs, opened from the menu as a user does,
 * in English and then picked again in French.
 */
@RunWith(RobolectricTestRunner.class)
public class BrandedScreensTest {

	@Test
	public void brandingLoadsItsLayoutOnEachResume() throws Exception {
		Activity first = AppRun.openApp();
		first.onOptionsItemSelected(AppRun.menuItem(first, "Our Hotel"));
		// Built by hand from the intent that the menu choice started, so the test keeps the
		// controller and can pause and resume this same BrandedActivity instance later.
		org.robolectric.android.controller.ActivityController<BrandedActivity> brand =
				Robolectric.buildActivity(BrandedActivity.class, shadowOf(first).getNextStartedActivity()).setup();
		// The wait is on the last squared image; the first is then checked directly, so both
		// corners of the layout must be filled.
		AppRun.until(() -> image(brand.get(), R.id.brandedSquaredBottomRightImage) != null);
		assertNotNull(image(brand.get(), R.id.brandedSquaredTopLeftImage));

		// paused and resumed while a load runs: no loading dialog stays
		CountDownLatch held = new CountDownLatch(1);
		// AsyncTask.SERIAL_EXECUTOR runs one task at a time in order, so any AsyncTask the screen
		// starts on resume queues behind this blocked task and cannot finish until the latch is
		// released.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				held.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		brand.pause().resume();
		// The dialog taken here belongs to the first resume, whose load is held; the second pause
		// and resume must not leave it showing once the held load is let go.
		Dialog loading = ShadowDialog.getLatestDialog();
		brand.pause().resume();
		held.countDown();
		// Lets the released load and its completion run before the dialog's state is read.
		AppRun.settle();
		assertFalse(loading.isShowing());

		// picked again in French: the new screen, and the open one on its next resume, show the horizontal layout
		french(first, "Notre hôtel");
		// Picked under the French title, which the menu only has after the french helper's reload.
		Activity marque = AppRun.pick(first, "Notre hôtel");
		// The open screen gets the new layout only on its next resume, so the wait covers the
		// horizontal images on both screens.
		brand.pause().resume();
		AppRun.until(() -> image(marque, R.id.brandedHorizontalBottomImage) != null
				&& image(brand.get(), R.id.brandedHorizontalTopImage) != null);
		// The squared views must be gone, so the old screen's content was replaced, not added to.
		assertNull(brand.get().findViewById(R.id.brandedSquaredTopLeftImage));

		// the feed is gone from the cache (its preload failed): the next resume tells of it
		String url = LXFeedManager.FEED_LINK_MAP.get("Notre hôtel");
		// The cache name uses the hex form of the URL's hash, for example a hash of 255 gives
		// "feed_ff"; a negative hash gives eight hex digits and no minus sign. The assertion also
		// fails the test if no cached file existed.
		assertTrue(new File(first.getFilesDir(), "feed_" + Integer.toHexString(url.hashCode())).delete());
		brand.pause().resume();
		// String.valueOf turns a null message into "null", which never equals the error string, so
		// the wait goes on until the right alert appears.
		AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && first.getString(R.string.connectToserverErrorMessage)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void welcomeShowsTheClientAndForwardsIt() throws Exception {
		Activity first = AppRun.openApp();
		Activity welcome = AppRun.pick(first, "Welcome");
		AppRun.until(() -> AppRun.shows(welcome).contains("Quayside Hotel"));
		assertEquals("Welcome | Name | Quayside Hotel | Email | info@quayside.example | Website | http://www.quayside.example"
				+ " | Phone | +353 91 555 0100 | Address | Quay Street, Galway, Ireland", AppRun.shows(welcome));
		AppRun.until(() -> image(welcome, R.id.clientImage) != null);

		// The item is looked up by its resource title, so the lookup follows the current language.
		welcome.onOptionsItemSelected(AppRun.menuItem(welcome, welcome.getString(R.string.galleryMenuEmailTitle)));
		// The started intent wraps the mail intent under EXTRA_INTENT; the mail intent is read
		// from there.
		Intent email = AppRun.nextIntent(welcome).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(welcome.getString(R.string.forwardToAFriendSubject), email.getStringExtra(Intent.EXTRA_SUBJECT));
		// An image/png type means the client picture is attached to the mail.
		assertEquals("image/png", email.getType());

		// another Welcome tab, whose client has no picture: the old one goes, and the mail is text only
		AppRun.pick(first, "Our Group");
		AppRun.until(() -> AppRun.shows(welcome).contains("Velvinor Hotels"));
		// The previous client's picture must be cleared, not left over from the earlier load.
		assertNull(image(welcome, R.id.clientImage));
		welcome.onOptionsItemSelected(AppRun.menuItem(welcome, welcome.getString(R.string.galleryMenuEmailTitle)));
		email = AppRun.nextIntent(welcome).getParcelableExtra(Intent.EXTRA_INTENT);
		// With no picture, the mail is sent as text/html with no EXTRA_STREAM attachment.
		assertEquals("text/html", email.getType());
		assertNull(email.getParcelableExtra(Intent.EXTRA_STREAM));

		// picked again in French: the open screen reloads with the new key
		french(first, "Bienvenue");
		// The returned activity is ignored; the check is that the already open welcome screen
		// reloads in French.
		AppRun.pick(first, "Bienvenue");
		AppRun.until(() -> AppRun.shows(welcome).contains("Hôtel Quayside"));
		assertTrue(AppRun.shows(welcome).startsWith("Bienvenue | "));
		assertTrue(AppRun.shows(welcome).endsWith("Quay Street, Galway, Irlande"));
	}

	@Test
	public void welcomeWithoutItsFeedForwardsNothingAndLoadsWhenPickedAgain() throws Exception {
		Activity first = AppRun.openApp();
		String url = LXFeedManager.FEED_LINK_MAP.get("Welcome");
		assertTrue(new File(first.getFilesDir(), "feed_" + Integer.toHexString(url.hashCode())).delete());
		Activity welcome = AppRun.pick(first, "Welcome");
		// The load has ended once the latest dialog is no longer a progress dialog; the alert that
		// replaced it is then cancelled.
		AppRun.until(() -> !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
		// Cancelling, rather than pressing a button, keeps the screen open for the menu check.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		welcome.onOptionsItemSelected(AppRun.menuItem(welcome, welcome.getString(R.string.galleryMenuEmailTitle)));
		AppRun.settle();
		// With no feed loaded, the email menu item must start no activity.
		assertNull(shadowOf(welcome).peekNextStartedActivity());

		// The same screen must still load when another tab is picked after the failed load.
		AppRun.pick(first, "Our Group");
		AppRun.until(() -> AppRun.shows(welcome).contains("Velvinor Hotels"));
	}

	@Test
	public void browserOpensTheFeedsPage() throws Exception {
		Activity first = AppRun.openApp();
		Activity browser = AppRun.pick(first, "Website");
		// The first browser's web view is kept so the test can later check that it reloads in
		// French.
		WebView webView = (WebView) browser.findViewById(R.id.webView);
		// The expected URL is built from LXStubServer's base address plus the page path and
		// language parameter.
		String base = LXStubServer.startDefault().base();
		AppRun.until(() -> (base + "/pages/hotel?ln=en").equals(shadowOf(webView).getLastLoadedUrl()));

		french(first, "Site web");
		Activity siteWeb = AppRun.pick(first, "Site web");
		AppRun.until(() -> (base + "/pages/hotel?ln=fr").equals(shadowOf(webView).getLastLoadedUrl()));
		// Both the French screen just picked and the earlier browser screen must load the ln=fr
		// page.
		AppRun.until(() -> (base + "/pages/hotel?ln=fr").equals(shadowOf((WebView) siteWeb.findViewById(R.id.webView)).getLastLoadedUrl()));
	}

	@Test
	public void competitionShowsTitleBannerAndText() throws Exception {
		Activity first = AppRun.openApp();
		Activity competition = AppRun.pick(first, "Competition");
		// The banner image loads after the screen opens, so the wait comes before the text check.
		AppRun.until(() -> image(competition, R.id.competitionBanner) != null);
		assertTrue(AppRun.shows(competition).contains("Win a weekend for two | Tell us your favourite spot in Galway"));

		french(first, "Concours");
		AppRun.pick(first, "Concours");
		// The competition screen opened in English shows the French title and text after the
		// French pick.
		AppRun.until(() -> AppRun.shows(competition).contains("Gagnez un week-end pour deux | Dites-nous"));
	}

	/** Changes the language to French as Settings does; the screen's menu comes back with the tab in French. */
	private static void french(Activity screen, String tab) throws Exception {
		// The language is stored before the reload so that the reload reads "fr".
		SharedPreferenceUtil.getInstance(screen).putString("LANGUAGE", "fr");
		ActivityController.createActivityController().reloadAndStartLandingActivity(screen);
		// Waits until the screen's menu carries the French tab title, so later lookups by that
		// title succeed.
		AppRun.until(() -> AppRun.menuItem(screen, tab) != null);
	}

	private static Object image(Activity screen, int id) {
		ImageView view = (ImageView) screen.findViewById(id);
		// Null when the view is not in the current layout, so waits can test for layouts swapped
		// while the screen runs.
		return view == null ? null : view.getDrawable();
	}
}
