/*
 * Posts offers and gallery images to the signed-in user's Facebook feed through the Facebook
 * Android SDK, logging in first when needed. Sessions are kept per app id in a static map shared
 * by all calls: authorize creates a session and stores it only after a successful login, share
 * posts at once when a session is stored and otherwise authorizes with a follow-up that posts once
 * login completes, and logout drops the stored session. Outcomes travel as Message codes to a
 * Handler that shows a toast on the thread that created it.
 */
package ie.velvinor.lx.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import aldalin.mobile.R;

import ie.velvinor.lx.config.GlobalParams;
import ie.velvinor.lx.feeds.gallery.GalleryImage;
import ie.velvinor.lx.feeds.offer.OfferFeed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class FacebookUtil {

	/**
	 * Permissions requested by every login dialog.
	 */
	static String[] FACEBOOK_PERMISSIONS = {
			"email", "offline_access", "publish_stream" };

	/**
	 * Login and share results use the same Message.what field, so the four codes must stay
	 * distinct for the handler to tell them apart.
	 */
	private static final int LOGIN_SUCCESS = 2;
	private static final int LOGIN_FAILURE = 3;
	private static int SHARE_SUCCESS = 1;
	private static int SHARE_FAILURE = 0;

	/**
	 * An entry is added only when a login completes. logout removes it, so the next share signs in again.
	 */
	private static Map<String, Facebook> facebookSessionMap = new HashMap<String, Facebook>();

	/**
	 * Starts the login dialog with a fresh session object for the given app id;
	 * postAuthorizeAction may be null. The handler is created here on the calling thread, so that
	 * thread needs a Looper, normally the UI thread.
	 */
	public static void authorize(final Activity activity, final String facebookAppId,
			final PostAuthorizeAction postAuthorizeAction) {

		final Facebook facebookSession = new Facebook(facebookAppId);

		final FacebookResponseHandler facebookResponseHandler = new FacebookResponseHandler(
				activity);
		facebookSession.authorize(activity, FACEBOOK_PERMISSIONS,
				new Facebook.DialogListener() {

					@Override
					public void onComplete(Bundle values) {

						Message message = new Message();
						message.what = LOGIN_SUCCESS;
						facebookResponseHandler.sendMessage(message);
						// The session is stored before the follow-up runs because share's
						// follow-up reads it back from the map; swapping these lines would hand
						// shareToFacebook a null session.
						facebookSessionMap.put(facebookAppId, facebookSession);
						if(postAuthorizeAction != null) {
							postAuthorizeAction.doOnComplete();
						}
					}

					@Override
					public void onFacebookError(FacebookError e) {
						Message message = new Message();
						message.what = LOGIN_FAILURE;
						facebookResponseHandler.sendMessage(message);
						if(postAuthorizeAction != null) {
							postAuthorizeAction.doOnFacebookError();
						}
					}

					@Override
					public void onError(DialogError e) {
						Message message = new Message();
						message.what = LOGIN_FAILURE;
						facebookResponseHandler.sendMessage(message);
						if(postAuthorizeAction != null) {
							postAuthorizeAction.doOnError();
						}
					}

					@Override
					public void onCancel() {
						if(postAuthorizeAction != null) {
							postAuthorizeAction.doOnCancel();
						}
					}
				});
	}

	/**
	 * Removes the stored session first, so later shares log in again whatever the server logout
	 * returns; with no stored session nothing happens and requestListener is never called.
	 */
	public static void logout(final Activity activity, final String facebookAppId, 
			final AsyncFacebookRunner.RequestListener requestListener) {

		final Facebook facebookSession = facebookSessionMap.remove(facebookAppId);
		if(facebookSession != null) {
			final AsyncFacebookRunner asyncFacebookRunner = new AsyncFacebookRunner(facebookSession);
			asyncFacebookRunner.logout(activity, requestListener);
		}
	}

	/**
	 * Builds the feed post for an offer: the HTML share message is formatted with location title,
	 * offer message, code, phone, email and the title again, then flattened to plain text, since
	 * the post's message is a plain string.
	 */
	public static void shareOfferToFacebook(final Activity activity, 
			final String facebookAppId, final OfferFeed offerFeed) {

		String appName = offerFeed.getLocation().getTitle();

		String body = activity.getString(R.string.facebookShareMessage);
		String offerCode = offerFeed.getExclusiveOffer().getCode();
		String offerMessage = offerFeed.getExclusiveOffer().getMessage();
		String phoneNumber = offerFeed.getExclusiveOffer().getPhoneNumber();
		String email = offerFeed.getExclusiveOffer().getEmailAddress();

		body = String.format(body, appName, offerMessage, offerCode, phoneNumber, email, appName);
		Spanned styledBody = Html.fromHtml(body);
		// The picture URL is the base location with the offer image path appended as is, e.g.
		// "feeds/" and "offer.png" give "feeds/offer.png", so the base must carry its own trailing
		// separator.
		String postCardUrl = offerFeed.getBaseLocation()
				+ offerFeed.getExclusiveOffer().getOfferImage();

		Bundle params = new Bundle();
		params.putString("message", styledBody.toString());
		params.putString("link", offerFeed.getBookingEngine().getUrl());
		params.putString("name", appName);

		String caption = activity.getString(R.string.facebookShareCaption);
		caption = String.format(caption, appName);

		params.putString("caption", caption);
		params.putString("description", "");
		params.putString("picture", postCardUrl);

		share(activity, facebookAppId, params);
	}



	/**
	 * Builds the feed post for one gallery image; its name reads "location - image title".
	 */
	public static void shareGalleryImage(final Activity activity, 
			final String facebookAppId, final GalleryImage selectedGalleryImage,
			final String selectedImageUrl, final String locationTitle) {

		Bundle params = new Bundle();

		String message = activity.getString(R.string.galleryShareMessage);
		message = String.format(message, locationTitle);
		params.putString("message", message);

		// The global booking-engine parameter is the preferred link; without it the post links to
		// the image itself.
		String bookingUrl = GlobalParams.getInstance().getParameter("be");
		if(bookingUrl == null) {
			bookingUrl = selectedImageUrl;
		}
		params.putString("link", bookingUrl);

		String name = locationTitle +" - "+ selectedGalleryImage.getTitle();
		params.putString("name", name);

		String caption = activity.getString(R.string.galleryShareCaption);
		caption = String.format(caption, locationTitle);
		params.putString("caption", caption); 

		String description = activity.getString(R.string.galleryShareDescription);
		// The first argument is the image description plus " - " when it is non-empty, else an
		// empty string, so a missing description leaves no stray separator: "Lobby" gives "Lobby -
		// " ahead of the location title.
		description = String.format(description, (selectedGalleryImage.getDescription() != null && 
				selectedGalleryImage.getDescription().length() > 0)?(selectedGalleryImage.getDescription() + " - "):"", locationTitle);
		params.putString("description", description);

		params.putString("picture", selectedImageUrl);
		share(activity, facebookAppId, params);
	}


	/**
	 * Posts params to the feed for the given app id, logging in first when no session is stored.
	 * Only a completed login goes on to the post; on cancel or error the share is dropped, apart
	 * from the login-failure toast sent by authorize.
	 */
	public static void share(final Activity activity, final String facebookAppId, final Bundle params) {

		if(!facebookSessionMap.containsKey(facebookAppId)) {
			authorize(activity, facebookAppId, new PostAuthorizeAction() {
				@Override
				public void doOnComplete() {
					shareToFacebook(facebookSessionMap.get(facebookAppId), activity, params);
				}
				@Override
				public void doOnCancel() {
				}
				@Override
				public void doOnError() {
				}
				@Override
				public void doOnFacebookError() {
				}
			});
		} else {
			shareToFacebook(facebookSessionMap.get(facebookAppId), activity, params);
		}
	}

	/**
	 * Sends params as a POST to the user's feed. The listener only builds Messages, and the toast
	 * is shown by the handler on the thread that called this method; the state object passed last
	 * is not read by any callback here.
	 */
	private static void shareToFacebook(final Facebook facebookSession, final Activity activity, final Bundle params) {

		AsyncFacebookRunner asyncFacebookRunner = new AsyncFacebookRunner(facebookSession);
		FacebookResponseHandler facebookResponseHandler = new FacebookResponseHandler(activity);
		asyncFacebookRunner.request("me/feed", params, "POST", new AsyncFacebookRunner.RequestListener() {

			@Override
			public void onComplete(String response, Object state) {

				Message message = new Message();
				// A response naming an "id" member, the new post's id, counts as success.
				if(response != null && response.contains("\"id\"")) {
					message.what = SHARE_SUCCESS;
				} else {
					message.what = SHARE_FAILURE;
				}
				facebookResponseHandler.sendMessage(message);
			}

			@Override
			public void onIOException(IOException e, Object state) {
				Message message = new Message();
				message.what = SHARE_FAILURE;
				facebookResponseHandler.sendMessage(message);
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
				Message message = new Message();
				message.what = SHARE_FAILURE;
				facebookResponseHandler.sendMessage(message);

			}

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
				Message message = new Message();
				message.what = SHARE_FAILURE;
				facebookResponseHandler.sendMessage(message);

			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
				Message message = new Message();
				message.what = SHARE_FAILURE;
				facebookResponseHandler.sendMessage(message);

			}
		}, new Object());
	}


	/**
	 * Turns the four result codes into toasts, using the activity it was given as context.
	 */
	private static class FacebookResponseHandler extends Handler {

		private Context context;

		public FacebookResponseHandler(Context context) {
			this.context = context;
		}

		/**
		 * Conveys information back to user
		 */
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// Codes other than the four constants show nothing.
			if (message.what == SHARE_SUCCESS) {
				Toast.makeText(context,
						"Successfully shared message on Facebook",
						20).show();
			} else if (message.what == FacebookUtil.SHARE_FAILURE) {
				Toast.makeText(context,
						"Failed to share message on Facebook",
						20).show();
			} else if(message.what == LOGIN_FAILURE) {
				Toast.makeText(context, "Failed to log into Facebook. Try again later.", 20).show();
			} else if (message.what == LOGIN_SUCCESS) {
				Toast.makeText(context, "Successfully logged into Facebook.", 20).show();
			}
		}
	}
	
	
	private interface PostAuthorizeAction {
		public void doOnComplete();
		public void doOnFacebookError();
		public void doOnError();
		public void doOnCancel();
	}

}
