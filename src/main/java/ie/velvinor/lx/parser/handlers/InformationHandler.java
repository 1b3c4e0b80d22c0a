/*
 * Parses a brochure list with SAX into an InformationFeed. The bl start tag gives the feed its
 * url, each bi start tag opens a new Information filled from its attributes, and the bi end tag
 * completes it with the buffered description and appends it to the list. endDocument publishes the
 * finished feed, and before then getFeed does not return it.
 */
package ie.velvinor.lx.parser.handlers;

import ie.velvinor.lx.feeds.FeedEnum;
import ie.velvinor.lx.feeds.FeedFactory;
import ie.velvinor.lx.feeds.information.Information;
import ie.velvinor.lx.feeds.information.InformationFeed;
import ie.velvinor.lx.parser.tags.InformationTags;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds an InformationFeed from {@code <bl url><bi ti im ei>description</bi>*</bl>}, one
 * Information per bi in feed order (im and ei may be absent).
 */
public class InformationHandler extends LXSAXHandler {

	private InformationFeed informationFeed;
	private Information currentInformation;

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
		informationFeed = FeedFactory.getInstance().createFeedInstance(FeedEnum.INFORMATION);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		if (localName.equalsIgnoreCase(InformationTags.BROCHURE_LIST)) {
			informationFeed.setUrl(attributes.getValue(InformationTags.URL));
		} else if (localName.equalsIgnoreCase(InformationTags.BROCHURE_ITEM)) {
			currentInformation = new Information();
			currentInformation.setTitle(attributes.getValue(InformationTags.TITLE));
			currentInformation.setImage(attributes.getValue(InformationTags.IMAGE));
			// A missing im or ei leaves that field null, since getValue gives null for an absent
			// attribute.
			currentInformation.setExtraInfo(attributes.getValue(InformationTags.EXTRA_INFO));
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equalsIgnoreCase(InformationTags.BROCHURE_ITEM)) {
			// Example: <bi ti="Museum">Open daily</bi> yields title Museum and description Open
			// daily.
			currentInformation.setDescription(builder.toString());
			informationFeed.getInformationList().add(currentInformation);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		currentFeed = informationFeed;
	}
}
