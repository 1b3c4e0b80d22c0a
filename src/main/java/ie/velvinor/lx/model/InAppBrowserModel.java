/*
 * Parses an in-app browser feed through one shared model whose parser always uses the in-app
 * browser handler. The result is stored as the current feed before being cast and returned.
 */
package ie.velvinor.lx.model;

import android.content.Context;

import ie.velvinor.lx.feeds.inappbrowser.InAppBrowserFeed;
import ie.velvinor.lx.parser.LXFeedParser;
import ie.velvinor.lx.parser.handlers.InAppBrowserHandler;

@Deprecated
public class InAppBrowserModel extends LXModel {
	
	private static InAppBrowserModel inAppBrowserModel;


	private InAppBrowserModel(Context context) throws Exception{
		super(context);
		feedParser = new LXFeedParser();
		feedParser.setHandler(new InAppBrowserHandler());
	}
	
	/**
	 * The cast throws ClassCastException if the parser yields another feed type.
	 */
	public InAppBrowserFeed getFeedData(String feedLinkKey, Context context) throws Exception {
		currentFeed = feedParser.getFeedData(lxFeedManager.FEED_LINK_MAP.get(feedLinkKey), context);
		return (InAppBrowserFeed) currentFeed;
	}

	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static InAppBrowserModel getInAppBrowserModel(final Context context) throws Exception {
		if (inAppBrowserModel == null) {
			inAppBrowserModel = new InAppBrowserModel(context);
		}
		return inAppBrowserModel;
	}
	
	
}
