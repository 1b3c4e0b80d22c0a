/*
 * Fetches an offer feed with a fixed offer handler and keeps it as the current feed. A second
 * getter can then return the last fetched offers without going back to the network.
 */
package ie.velvinor.lx.model;

import android.content.Context;

import ie.velvinor.lx.feeds.offer.OfferFeed;
import ie.velvinor.lx.parser.LXFeedParser;
import ie.velvinor.lx.parser.handlers.OfferHandler;

@Deprecated
public class OfferAndLocationModel extends LXModel {
	private static OfferAndLocationModel offerAndLocationModel;

	private OfferAndLocationModel(Context context) throws Exception{
		super(context);
		feedParser = new LXFeedParser();
		feedParser.setHandler(new OfferHandler());
	}

	public OfferFeed getFeedData(String feedLinkKey, Context context) throws Exception {
		currentFeed = feedParser.getFeedData(lxFeedManager.FEED_LINK_MAP.get(feedLinkKey), context);
		return (OfferFeed) currentFeed;
	}
	
	/**
	 * Returns the feed cached by the last fetch. It is null before any fetch or after reset.
	 */
	public OfferFeed getFeedData() throws Exception {
		return (OfferFeed) currentFeed;
	}
	
	/**
	 * Single shared instance built lazily; later context arguments are ignored.
	 */
	public static OfferAndLocationModel createOfferAndLocationModel(Context context) throws Exception{
		if (offerAndLocationModel == null){
			offerAndLocationModel = new OfferAndLocationModel(context);
		}
		return offerAndLocationModel;
	}
	
}
