/*
 * Loads the welcome feed through one shared instance whose parser is always set to the welcome
 * handler. The feed key is mapped to a URL by the shared link map.
 */
package ie.velvinor.lx.model;

import android.content.Context;

import ie.velvinor.lx.feeds.welcome.WelcomeFeed;
import ie.velvinor.lx.parser.LXFeedParser;
import ie.velvinor.lx.parser.handlers.WelcomeHandler;

@Deprecated
public class WelcomeModel extends LXModel {
	private static WelcomeModel welcomeModel;


	private WelcomeModel(Context context) throws Exception{
		super(context);
		feedParser = new LXFeedParser();
		feedParser.setHandler(new WelcomeHandler());
	}
	
	/**
	 * Stores the parsed feed as currentFeed, then casts it to the welcome type.
	 */
	public WelcomeFeed getFeedData(String feedLinkKey, Context context) throws Exception {
		currentFeed = feedParser.getFeedData(lxFeedManager.FEED_LINK_MAP.get(feedLinkKey), context);
		return (WelcomeFeed) currentFeed;
	}

	/**
	 * Made on the first call; later calls return it unchanged and ignore their context.
	 */
	public static WelcomeModel createWelcomeModel(final Context context) throws Exception {
		if (welcomeModel == null) {
			welcomeModel = new WelcomeModel(context);
		}
		return welcomeModel;
	}
	
	
}
