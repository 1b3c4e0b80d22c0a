/*
 * Parses one information item with SAX into an InformationDetailFeed. The bi start tag builds an
 * Information from its title, image and extra-info attributes and stores it at once, and the bi
 * end tag sets its description from the buffered text.
 */
package ie.velvinor.lx.parser.handlers;

import ie.velvinor.lx.feeds.FeedEnum;
import ie.velvinor.lx.feeds.FeedFactory;
import ie.velvinor.lx.feeds.information.Information;
import ie.velvinor.lx.feeds.information.InformationDetailFeed;
import ie.velvinor.lx.parser.tags.InformationTags;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds an InformationDetailFeed from one item written as in the information feed,
 * {@code <bi ti im ei>description</bi>}.
 */
public class InformationDetailHandler extends LXSAXHandler {

	private InformationDetailFeed informationDetailFeed;

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
		informationDetailFeed = FeedFactory.getInstance().createFeedInstance(FeedEnum.INFORMATION_DETAIL);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		if (localName.equalsIgnoreCase(InformationTags.BROCHURE_ITEM)) {
			Information information = new Information();
			information.setTitle(attributes.getValue(InformationTags.TITLE));
			information.setImage(attributes.getValue(InformationTags.IMAGE));
			information.setExtraInfo(attributes.getValue(InformationTags.EXTRA_INFO));
			// Stored at the start tag, and the end tag reaches it again through getInformation.
			// With several bi elements, the last one replaces the earlier ones.
			informationDetailFeed.setInformation(information);
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equalsIgnoreCase(InformationTags.BROCHURE_ITEM)) {
			// The buffer holds the text since the last start tag, so the description is the whole
			// bi text only when bi has no child elements.
			informationDetailFeed.getInformation().setDescription(builder.toString());
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		currentFeed = informationDetailFeed;
	}
}
