/*
 * Parses a promotion page with SAX into one OfferFeed. The of, lc, eo and be start tags each fill
 * one part of the feed from their attributes: the base location, a Location, an ExclusiveOffer and
 * a BookingEngine, each stored as soon as its tag starts. Only eo has text, and its end tag sets
 * the buffered text as the offer's message. endDocument then publishes the feed through getFeed.
 */
package ie.velvinor.lx.parser.handlers;

import ie.velvinor.lx.feeds.FeedEnum;
import ie.velvinor.lx.feeds.FeedFactory;
import ie.velvinor.lx.feeds.Location;
import ie.velvinor.lx.feeds.offer.BookingEngine;
import ie.velvinor.lx.feeds.offer.ExclusiveOffer;
import ie.velvinor.lx.feeds.offer.OfferFeed;
import ie.velvinor.lx.parser.tags.LXXmlTags;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds an OfferFeed from
 * {@code <of bl><lc tl ws/><eo tl cd cm im bn ph em>message</eo><be url hp hv cp up/></of>}:
 * lc is the place, eo the offer (cm its card message, bn its banner) and be the booking engine
 * (hotel parameter and value, coupon parameter, use the promotion code).
 */
public class OfferHandler extends LXSAXHandler {

	private OfferFeed offerFeed;

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
		offerFeed = FeedFactory.getInstance().createFeedInstance(FeedEnum.PROMOTION);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		if (localName.equalsIgnoreCase("of")) {
			offerFeed.setBaseLocation(attributes.getValue(LXXmlTags.BASE));
		} else if (localName.equalsIgnoreCase("lc")) {
			Location location = new Location();
			location.setTitle(attributes.getValue(LXXmlTags.TITLE));
			location.setWebSiteAddress(attributes.getValue(LXXmlTags.WEBSITE));
			// Set rather than added, so with more than one lc, eo or be the last of each kind
			// replaces the earlier ones.
			offerFeed.setLocation(location);
		} else if (localName.equalsIgnoreCase("eo")) {
			ExclusiveOffer offer = new ExclusiveOffer();
			offer.setTitle(attributes.getValue(LXXmlTags.TITLE));
			offer.setCode(attributes.getValue(LXXmlTags.CODE));
			offer.setCardMessage(attributes.getValue("cm"));
			offer.setOfferImage(attributes.getValue(LXXmlTags.IMAGE));
			offer.setBannerImage(attributes.getValue("bn"));
			offer.setPhoneNumber(attributes.getValue(LXXmlTags.PHONE));
			offer.setEmailAddress(attributes.getValue(LXXmlTags.EMAIL));
			offerFeed.setExclusiveOffer(offer);
		} else if (localName.equalsIgnoreCase("be")) {
			BookingEngine bookingEngine = new BookingEngine();
			bookingEngine.setUrl(attributes.getValue(LXXmlTags.URL));
			bookingEngine.setHotelIdentifierParam(attributes.getValue("hp"));
			bookingEngine.setHotelIdentifierValue(attributes.getValue("hv"));
			bookingEngine.setCouponCodeParam(attributes.getValue("cp"));
			// Stored as the raw attribute string, or null when up is absent. Nothing here turns it
			// into a flag.
			bookingEngine.setUsePromoCode(attributes.getValue("up"));
			offerFeed.setBookingEngine(bookingEngine);
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equalsIgnoreCase("eo")) {
			// Reaches the offer through the feed, that is, the most recently started eo. For
			// example, <eo tl="Spa">Two nights for one</eo> gives the message Two nights for one.
			offerFeed.getExclusiveOffer().setMessage(builder.toString());
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		currentFeed = offerFeed;
	}
}
