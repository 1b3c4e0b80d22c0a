/*
 * Fetches and parses the information feed with a fixed information handler. It keeps one shared
 * instance, and each fetch overwrites the stored current feed.
 */
package ie.velvinor.lx.model;

import android.content.Context;

import ie.velvinor.lx.feeds.information.InformationFeed;
import ie.velvinor.lx.parser.LXFeedParser;
import ie.velvinor.lx.parser.handlers.InformationHandler;

@Deprecated
public class InformationModel extends LXModel {
	
	private static InformationModel informationModel;

	private InformationModel(Context context) throws Exception{
		super(context);
		feedParser = new LXFeedParser();
		feedParser.setHandler(new InformationHandler());
	}
	
	/**
	 * Any exception from the parser propagates to the caller unchanged.
	 */
	public InformationFeed getFeedData(String feedLinkKey, Context context) throws Exception {
		currentFeed = feedParser.getFeedData(lxFeedManager.FEED_LINK_MAP.get(feedLinkKey), context);
		return (InformationFeed) currentFeed;
	}

	/**
	 * Created on the first call; later calls reuse it and ignore their context.
	 */
	public static InformationModel createInformationModel(final Context context) throws Exception {
		if (informationModel == null) {
			informationModel = new InformationModel(context);
		}
		return informationModel;
	}

}
