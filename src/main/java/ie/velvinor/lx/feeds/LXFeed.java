package ie.velvinor.lx.feeds;

/**
 * Base of every parsed feed.
 */
public class LXFeed {

	/** the FEED_LINK_MAP key this feed was loaded under */
	public String feedLink;
}
