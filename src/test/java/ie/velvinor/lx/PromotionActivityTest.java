/*
 * Robolectric tests for the Offers screen (PromotionActivity) and for the Facebook and e-mail
 * utilities, run against the offer and gallery feeds of LXStubServer. openOffers waits for the
 * offer title. Clicking giftImageFront turns the card, and a second of scheduler time lets the
 * screen redraw. Started activities are taken from the shadow's queue: chosen() unwraps a chooser
 * and book() strips the server's base from the booking URL. Tests that stop or reroute the server
 * start the default one again in a finally block.
 */
package ie.velvinor.lx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import aldalin.mobile.R;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import ie.velvinor.lx.feeds.config.FormatEnum;
import ie.velvinor.lx.feeds.gallery.GalleryFeed;
import ie.velvinor.lx.feeds.gallery.GalleryImage;
import ie.velvinor.lx.feeds.offer.BookingEngine;
import ie.velvinor.lx.feeds.offer.OfferFeed;
import ie.velvinor.lx.model.LXModel;
import ie.velvinor.lx.util.EmailUtil;
import ie.velvinor.lx.util.FacebookUtil;
import ie.velvinor.lx.util.SharedPreferenceUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lxstub.LXStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Offers tab: the offer, its card turning to the code, the Call, Email, Share and Book buttons,
 * the reload in another language, the connection error, the Facebook shares and the e-mail utility.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionActivityTest {

	@Test
	public void cardTurnsToTheCodeAndBack() throws Exception {
		Activity offers = openOffers();
		ImageView card = (ImageView) offers.findViewById(R.id.giftImageFront);
		ImageView banner = (ImageView) offers.findViewById(R.id.promotionBanner);
		// The card and banner pictures load in the background, so both drawables are polled before
		// the text is read.
		AppRun.until(() -> card.getDrawable() != null && banner.getDrawable() != null);
		String front = AppRun.shows(offers);
		// endsWith is used because other screen text comes before the offer's.
		assertTrue(front, front.endsWith("Spring Escape | Show this card at reception | Two nights with breakfast and a dinner"
				+ " for two, 20% off when you book with this code."));

		card.performClick();
		AppRun.run(1000);
		assertTrue(AppRun.shows(offers), AppRun.shows(offers).endsWith("Spring Escape | SPRING24 | Call | Email | Share | Book"));

		card.performClick();
		AppRun.run(1000);
		// Turning the card back restores exactly the same text as the front.
		assertEquals(front, AppRun.shows(offers));
	}

	@Test
	public void codeSideCallsEmailsSharesAndBooks() throws Exception {
		Activity offers = openOffers();
		offers.findViewById(R.id.giftImageFront).performClick();
		AppRun.run(1000);

		offers.findViewById(R.id.callBtnLayout).performClick();
		Intent call = shadowOf(offers).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The Call button dials the phone number from the feed with ACTION_CALL.
		assertEquals("tel:+353 91 555 0142", call.getDataString());

		offers.findViewById(R.id.emailBtnLayout).performClick();
		// Email goes through a chooser, whose wrapped intent carries the address as the first
		// element of EXTRA_EMAIL.
		Intent email = chosen(offers);
		assertEquals("offers@quayside.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("My offer code is SPRING24."));

		offers.findViewById(R.id.shareNowButtonLayout).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) popup.getContentView().findViewById(R.id.tracks)).getChildAt(0).performClick();
		// Choosing an entry closes the popup before the chooser opens.
		assertFalse(popup.isShowing());
		Intent share = chosen(offers);
		assertEquals("An offer from Quayside Hotel", share.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body, body.contains("Quote the code SPRING24 when you book.")
				&& body.contains("Phone: +353 91 555 0142\nEmail: offers@quayside.example\nWeb: http://www.quayside.example"));

		// By default the booking URL carries both the hotel identifier and the promo code.
		assertEquals("/booking?hotel=101&promo=SPRING24", book(offers));
	}

	@Test
	public void bookingUrlTakesTheParametersTheEngineNames() throws Exception {
		Activity offers = openOffers();
		// The screen's private offerFeed is read by reflection so its booking engine can be
		// changed without reloading the feed.
		BookingEngine engine = ((OfferFeed) field(offers, "offerFeed")).getBookingEngine();
		engine.setHotelIdentifierValue("NA");
		// An identifier value of "NA" drops the hotel parameter, leaving only the code.
		assertEquals("/booking?promo=SPRING24", book(offers));
		engine.setHotelIdentifierValue("101");
		engine.setUsePromoCode("no");
		// With the promo code switched off, only the hotel parameter is left.
		assertEquals("/booking?hotel=101", book(offers));
	}

	@Test
	public void anotherLanguageReloadsTheOfferAndBookingRemindsOfTheCode() throws Exception {
		Activity offers = openOffers();
		chooseLanguage(offers, "fr");
		// The language change reloads the offer, so the test waits for the French text.
		AppRun.until(() -> AppRun.shows(offers).contains("Évasion de printemps | Présentez cette carte à la réception"));

		offers.findViewById(R.id.giftImageFront).performClick();
		AppRun.run(1000);
		offers.findViewById(R.id.bookNowBtnLayout).performClick();
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		// In this feed the Book button first shows a reminder holding the code, and only its
		// positive button opens the booking page.
		assertEquals("Remember to enter your code PRINTEMPS24 when you book.", shadowOf(reminder).getMessage().toString());
		reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.run(100);
		// This booking URL has no query, unlike the English one.
		assertEquals(LXStubServer.startDefault().base() + "/booking", shadowOf(offers).getNextStartedActivity().getDataString());
	}

	@Test
	public void reloadWithoutTheServerShowsTheConnectionError() throws Exception {
		Activity offers = openOffers();
		LXStubServer.startDefault().stop();
		try {
			chooseLanguage(offers, "fr");
			// The reload shows a progress dialog first, so the test waits until some other dialog
			// has replaced it.
			AppRun.until(() -> !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(offers.getString(R.string.connectToServerErrorTitle), shadowOf(error).getTitle().toString());
			error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppRun.run(100);
			// Accepting the connection error finishes the screen.
			assertTrue(offers.isFinishing());
		} finally {
			LXStubServer.startDefault();
		}
	}

	@Test
	public void withoutTheServerTheCardStaysAndALeftScreenShowsNoError() throws Exception {
		// The server is stopped and the language set before the screen is built directly, not from
		// the landing flow.
		AppRun.newProcess().stop();
		SharedPreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).putString("LANGUAGE", "en");
		try {
			Activity offers = Robolectric.buildActivity(PromotionActivity.class).setup().get();
			AppRun.until(() -> !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
			ShadowAlertDialog.getLatestAlertDialog().cancel();
			offers.findViewById(R.id.giftImageFront).performClick();
			AppRun.run(1000);
			// With no offer loaded the card still turns, but the Call button stays hidden.
			assertEquals(View.GONE, offers.findViewById(R.id.callBtnLayout).getVisibility());

			// left while the offer loads
			ShadowAlertDialog.reset();
			Robolectric.buildActivity(PromotionActivity.class).create().get().finish();
			AppRun.settle();
			// The progress dialog is still the latest, so a screen finished during the load shows
			// no error.
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		} finally {
			LXStubServer.startDefault();
		}
	}

	@Test
	public void offerWithoutABookingEngineHasNoBookButton() throws Exception {
		Activity offers = openOffers();
		LXStubServer server = LXStubServer.startDefault();
		// Each language's offer feed is served with every "<be ...>" tag removed, so the offer
		// carries no booking engine.
		server.route("/feeds/offers", request -> LXStubServer.Answer.xml(server.read(
				new File(LXStubServer.DATA, "feeds/offers_" + request.language() + ".xml")).replaceAll("<be [^>]*>", "")));
		try {
			chooseLanguage(offers, "fr");
			AppRun.until(() -> AppRun.shows(offers).contains("Évasion de printemps"));
			offers.findViewById(R.id.giftImageFront).performClick();
			AppRun.run(1000);
			assertEquals(View.VISIBLE, offers.findViewById(R.id.shareNowButtonLayout).getVisibility());
			// Share stays while Book is hidden when the offer has no booking engine.
			assertEquals(View.GONE, offers.findViewById(R.id.bookNowBtnLayout).getVisibility());
		} finally {
			// The rerouted server is stopped and the default one started again.
			server.stop();
			LXStubServer.startDefault();
		}
	}

	@Test
	public void offerAndPictureArePostedToFacebook() throws Exception {
		Activity offers = openOffers();
		Context app = offers.getApplicationContext();
		LXModel model = new LXModel(app);
		OfferFeed offer = (OfferFeed) model.getFeedData("Offers", app, FormatEnum.Offers);
		GalleryFeed gallery = (GalleryFeed) model.getFeedData("Gallery", app, FormatEnum.Gallery);
		// The gallery's second image is the pool picture shared below.
		GalleryImage pool = gallery.getGalleryImageList().get(1);
		// Counting the posts made before this test lets the assertions index only this test's
		// posts.
		int before = Facebook.posted().size();
		// Facebook sign-in is accepted for this test only, and turned off again in the finally
		// block.
		Facebook.acceptSignIn(true);
		try {
			FacebookUtil.shareOfferToFacebook(offers, "b8-offers", offer);
			AppRun.until(() -> Facebook.posted().size() == before + 1);
			FacebookUtil.shareGalleryImage(offers, "b8-offers", pool, gallery.getBaseLocation() + pool.getPicture(),
					gallery.getLocationTitle());
			AppRun.until(() -> Facebook.posted().size() == before + 2);
			// after a logout the next share signs in again
			CountDownLatch loggedOut = new CountDownLatch(1);
			// A dynamic proxy implements RequestListener, and any of its callbacks counts the
			// latch down, so the test waits for the logout to finish.
			FacebookUtil.logout(offers, "b8-offers", (AsyncFacebookRunner.RequestListener) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { AsyncFacebookRunner.RequestListener.class }, (proxy, method, args) -> { loggedOut.countDown(); return null; }));
			assertTrue(loggedOut.await(5, TimeUnit.SECONDS));
			FacebookUtil.shareOfferToFacebook(offers, "b8-offers", offer);
			// A share after logout must still post, which shows the sign-in ran again.
			AppRun.until(() -> Facebook.posted().size() == before + 3);
		} finally {
			Facebook.acceptSignIn(false);
		}
		AppRun.run(100);
		// The toast is read after the scheduler runs, once the last share has finished.
		assertEquals("Successfully shared message on Facebook", ShadowToast.getTextOfLatestToast());

		List<Facebook.Post> posts = Facebook.posted();
		Bundle post = posts.get(before).parameters;
		assertEquals("me/feed", posts.get(before).graphPath);
		assertTrue(post.getString("message"), post.getString("message").contains("Quote the code SPRING24 when you book."));
		assertEquals("Exclusive offer from Quayside Hotel", post.getString("caption"));
		String base = LXStubServer.startDefault().base();
		// The offer's picture is the server's offer card image.
		assertEquals(base + "/images/offer_card.png", post.getString("picture"));

		Bundle picture = posts.get(before + 1).parameters;
		assertEquals("Quayside Hotel - Pool", picture.getString("name"));
		assertEquals("Heated indoor pool, open from 7am to 10pm. - Quayside Hotel", picture.getString("description"));
		// The gallery post links to the booking URL with the hotel parameter only.
		assertEquals(base + "/booking?hotel=101", picture.getString("link"));
		assertEquals(base + "/images/gallery_pool.png", picture.getString("picture"));
	}

	@Test
	public void emailUtilitySendsAMailAndEncodesAnImageInLinesOf76() throws Exception {
		Activity offers = openOffers();
		EmailUtil.sendEmail("friend@example.org", "Our hotel", "See you <b>soon</b>", offers, "Offers");
		Intent mail = chosen(offers);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("friend@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Our hotel", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// HTML tags are removed from the body, so "See you <b>soon</b>" arrives as "See you soon".
		assertEquals("See you soon", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		String encoded = EmailUtil.getBase64EncodedImage(LXStubServer.startDefault().base() + "/images/offer_card.png",
				new LXModel(offers.getApplicationContext()));
		String[] lines = encoded.split("\n");
		// The encoding is split into 76-character lines, as MIME expects, and MIME-decoding the
		// whole text gives back the file's bytes exactly.
		assertEquals(76, lines[0].length());
		assertEquals(76, lines[1].length());
		assertArrayEquals(Files.readAllBytes(new File(LXStubServer.DATA, "images/offer_card.png").toPath()),
				Base64.getMimeDecoder().decode(encoded));
	}

	/** The app open on its Offers tab, with the offer loaded. */
	private static Activity openOffers() throws Exception {
		Activity offers = AppRun.openApp();
		// An offer title with text shows that the offer feed has loaded.
		AppRun.until(() -> ((TextView) offers.findViewById(R.id.offerTitle)).length() > 0);
		return offers;
	}

	/** Picks Settings from the menu and chooses the language there, as a user does. */
	private static void chooseLanguage(Activity screen, String language) {
		// Choosing a value on the LANGUAGE preference starts the reload, and the test checks that
		// it leads to the landing screen.
		PreferenceActivity settings = (PreferenceActivity) AppRun.pick(screen, "Settings");
		((ListPreference) settings.findPreference("LANGUAGE")).setValue(language);
		// the reload ends in the landing screen, after the screens have been reset
		assertEquals(LandingActivity.class.getName(), AppRun.nextIntent(settings).getComponent().getClassName());
	}

	/** Taps Book on the code side and gives the path and query of the booking page opened. */
	private static String book(Activity offers) throws Exception {
		offers.findViewById(R.id.bookNowBtnLayout).performClick();
		Intent view = shadowOf(offers).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Removing the server's base leaves only the path and query, which is what the booking
		// tests compare.
		return view.getDataString().substring(LXStubServer.startDefault().base().length());
	}

	/** The email the chooser the screen opened last offers. */
	private static Intent chosen(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The intent wrapped in the chooser is the one that the tests check.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only on the owner's own class, not on its superclasses, and
		// setAccessible lets a private field be read.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
