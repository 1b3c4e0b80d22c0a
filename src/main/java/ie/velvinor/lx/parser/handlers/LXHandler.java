package ie.velvinor.lx.parser.handlers;

import ie.velvinor.lx.feeds.LXFeed;

/**
 * A SAX handler that builds a feed.
 */
public interface LXHandler {

	/** the feed built by the last parse, or null before the document has ended */
	LXFeed getFeed();
}
