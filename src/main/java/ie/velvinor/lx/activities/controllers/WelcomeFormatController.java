package ie.velvinor.lx.activities.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import aldalin.mobile.R;

import ie.velvinor.lx.feeds.config.FormatEnum;
import ie.velvinor.lx.feeds.welcome.WelcomeFeed;
import ie.velvinor.lx.model.LXModel;
import ie.velvinor.lx.util.DrawableManager;
import ie.velvinor.lx.util.EmailUtil;

/**
 * Loads the Welcome feed and fills welcome_layout with the client's picture, name and contact
 * details. It is built off the UI thread: the feed and the picture are fetched there, and
 * setUpView only puts them on the screen.
 */
public class WelcomeFormatController {

	private final LXModel model;
	private final String feedLinkKey;
	private WelcomeFeed welcomeFeed;
	private Drawable clientImage;

	public WelcomeFormatController(Activity activity, String feedLinkKey, DisplayMetrics displayMetrics) throws Exception {
		Context context = activity.getApplicationContext();
		this.feedLinkKey = feedLinkKey;
		model = new LXModel(context);
		welcomeFeed = (WelcomeFeed) model.getFeedData(feedLinkKey, context, FormatEnum.Welcome);
		if (welcomeFeed == null) {
			throw new Exception("No Welcome feed for " + feedLinkKey);
		}
		if (hasText(welcomeFeed.getImage())) {
			try {
				clientImage = DrawableManager.getInstance().fetchAndScaleDrawable(getImageUrl(), context, displayMetrics, true);
			} catch (Exception e) {
				// the details still show without the picture
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills welcome_layout, which must be the activity's content view, and, when the window has a
	 * custom title, sets it to the tab's name. Runs on the UI thread.
	 */
	public void setUpView(Activity activity, boolean customTitleSupported) throws Exception {
		if (customTitleSupported) {
			activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_layout);
			TextView titleCenter = (TextView) activity.findViewById(R.id.titleCenter);
			titleCenter.setText(feedLinkKey);
		}

		ImageView imageView = (ImageView) activity.findViewById(R.id.clientImage);
		imageView.setImageDrawable(clientImage); // none when this feed has no picture

		// a detail the feed leaves out hides its label too
		showDetail(activity, R.id.clientNameLabel, R.id.clientNameText, welcomeFeed.getName());
		showDetail(activity, R.id.clientEmailLabel, R.id.clientEmailText, welcomeFeed.getEmailAddress());
		showDetail(activity, R.id.clientWebsiteLabel, R.id.clientWebsiteText, welcomeFeed.getWebSiteAddress());
		showDetail(activity, R.id.clientPhoneLabel, R.id.clientPhoneText, welcomeFeed.getPhoneNumber());
		showDetail(activity, R.id.clientAddressLabel, R.id.clientAddressText,
				welcomeFeed.getAddress() != null ? welcomeFeed.getAddress().trim() : null);
	}

	private void showDetail(Activity activity, int labelId, int textId, String value) {
		int visibility = hasText(value) ? View.VISIBLE : View.GONE;
		activity.findViewById(labelId).setVisibility(visibility);
		TextView text = (TextView) activity.findViewById(textId);
		text.setVisibility(visibility);
		text.setText(value);
	}

	/**
	 * Offers an e-mail about the client, with its picture attached. The picture is downloaded for
	 * the attachment, so this runs off the UI thread.
	 */
	public void forwardToAFriend(final Activity activity) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				EmailUtil.forwardToAFriend(activity, getImageUrl(), welcomeFeed.getName(),
						activity.getString(R.string.appName), model);
				return null;
			}
		}.execute();
	}

	/** Drops the loaded feed, so that the next load reads it again. */
	public void resetFeed() throws Exception {
		model.reset();
	}

	private String getImageUrl() {
		return welcomeFeed.getBaseLocation() + welcomeFeed.getImage();
	}

	private static boolean hasText(String value) {
		return value != null && value.trim().length() > 0;
	}
}
