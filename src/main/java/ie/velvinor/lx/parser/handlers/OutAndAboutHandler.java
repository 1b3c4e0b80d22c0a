/*
 * A SAX handler that turns an out-and-about feed into an OutAndAboutFeed. startDocument makes an
 * empty feed, and startElement reads each place's attributes into currentLocation. endElement adds
 * the gathered address and description text and files the place, and endDocument publishes the
 * feed. The oa element has to come before the places, since its base URL is copied into each place
 * as it is read, and ad and ds have to sit inside a pr or lo element.
 */
package ie.velvinor.lx.parser.handlers;

import ie.velvinor.lx.feeds.CategoryEnum;
import ie.velvinor.lx.feeds.FeedEnum;
import ie.velvinor.lx.feeds.FeedFactory;
import ie.velvinor.lx.feeds.Location;
import ie.velvinor.lx.feeds.outandabout.OutAndAboutFeed;
import ie.velvinor.lx.parser.tags.OutAndAboutTags;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds an OutAndAboutFeed. The pr element is the primary location (category Properties); each
 * lo element is a place whose ct attribute names a CategoryEnum constant, in any case. A place
 * with an unknown category is left out, since the screens look its category up by name.
 */
public class OutAndAboutHandler extends LXSAXHandler {

	private OutAndAboutFeed outAndAboutFeed;
	private Location currentLocation;
	/**
	 * Null for the primary location and for a place whose category matches no constant; endElement
	 * skips filing a place while it is null.
	 */
	private CategoryEnum currentCategory;
	private String currentSubCategory;
	/**
	 * Null until the oa element is seen, so places read before it get a null base URL.
	 */
	private String baseUrl;

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
		outAndAboutFeed = FeedFactory.getInstance().createFeedInstance(FeedEnum.OUTANDABOUT);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		if (localName.equalsIgnoreCase(OutAndAboutTags.OUT_AND_ABOUT)) {
			baseUrl = attributes.getValue(OutAndAboutTags.BASE);
			outAndAboutFeed.setDistanceMetric(attributes.getValue(OutAndAboutTags.DISTANCE_METRIC));
		} else if (localName.equalsIgnoreCase(OutAndAboutTags.PRIMARY_LOCATION)) {
			currentLocation = readLocation(attributes, new Location(), baseUrl);
			currentLocation.setCategory(CategoryEnum.Properties.name());
			currentCategory = null;
		} else if (localName.equalsIgnoreCase(OutAndAboutTags.LOCATION)) {
			currentLocation = readLocation(attributes, new Location(), baseUrl);
			currentCategory = findCategory(attributes.getValue(OutAndAboutTags.CATEGORY));
			currentSubCategory = attributes.getValue(OutAndAboutTags.SUB_CATEGORY);
			if (currentCategory != null) {
				currentLocation.setCategory(currentCategory.name());
			}
		}
		// Empties the text buffer at every element start, so at the end of ad or ds it holds only
		// that element's text.
		builder.setLength(0);
	}

	/** Fills the place from the attributes that every out-and-about feed gives it. */
	static <T extends Location> T readLocation(Attributes attributes, T location, String baseUrl) {
		// Returns the object it was given, so callers can pass a new Location or subclass and keep
		// the typed result; attributes missing from the element are set as null.
		location.setTitle(attributes.getValue(OutAndAboutTags.TITLE));
		location.setLatitude(attributes.getValue(OutAndAboutTags.LATITUDE));
		location.setLongitude(attributes.getValue(OutAndAboutTags.LONGITUDE));
		location.setPhoneNumber(attributes.getValue(OutAndAboutTags.PHONE));
		location.setEmailAddress(attributes.getValue(OutAndAboutTags.EMAIL));
		location.setWebSiteAddress(attributes.getValue(OutAndAboutTags.WEBSITE));
		location.setCategoryLabel(attributes.getValue(OutAndAboutTags.CATEGORY_LABEL));
		location.setCustomImage(attributes.getValue(OutAndAboutTags.PIN_IMAGE));
		location.setCustomDetailImage(attributes.getValue(OutAndAboutTags.DETAIL_IMAGE));
		location.setReviews(attributes.getValue(OutAndAboutTags.REVIEWS));
		location.setBaseUrl(baseUrl);
		return location;
	}

	private CategoryEnum findCategory(String categoryName) {
		for (CategoryEnum category : CategoryEnum.values()) {
			// Case-insensitive, so "properties" matches Properties; a null name never matches and
			// gives null.
			if (category.name().equalsIgnoreCase(categoryName)) {
				return category;
			}
		}
		return null;
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);

		if (localName.equalsIgnoreCase(OutAndAboutTags.ADDRESS)) {
			// currentLocation is written without a check, so these children are only read inside a
			// place.
			currentLocation.setAddress(builder.toString().trim());
		} else if (localName.equalsIgnoreCase(OutAndAboutTags.DESCRIPTION)) {
			currentLocation.setDescription(builder.toString().trim());
		} else if (localName.equalsIgnoreCase(OutAndAboutTags.PRIMARY_LOCATION)) {
			outAndAboutFeed.setPrimaryLocation(currentLocation);
		} else if (localName.equalsIgnoreCase(OutAndAboutTags.LOCATION) && currentCategory != null) {
			outAndAboutFeed.addLocation(currentCategory, currentSubCategory, currentLocation);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		currentFeed = outAndAboutFeed;
	}
}
