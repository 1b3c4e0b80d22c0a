/*
 * A SAX handler that reads the attributes of the wc element into a fresh WelcomeFeed and its text
 * as the address, handing the feed over in endDocument.
 */
package ie.velvinor.lx.parser.handlers;

import ie.velvinor.lx.feeds.FeedEnum;
import ie.velvinor.lx.feeds.FeedFactory;
import ie.velvinor.lx.feeds.welcome.WelcomeFeed;
import ie.velvinor.lx.parser.tags.LXXmlTags;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds a WelcomeFeed from {@code <wc bl im nm em ws ph>address</wc>}.
 */
public class WelcomeHandler extends LXSAXHandler {

	private WelcomeFeed welcomeFeed;

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
		welcomeFeed = FeedFactory.getInstance().createFeedInstance(FeedEnum.WELCOME);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		if (localName.equalsIgnoreCase("wc")) {
			welcomeFeed.setBaseLocation(attributes.getValue(LXXmlTags.BASE));
			welcomeFeed.setImage(attributes.getValue(LXXmlTags.IMAGE));
			welcomeFeed.setName(attributes.getValue(LXXmlTags.NAME));
			welcomeFeed.setEmailAddress(attributes.getValue(LXXmlTags.EMAIL));
			welcomeFeed.setWebSiteAddress(attributes.getValue(LXXmlTags.WEBSITE));
			welcomeFeed.setPhoneNumber(attributes.getValue(LXXmlTags.PHONE));
		}
		// Clears the buffer at each element start, so the address is only the text after the last
		// element that opens inside wc.
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equalsIgnoreCase("wc")) {
			// Stored untrimmed, so surrounding whitespace and line breaks in the XML stay in the
			// address.
			welcomeFeed.setAddress(builder.toString());
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		// A parse that fails before here leaves currentFeed unchanged.
		currentFeed = welcomeFeed;
	}
}
