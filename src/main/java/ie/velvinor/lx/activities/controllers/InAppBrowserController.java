package ie.velvinor.lx.activities.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import aldalin.mobile.R;

import ie.velvinor.lx.feeds.config.FormatEnum;
import ie.velvinor.lx.feeds.inappbrowser.InAppBrowserFeed;
import ie.velvinor.lx.model.LXModel;

/**
 * Opens the In-app browser feed's page in a WebView, inside the app.
 */
public class InAppBrowserController {

	private LXModel model;

	/**
	 * Loads the feed off the UI thread, then opens its page in webView; links followed there stay
	 * in webView. A feed that fails to load leaves webView as it is. When the window has a custom
	 * title, it is set to the tab's name.
	 */
	public void loadWebView(final Activity activity, final String feedLinkKey, final WebView webView) {
		if (activity.getWindow().hasFeature(Window.FEATURE_CUSTOM_TITLE)) {
			activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_layout);
			TextView titleCenter = (TextView) activity.findViewById(R.id.titleCenter);
			titleCenter.setText(feedLinkKey);
		}
		webView.setWebViewClient(new WebViewClient());

		final Context context = activity.getApplicationContext();
		new AsyncTask<Void, Void, InAppBrowserFeed>() {
			@Override
			protected InAppBrowserFeed doInBackground(Void... params) {
				try {
					model = new LXModel(context);
					return (InAppBrowserFeed) model.getFeedData(feedLinkKey, context, FormatEnum.InAppBrowser);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(InAppBrowserFeed feed) {
				if (feed != null && feed.getUrl() != null && feed.getUrl().length() > 0) {
					webView.loadUrl(feed.getUrl().trim());
				}
			}
		}.execute();
	}

	/** Drops the loaded feed, so that the next load reads it again. */
	public void resetFeed() throws Exception {
		if (model != null) {
			model.reset();
		}
	}
}
