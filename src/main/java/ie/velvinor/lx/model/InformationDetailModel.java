/*
 * Fetches a detail feed for one item. It builds the URL from a "_DETAIL" link entry with the item
 * key appended. Unlike the other models, it neither stores the feed nor clears anything on reset.
 */
package ie.velvinor.lx.model;

import android.content.Context;

import ie.velvinor.lx.feeds.LXFeed;
import ie.velvinor.lx.feeds.information.InformationDetailFeed;
import ie.velvinor.lx.parser.LXFeedParser;
import ie.velvinor.lx.parser.handlers.InformationDetailHandler;

@Deprecated
public class InformationDetailModel extends LXModel {

	private static InformationDetailModel informationDetailModel;

	public InformationDetailModel(Context context) throws Exception {
		super(context);
		feedParser = new LXFeedParser();
		feedParser.setHandler(new InformationDetailHandler());
	}

	/**
	 * Left empty, so a reset keeps whatever currentFeed holds.
	 */
	@Override
	public void reset(){
		
	};

	/**
	 * For example, feedLinkKey "NEWS" and key "42" look up "NEWS_DETAIL" and request that URL with
	 * "42" appended directly, with no separator added.
	 */
	public InformationDetailFeed getFeedData(String key, String feedLinkKey, Context context) throws Exception {
	
		String infoDetailUrl = lxFeedManager.FEED_LINK_MAP.get(feedLinkKey + "_DETAIL");
		
		LXFeed informationDetailFeed = feedParser.getFeedData(infoDetailUrl + key , context);
		
		return (InformationDetailFeed) informationDetailFeed;

	}

	
	/**
	 * The constructor is public, so instances made outside this factory are not the shared one.
	 */
	public static InformationDetailModel createInformationDetailModel(final Context context) throws Exception {
		if (informationDetailModel == null) {
			informationDetailModel = new InformationDetailModel(context);
		}
		return informationDetailModel;
	}
}
