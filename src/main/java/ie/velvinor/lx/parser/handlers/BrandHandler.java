/*
 * Parses a brand document with SAX into one BrandFeed. startDocument makes a fresh feed and text
 * buffer, startElement copies the bd attributes and clears the buffer, endElement appends each
 * im's text to the image list, and endDocument publishes the feed through getFeed.
 */
package ie.velvinor.lx.parser.handlers;

import ie.velvinor.lx.feeds.FeedEnum;
import ie.velvinor.lx.feeds.FeedFactory;
import ie.velvinor.lx.feeds.brand.BrandFeed;
import ie.velvinor.lx.parser.tags.LXXmlTags;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds a BrandFeed from {@code <bd bl ft><im>image</im>*</bd>}: ft is the layout format and
 * each im one image name, in the layout's reading order.
 */
public class BrandHandler extends LXSAXHandler {

	private BrandFeed brandFeed;

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
		brandFeed = FeedFactory.getInstance().createFeedInstance(FeedEnum.BRANDED);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		if (localName.equalsIgnoreCase("bd")) {
			// getValue gives null for a missing attribute, and that null is stored as it is.
			brandFeed.setBaseLocation(attributes.getValue(LXXmlTags.BASE));
			brandFeed.setFormat(attributes.getValue(LXXmlTags.FORMAT));
		}
		// Cleared at every start tag, so at an im's end tag the buffer holds just that image name.
		// An im with child elements would keep only the text after its last child's start tag.
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equalsIgnoreCase(LXXmlTags.IMAGE)) {
			brandFeed.getImages().add(builder.toString());
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		currentFeed = brandFeed;
	}
}
