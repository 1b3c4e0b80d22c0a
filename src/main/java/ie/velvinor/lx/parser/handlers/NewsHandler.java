/*
 * Turns a news document into a NewsFeed with SAX. Each nw start tag opens a News holding its
 * source and date, the nw end tag adds the buffered text as its content and appends it, and
 * endDocument publishes the feed.
 */
package ie.velvinor.lx.parser.handlers;

import ie.velvinor.lx.feeds.FeedEnum;
import ie.velvinor.lx.feeds.FeedFactory;
import ie.velvinor.lx.feeds.news.News;
import ie.velvinor.lx.feeds.news.NewsFeed;
import ie.velvinor.lx.parser.tags.NewsTags;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds a NewsFeed from {@code <nf><nw id sr dt>content</nw>*</nf>}, one News per nw in feed
 * order (sr its source, dt its date).
 */
public class NewsHandler extends LXSAXHandler {

	private NewsFeed newsFeed;
	private News currentNews;

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
		newsFeed = FeedFactory.getInstance().createFeedInstance(FeedEnum.NEWS);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		if (localName.equalsIgnoreCase(NewsTags.NEWS)) {
			currentNews = new News();
			currentNews.setSource(attributes.getValue(NewsTags.SOURCE));
			// The id attribute is not read. Source and date stay null when absent.
			currentNews.setDate(attributes.getValue(NewsTags.FEED_DATE));
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equalsIgnoreCase(NewsTags.NEWS)) {
			// Example: <nw sr="Desk">Road closed</nw> gives content Road closed. Text inside child
			// elements would be cut to what follows the last child's start tag.
			currentNews.setContent(builder.toString());
			newsFeed.getNewsList().add(currentNews);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		currentFeed = newsFeed;
	}
}
