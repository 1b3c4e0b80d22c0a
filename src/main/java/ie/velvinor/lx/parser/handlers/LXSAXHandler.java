package ie.velvinor.lx.parser.handlers;

import ie.velvinor.lx.feeds.LXFeed;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the feed handlers: collects the text of the current element in {@code builder}, and
 * subclasses publish their feed in {@code currentFeed} when the document ends.
 */
public abstract class LXSAXHandler extends DefaultHandler implements LXHandler {

	protected StringBuilder builder = new StringBuilder();

	protected LXFeed currentFeed;

	@Override
	public void characters(char[] ch, int start, int length) {
		builder.append(ch, start, length);
	}

	@Override
	public LXFeed getFeed() {
		return currentFeed;
	}
}
