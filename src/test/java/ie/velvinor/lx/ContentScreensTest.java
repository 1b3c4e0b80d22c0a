/*
 * Opens the gallery, news, information and brochure tabs through AppRun.pick and checks lists,
 * pagers, dialogs and outgoing intents against LXStubServer's content. The slow-network tests
 * reroute LXStubServer's image paths through slowPictures. Its answers block on a CountDownLatch,
 * and a shared AtomicBoolean is set if any answer waits its full 10 seconds, which is how a test
 * detects that the main thread was held. Tests that reroute or stop the server stop or restart the
 * default LXStubServer in finally, so later tests get a server that serves its own answers again.
 * The connectionError helper finds the "Connection error" alert of one given screen, and page
 * reads the pager page whose left edge matches the scroll position.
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
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import aldalin.mobile.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lxstub.LXStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The Gallery, News, Information and Brochure tabs, opened from the menu as a user opens them. */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

	@Test
	public void galleryShowsPicturesPostcardAndVideos() throws Exception {
		Activity gallery = AppRun.pick(AppRun.openApp(), "Gallery");
		Gallery thumbnails = (Gallery) gallery.findViewById(R.id.galleryLayout);
		AppRun.until(() -> thumbnails.getAdapter() != null);
		// The gallery feed holds three pictures.
		assertEquals(3, thumbnails.getAdapter().getCount());
		assertEquals("Gallery", text(gallery, R.id.titleCenter));
		assertNotNull(((ImageView) gallery.findViewById(R.id.selectedGalleryImage)).getDrawable());

		// the second picture, its details and its postcard
		thumbnails.performItemClick(thumbnails.getAdapter().getView(1, null, thumbnails), 1, 1);
		AppRun.run(1000);
		gallery.onOptionsItemSelected(AppRun.menuItem(gallery, "Picture details"));
		Dialog details = ShadowDialog.getLatestDialog();
		assertEquals("Pool", shadowOf(details).getTitle());
		assertEquals("Heated indoor pool, open from 7am to 10pm.", text(details.findViewById(R.id.galleryImageInfoText)));
		gallery.onOptionsItemSelected(AppRun.menuItem(gallery, "Email"));
		// The Email item starts a chooser-style intent; the postcard mail it wraps carries a
		// subject, a caption text and the picture as EXTRA_STREAM.
		Intent email = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("A postcard from Quayside Hotel", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Pool, seen at Quayside Hotel"));
		assertNotNull(email.getParcelableExtra(Intent.EXTRA_STREAM));

		// the videos: their stills come from the stand-in, a tap plays one
		gallery.findViewById(R.id.titleRight).performClick();
		assertEquals("Videos", text(gallery, R.id.titleCenter));
		ListView videos = ((GalleryActivity) gallery).getListView();
		View row = videos.getAdapter().getView(1, null, videos);
		assertEquals("Galway by night", text(row.findViewById(R.id.videoTitle)));
		ImageView still = (ImageView) row.findViewById(R.id.videoClipImg);
		// Video stills load asynchronously, so the wait must come before the drawable is checked.
		AppRun.until(() -> still.getDrawable() != null);
		assertTrue(still.getDrawable() instanceof BitmapDrawable);
		still.performClick();
		// Tapping the still starts an activity whose data is the video's page URI.
		assertEquals(Uri.parse("http://www.youtube.com/watch?v=QsGalwayNgt"), shadowOf(gallery).getNextStartedActivity().getData());

		// picked again from the videos, the tab reloads on its pictures
		AppRun.pick(gallery, "Gallery");
		// Picking the tab from its own video view reloads it with the flipper back on child 0, the
		// pictures.
		assertEquals(0, ((ViewFlipper) gallery.findViewById(R.id.galleryFlipper)).getDisplayedChild());
	}

	@Test
	public void galleryPicturesAndVideoStillsComeWithoutHoldingTheScreen() throws Exception {
		Activity first = AppRun.openApp();
		CountDownLatch pictures = new CountDownLatch(1);
		CountDownLatch stills = new CountDownLatch(1);
		AtomicBoolean heldTheScreen = new AtomicBoolean();
		try {
			// Both the picture path and the video still path are held until their latches are
			// released.
			slowPictures("/images/", pictures, heldTheScreen);
			slowPictures("/youtube/vi/", stills, heldTheScreen);
			Activity gallery = AppRun.pick(first, "Gallery");
			// Released only after the pick has returned; if the pick had blocked on the picture,
			// the answer would have waited out its 10 s and set the flag.
			pictures.countDown();
			ImageView picture = (ImageView) gallery.findViewById(R.id.selectedGalleryImage);
			AppRun.until(() -> picture.getDrawable() != null);

			gallery.findViewById(R.id.titleRight).performClick();
			ListView videos = ((GalleryActivity) gallery).getListView();
			ImageView still = (ImageView) videos.getAdapter().getView(0, null, videos).findViewById(R.id.videoClipImg);
			// The still is released only after its row view was built, for the same reason as the
			// pictures above.
			stills.countDown();
			AppRun.until(() -> still.getDrawable() != null);
			assertFalse(heldTheScreen.get());
		} finally {
			LXStubServer.startDefault().stop();
		}
	}

	@Test
	public void anEmptyGalleryEndsItsLoadingAndItsMenuStillWorks() throws Exception {
		try {
			// The gallery feed is answered with a gl element that has no pictures, so the adapter
			// holds zero items.
			AppRun.newProcess().route("/feeds/gallery", request -> LXStubServer.Answer.xml("<gl bl=\"\" tl=\"Quayside Hotel\"/>"));
			Activity gallery = AppRun.pick(AppRun.openApp(), "Gallery");
			assertEquals(0, ((Gallery) gallery.findViewById(R.id.galleryLayout)).getAdapter().getCount());
			// No progress dialog may stay showing after the empty load.
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
			}
			// Both menu items must run without throwing when no picture is selected.
			gallery.onOptionsItemSelected(AppRun.menuItem(gallery, "Email"));
			gallery.onOptionsItemSelected(AppRun.menuItem(gallery, "Picture details"));
		} finally {
			LXStubServer.startDefault().stop();
		}
	}

	@Test
	public void aGalleryLeftWhileItsPicturesComeShowsNothingMore() throws Exception {
		Activity first = AppRun.openApp();
		try {
			// left while the thumbnails come, then after a tap while the picture comes
			for (boolean tapped : new boolean[] { false, true }) {
				// The first pass leaves while the thumbnails are held; the second releases them,
				// taps a picture and leaves while that picture is held.
				CountDownLatch pictures = new CountDownLatch(1);
				slowPictures("/images/", pictures, new AtomicBoolean());
				// Lets earlier work finish so the menu's next intent is the gallery's.
				AppRun.settle();
				first.onOptionsItemSelected(AppRun.menuItem(first, "Gallery"));
				// Built by hand from the started intent so the test holds the controller and can
				// destroy the screen.
				ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class, AppRun.nextIntent(first)).setup();
				if (tapped) {
					pictures.countDown();
					Gallery thumbnails = (Gallery) gallery.get().findViewById(R.id.galleryLayout);
					AppRun.until(() -> thumbnails.getAdapter() != null);
					// A new latch and route for the full picture, so only the tapped picture's
					// request is held.
					pictures = new CountDownLatch(1);
					slowPictures("/images/", pictures, new AtomicBoolean());
					thumbnails.performItemClick(thumbnails.getAdapter().getView(1, null, thumbnails), 1, 1);
				}
				// The screen is destroyed before the held answer is released, so the answer
				// reaches a screen that is already gone.
				gallery.pause().stop().destroy();
				pictures.countDown();
				AppRun.settle();
				// A destroyed screen must show no connection error when its held load completes.
				assertNull(connectionError(gallery.get()));
			}
		} finally {
			LXStubServer.startDefault().stop();
		}
	}

	@Test
	public void newsListsItemsWithSourceAndDateAndOpensTheDetail() throws Exception {
		Activity news = AppRun.pick(AppRun.openApp(), "News");
		ListView list = (ListView) news.findViewById(R.id.newsList);
		AppRun.until(() -> list.getAdapter() != null);
		// The news feed holds five items.
		assertEquals(5, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		// The row shows the first 70 characters of the item followed by "...", as the full text
		// checked below shows.
		assertEquals("Sun is out over the bay tonight. Perfect evening for a walk along the ...", text(row.findViewById(R.id.newsContent)));
		assertTrue(text(row.findViewById(R.id.newsDate)).startsWith("Jun 1, 2012"));
		// The row icon must be the twitter_feed drawable, compared through assertIcon.
		assertIcon(R.drawable.twitter_feed, row.findViewById(R.id.newsImg));

		list.performItemClick(row, 1, 1);
		// After the click, the flipper's current view is the pager that holds the item details.
		ViewPager pager = (ViewPager) ((ViewFlipper) news.findViewById(R.id.newsFlipper)).getCurrentView();
		assertEquals("Sun is out over the bay tonight. Perfect evening for a walk along the quay!", page(pager, R.id.newsDetail));
	}

	@Test
	public void newsSourceFiltersKeepTheirItemsAndTheChoice() throws Exception {
		Activity news = AppRun.pick(AppRun.openApp(), "News");
		ListView list = (ListView) news.findViewById(R.id.newsList);
		AppRun.until(() -> list.getAdapter() != null);
		news.findViewById(R.id.rssButton).performClick();
		// The RSS filter leaves one item, and its row shows the rss_feed icon.
		assertEquals(1, list.getAdapter().getCount());
		assertIcon(R.drawable.rss_feed, list.getAdapter().getView(0, null, list).findViewById(R.id.newsImg));
		news.findViewById(R.id.twitterButton).performClick();
		assertEquals(1, list.getAdapter().getCount());
		news.findViewById(R.id.hotelButton).performClick();
		assertEquals(2, list.getAdapter().getCount());
		// Choosing the hotel filter unchecks the RSS toggle, so only one source filter is checked
		// at a time.
		assertFalse(((ToggleButton) news.findViewById(R.id.rssButton)).isChecked());
		// the pager holds the filtered items too: the second hotel item opens
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		ViewPager pager = (ViewPager) ((ViewFlipper) news.findViewById(R.id.newsFlipper)).getCurrentView();
		assertEquals("Spring rooms offer extended to the end of June.", page(pager, R.id.newsDetail));

		// Picking News again brings back the hotel filter: its toggle is checked and the list
		// again shows two items.
		Activity again = AppRun.pick(news, "News");
		ListView listAgain = (ListView) again.findViewById(R.id.newsList);
		AppRun.until(() -> listAgain.getAdapter() != null);
		assertTrue(((ToggleButton) again.findViewById(R.id.hotelButton)).isChecked());
		assertEquals(2, listAgain.getAdapter().getCount());
		again.findViewById(R.id.allNewsButton).performClick();
		// The all-news button restores all five items.
		assertEquals(5, listAgain.getAdapter().getCount());
	}

	@Test
	public void informationListsParagraphsAndTheirPicturesOpenTheDetail() throws Exception {
		InformationActivity info = (InformationActivity) AppRun.pick(AppRun.openApp(), "Information");
		ListView list = info.getListView();
		ViewFlipper carousel = (ViewFlipper) info.findViewById(R.id.infoImageCarousel);
		// Two rows with pictures are in view at first, so the carousel starts with two children.
		AppRun.until(() -> info.getListAdapter() != null && carousel.getChildCount() == 2);
		// the last row, with a picture after one without, comes into view
		list.setSelection(3);
		// Bringing the last row into view adds its picture, which takes the carousel to three
		// children.
		AppRun.until(() -> carousel.getChildCount() == 3);
		Adapter rows = info.getListAdapter();
		View spa = rows.getView(0, null, list);
		assertEquals("Spa", text(spa.findViewById(R.id.infoTitle)));
		assertEquals("Treatments, sauna and steam room on the lower grou...", text(spa.findViewById(R.id.infoSummary)));
		assertEquals("Open daily 9:00 - 21:00", text(spa.findViewById(R.id.extraInfo)));
		// Row 2, which has no picture, shows the appicon drawable as its thumbnail.
		assertIcon(R.drawable.appicon, rows.getView(2, null, list).findViewById(R.id.infoThumbnail));

		// Clicking the row opens its detail: the centre title becomes the paragraph's title and
		// the pager shows its full text.
		list.performItemClick(rows.getView(1, null, list), 1, 1);
		assertEquals("Restaurant", text(info, R.id.infoTitleCenter));
		ViewPager pager = (ViewPager) ((ViewFlipper) info.findViewById(R.id.informationFlipper)).getCurrentView();
		assertEquals("Seafood and local produce, served in the dining room and on the terrace in summer.", page(pager, R.id.infoDetail));
		// Back returns from the detail to the list, with the Information title again.
		info.onBackPressed();
		assertEquals("Information", text(info, R.id.infoTitleCenter));

		// each carousel picture opens the paragraph whose row shows the same picture
		carousel.stopFlipping();
		// Flipping was stopped so the displayed child cannot change while each picture is checked.
		for (int shown = 0; shown < carousel.getChildCount(); shown++) {
			carousel.setDisplayedChild(shown);
			// The bitmap object is kept so it can be matched by identity against each row's
			// thumbnail below.
			Object picture = ((BitmapDrawable) ((ImageView) carousel.getChildAt(shown)).getDrawable()).getBitmap();
			String paragraph = null;
			for (int i = 0; i < rows.getCount(); i++) {
				View row = rows.getView(i, null, list);
				Object thumbnail = ((ImageView) row.findViewById(R.id.infoThumbnail)).getDrawable();
				// Rows without a bitmap thumbnail, such as the appicon row, are skipped.
				if (thumbnail instanceof BitmapDrawable && ((BitmapDrawable) thumbnail).getBitmap() == picture) {
					paragraph = text(row.findViewById(R.id.infoTitle));
				}
			}
			// Pressing the carousel must open the paragraph whose row shows the same bitmap.
			AppRun.press(carousel, 10, 10);
			assertEquals(paragraph, text(info, R.id.infoTitleCenter));
			// Back returns to the list before the next picture is checked.
			info.onBackPressed();
		}
	}

	@Test
	public void informationPagePictureComesWithoutHoldingTheScreen() throws Exception {
		Activity first = AppRun.openApp();
		CountDownLatch pictures = new CountDownLatch(1);
		AtomicBoolean heldTheScreen = new AtomicBoolean();
		try {
			slowPictures("/images/", pictures, heldTheScreen);
			InformationActivity info = (InformationActivity) AppRun.pick(first, "Information");
			AppRun.until(() -> info.getListAdapter() != null);
			ListView list = info.getListView();
			list.performItemClick(info.getListAdapter().getView(0, null, list), 0, 0);
			// Gives the detail's picture request time to start before it is released.
			AppRun.run(200);
			pictures.countDown();
			ImageView picture = (ImageView) info.findViewById(R.id.informationDetailImage);
			AppRun.until(() -> picture.getDrawable() != null);
			assertFalse(heldTheScreen.get());
		} finally {
			LXStubServer.startDefault().stop();
		}
	}

	@Test
	public void pickingBrochureReloadsTheInformationScreen() throws Exception {
		InformationActivity info = (InformationActivity) AppRun.pick(AppRun.openApp(), "Information");
		AppRun.until(() -> info.getListAdapter() != null);
		AppRun.pick(info, "Brochure");
		// The same InformationActivity reloads with the brochure's three rows.
		AppRun.until(() -> info.getListAdapter().getCount() == 3);
		assertEquals("Brochure", text(info, R.id.infoTitleCenter));
		assertEquals("Rooms", text(info.getListAdapter().getView(0, null, info.getListView()).findViewById(R.id.infoTitle)));
		// The brochure has no carousel, so it is hidden with GONE.
		assertEquals(View.GONE, info.findViewById(R.id.infoImageCarousel).getVisibility());
	}

	@Test
	public void aFeedThatCannotBeLoadedShowsTheConnectionError() throws Exception {
		Activity first = AppRun.openApp();
		// the stand-in is down and nothing is cached any more
		LXStubServer.startDefault().stop();
		// Every cached file is deleted, so with the server stopped no feed can load.
		for (File cached : first.getFilesDir().listFiles()) {
			cached.delete();
		}
		try {
			// Each tab must show the connection error, and its OK button must finish the screen.
			for (String tab : new String[] { "News", "Information", "Gallery" }) {
				Activity screen = AppRun.pick(first, tab);
				AppRun.until(() -> connectionError(screen) != null);
				connectionError(screen).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				AppRun.run(100);
				assertTrue(tab, screen.isFinishing());
			}
			// a screen destroyed (not finishing, as on turning) before its load fails shows no error
			for (String tab : new String[] { "News", "Information" }) {
				// Lets earlier work finish so the menu's next intent is this tab's.
				AppRun.settle();
				first.onOptionsItemSelected(AppRun.menuItem(first, tab));
				Intent intent = AppRun.nextIntent(first);
				CountDownLatch loads = new CountDownLatch(1);
				// Blocks AsyncTask's serial executor so the screen's load stays queued until after
				// the screen is destroyed.
				AsyncTask.SERIAL_EXECUTOR.execute(() -> {
					try {
						loads.await();
					} catch (InterruptedException e) {
					}
				});
				// The activity class is read from the started intent, so the same code builds each
				// tab's screen type.
				ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
				screen.pause().stop().destroy();
				loads.countDown();
				AppRun.settle();
				// The destroyed screen must not show the connection error when its load fails.
				assertNull(tab, connectionError(screen.get()));
			}
		} finally {
			// The default LXStubServer is started again so later tests have a server.
			LXStubServer.startDefault();
		}
	}

	private static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	private static String text(View view) {
		// String.valueOf gives "null" for a null text instead of throwing.
		return String.valueOf(((TextView) view).getText());
	}

	/** the connection error dialog that the screen shows, or null */
	private static AlertDialog connectionError(Activity screen) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only an alert that is showing, whose base context is this screen and whose title is
			// "Connection error" counts, so dialogs of other screens are ignored.
			if (dialog instanceof AlertDialog && dialog.isShowing() && ((ContextWrapper) dialog.getContext()).getBaseContext() == screen
					&& "Connection error".equals(String.valueOf(shadowOf(dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	/**
	 * Holds the stand-in's answers under the prefix, a picture each, until the latch is let go, as a
	 * slow connection does; one that waits 10 s in vain, the main thread waiting for it, sets the flag.
	 * A stand-in started afterwards has its own answers again.
	 */
	private static void slowPictures(String prefix, CountDownLatch go, AtomicBoolean heldTheScreen) throws IOException {
		// The picture is read once; every held answer returns these bytes as PNG.
		byte[] picture = Files.readAllBytes(new File(LXStubServer.DATA, "images/gallery_harbour.png").toPath());
		LXStubServer.startDefault().route(prefix, request -> {
			// await returns false only on timeout, so the flag is set only if a wait runs its full
			// 10 s; once true, compareAndSet(false, …) leaves it true. An answer released after 2
			// s gives compareAndSet(false, false), which changes nothing.
			heldTheScreen.compareAndSet(false, !go.await(10, TimeUnit.SECONDS));
			return new LXStubServer.Answer(200, "image/png", picture);
		});
	}

	/** the text of the page in view */
	private static String page(ViewPager pager, int id) {
		// Lets the pager settle on its page before positions are read.
		AppRun.run(200);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The page in view is the one whose left edge equals the pager's scroll, for example a
			// page at left 480 when scrollX is 480.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return text(pager.getChildAt(i).findViewById(id));
			}
		}
		return null;
	}

	private static void assertIcon(int resId, View image) {
		// Drawables loaded from the same resource share a ConstantState, so this compares which
		// resource the image came from.
		assertEquals(image.getResources().getDrawable(resId).getConstantState(), ((ImageView) image).getDrawable().getConstantState());
	}
}
