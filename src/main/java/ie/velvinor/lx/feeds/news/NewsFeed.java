package ie.velvinor.lx.feeds.news;

import ie.velvinor.lx.feeds.LXFeed;

import java.util.ArrayList;
import java.util.List;

/**
 * The News tab: news items in feed order.
 */
public class NewsFeed extends LXFeed {

	private final List<News> newsList = new ArrayList<News>();

	public List<News> getNewsList() {
		return newsList;
	}
}
