package ie.velvinor.lx.model.travelbee;

import android.content.Context;

import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.feeds.travelbee.TravelBeeConfigFeed;
import ie.velvinor.lx.model.LXModel;
import ie.velvinor.lx.parser.LXFeedParser;
import ie.velvinor.lx.parser.handlers.travelbee.TravelBeeConfigHandler;

/**
 * Provides access to TravelBee configuration data.
 */
public class TravelBeeConfigModel extends LXModel{

	/**
	 * Shared instance created on first use by createTravelBeeConfigModel; every later caller gets
	 * this same model.
	 */
	private static TravelBeeConfigModel travelBeeConfigModel;

	protected TravelBeeConfigModel(Context context) throws Exception{
		super(context);
		// The parser gets the config handler here, and getFeedData relies on it when casting the
		// parsed result to TravelBeeConfigFeed.
		this.feedParser = new LXFeedParser();
		this.feedParser.setHandler(new TravelBeeConfigHandler());
	}

	/**
	 * Gets the feed data for the feed link key passed in, looked up in LXFeedManager.FEED_LINK_MAP.
	 * 
	 * @param feedType
	 * @param context
	 * @return the parsed configuration feed
	 * @throws Exception
	 */
	public TravelBeeConfigFeed getFeedData(String feedType, Context context) throws Exception{

		// A feedType with no entry in FEED_LINK_MAP hands null to the parser. Each call overwrites
		// currentFeed.
		currentFeed = feedParser.getFeedData(LXFeedManager.FEED_LINK_MAP.get(feedType), context);

		return (TravelBeeConfigFeed)currentFeed;
	}

	/**
	 * Creates a new instance of TravelBeeConfigModel if one doesn't exist already, or returns the one that's already created.
	 * 
	 * @param context
	 * @return the shared TravelBeeConfigModel
	 * @throws Exception
	 */
	public static TravelBeeConfigModel createTravelBeeConfigModel(Context context) throws Exception{
		// Only the context of the first call is used; contexts passed to later calls are ignored.
		if(travelBeeConfigModel == null){
			travelBeeConfigModel = new TravelBeeConfigModel(context);
		}
		return travelBeeConfigModel;
	}

}
