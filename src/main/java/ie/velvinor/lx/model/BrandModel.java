/*
 * Fetches and parses a brand feed through one shared instance. The key is looked up in the feed
 * manager's link map to get a URL, and the parsed result is kept as the current feed.
 */
package ie.velvinor.lx.model;

import android.content.Context;

import ie.velvinor.lx.feeds.brand.BrandFeed;
import ie.velvinor.lx.parser.LXFeedParser;
import ie.velvinor.lx.parser.handlers.BrandHandler;

@Deprecated
public class BrandModel extends LXModel {
	
	private static BrandModel brandModel;
	

	protected BrandModel(Context context) throws Exception{
		super(context);
		feedParser = new LXFeedParser();
		feedParser.setHandler(new BrandHandler());
	}
	
	public BrandFeed getFeedData(String feedLinkKey, Context context) throws Exception {
		currentFeed = feedParser.getFeedData(lxFeedManager.FEED_LINK_MAP.get(feedLinkKey), context);
		return (BrandFeed) currentFeed;
	}

	/**
	 * Built on the first call only. Later calls return the same instance and ignore their context.
	 */
	public static BrandModel createBrandModel(final Context context) throws Exception {
		if (brandModel == null) {
			brandModel = new BrandModel(context);
		}
		return brandModel;
	}
	
}
