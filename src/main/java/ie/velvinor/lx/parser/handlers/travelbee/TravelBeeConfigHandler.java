/*
 * A SAX handler that copies one attribute from each of four elements of the TravelBee
 * configuration into a new TravelBeeConfigFeed, which becomes currentFeed when the document ends.
 */
package ie.velvinor.lx.parser.handlers.travelbee;

import ie.velvinor.lx.feeds.travelbee.TravelBeeConfigFeed;
import ie.velvinor.lx.parser.handlers.LXSAXHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds a TravelBeeConfigFeed from the TravelBee configuration:
 * {@code <travelbee><facebook appId=""/><analytics code=""/><createAccount url=""/><recommend url=""/></travelbee>}.
 * The feed is handed over in endDocument; one instance may parse many documents.
 */
public class TravelBeeConfigHandler extends LXSAXHandler {

	/**
	 * Element names, compared without regard to case, so Facebook or CREATEACCOUNT match too.
	 */
	private static final String FACEBOOK = "facebook";
	private static final String ANALYTICS = "analytics";
	private static final String CREATE_ACCOUNT = "createAccount";
	private static final String RECOMMEND = "recommend";

	private TravelBeeConfigFeed travelBeeConfigFeed;

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
		// A fresh feed per document, so values from an earlier parse by the same handler do not
		// carry over.
		travelBeeConfigFeed = new TravelBeeConfigFeed();
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		// An element or attribute that is missing leaves its field null; a repeated element
		// overwrites the earlier value.
		if (localName.equalsIgnoreCase(FACEBOOK)) {
			travelBeeConfigFeed.facebookAppId = attributes.getValue("appId");
		} else if (localName.equalsIgnoreCase(ANALYTICS)) {
			travelBeeConfigFeed.trackingCode = attributes.getValue("code");
		} else if (localName.equalsIgnoreCase(CREATE_ACCOUNT)) {
			travelBeeConfigFeed.createAccountUrl = attributes.getValue("url");
		} else if (localName.equalsIgnoreCase(RECOMMEND)) {
			travelBeeConfigFeed.recommendUrl = attributes.getValue("url");
		}
		builder.setLength(0);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		// Set only here, so a parse that throws partway leaves currentFeed as it was.
		currentFeed = travelBeeConfigFeed;
	}
}
