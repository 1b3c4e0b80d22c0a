/*
 * Reads the single page address of an in-app browser document with SAX and publishes it as an
 * InAppBrowserFeed when the document ends.
 */
package ie.velvinor.lx.parser.handlers;

import ie.velvinor.lx.feeds.inappbrowser.InAppBrowserFeed;
import ie.velvinor.lx.parser.tags.LXXmlTags;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds an InAppBrowserFeed from {@code <ib url/>}, url being the page to open.
 */
public class InAppBrowserHandler extends LXSAXHandler {

	private InAppBrowserFeed inAppBrowserFeed;

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
		inAppBrowserFeed = new InAppBrowserFeed();
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		if (localName.equalsIgnoreCase("ib")) {
			inAppBrowserFeed.setUrl(attributes.getValue(LXXmlTags.URL));
		}
		// No endElement is overridden, so the text gathered here is never used. Only the url
		// attribute counts, and it stays null when absent.
		builder.setLength(0);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		currentFeed = inAppBrowserFeed;
	}
}
