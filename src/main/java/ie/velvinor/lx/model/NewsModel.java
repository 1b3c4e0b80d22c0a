/*
 * Fetches and parses the news feed through one lazily created instance. Its parser is bound to a
 * news handler for its lifetime.
 */
package ie.velvinor.lx.model;

import android.content.Context;

import ie.velvinor.lx.feeds.news.NewsFeed;
import ie.velvinor.lx.parser.LXFeedParser;
import ie.velvinor.lx.parser.handlers.NewsHandler;

@Deprecated
public class NewsModel extends LXModel {

	private static NewsModel newsModel;

	
	private NewsModel(Context context) throws Exception{
		super(context);
		feedParser = new LXFeedParser();
		feedParser.setHandler(new NewsHandler());
	}

	/**
	 * Overwrites currentFeed on every call, including with whatever the parser returns on failure.
	 */
	public NewsFeed getFeedData(String feedLinkKey, Context context) throws Exception {
		currentFeed = feedParser.getFeedData(lxFeedManager.FEED_LINK_MAP.get(feedLinkKey), context);
		return (NewsFeed) currentFeed;
	}

	/**
	 * Returns the instance made on the first call, whatever context is passed later.
	 */
	public static NewsModel createNewsModel(final Context context) throws Exception {
		if (newsModel == null) {
			newsModel = new NewsModel(context);
		}
		return newsModel;
	}
	

	
}
