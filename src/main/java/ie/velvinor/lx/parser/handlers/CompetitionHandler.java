/*
 * Reads a competition page with SAX into one CompetitionFeed. The cp start tag gives the base
 * location, title and banner, the text gathered up to the cp end tag becomes the content, and
 * endDocument publishes the feed.
 */
package ie.velvinor.lx.parser.handlers;

import ie.velvinor.lx.feeds.competition.CompetitionFeed;
import ie.velvinor.lx.parser.tags.LXXmlTags;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds a CompetitionFeed from {@code <cp bl tl im>content</cp>}, im being the banner.
 */
public class CompetitionHandler extends LXSAXHandler {

	private CompetitionFeed competitionFeed;

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
		competitionFeed = new CompetitionFeed();
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		if (localName.equalsIgnoreCase("cp")) {
			competitionFeed.setBaseLocation(attributes.getValue(LXXmlTags.BASE));
			competitionFeed.setTitle(attributes.getValue(LXXmlTags.TITLE));
			competitionFeed.setBannerImage(attributes.getValue(LXXmlTags.IMAGE));
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		// The buffer is reset by every start tag, so when the content holds child elements only
		// the text after the last one's start tag ends up here. Plain text content arrives whole.
		if (localName.equalsIgnoreCase("cp")) {
			competitionFeed.setContent(builder.toString());
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		currentFeed = competitionFeed;
	}
}
