package ie.velvinor.lx.parser.handlers;

import ie.velvinor.lx.feeds.outandabout.OutAndAboutAdvancedFeed;
import ie.velvinor.lx.feeds.outandabout.OutAndAboutCategory;
import ie.velvinor.lx.feeds.outandabout.OutAndAboutFeature;
import ie.velvinor.lx.feeds.outandabout.OutAndAboutLocation;
import ie.velvinor.lx.feeds.outandabout.OutAndAboutSubCategory;
import ie.velvinor.lx.parser.tags.OutAndAboutAdvancedTags;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds an OutAndAboutAdvancedFeed from the Categories or Features feed:
 * an oa element (base URL, metric, zoom, image service, default view, default pin and detail
 * images), a pr element for the base location, categories (cts/ct, each with sct sub-categories),
 * features (ftrs/ftr) and lo places. A place names its category in cid, its sub-category in scid,
 * and lists its features as ftr elements inside it. A place without its own images gets its
 * category's, or else the feed's, as default pin and detail images.
 */
public class OutAndAboutAdvancedHandler extends LXSAXHandler {

	private OutAndAboutAdvancedFeed outAndAboutAdvancedFeed;
	private OutAndAboutLocation currentLocation;
	private OutAndAboutCategory currentCategory;
	private boolean inLocation;
	private String defaultPinImage;
	private String defaultDetailImage;

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
		outAndAboutAdvancedFeed = new OutAndAboutAdvancedFeed();
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		if (localName.equalsIgnoreCase(OutAndAboutAdvancedTags.OUT_AND_ABOUT)) {
			outAndAboutAdvancedFeed.setBaseUrl(attributes.getValue(OutAndAboutAdvancedTags.BASE));
			outAndAboutAdvancedFeed.setDistanceMetric(attributes.getValue(OutAndAboutAdvancedTags.DISTANCE_METRIC));
			outAndAboutAdvancedFeed.setZoom(attributes.getValue(OutAndAboutAdvancedTags.ZOOM));
			outAndAboutAdvancedFeed.setReviews(attributes.getValue(OutAndAboutAdvancedTags.SITE_REVIEWS));
			outAndAboutAdvancedFeed.imageCacheUrl = attributes.getValue(OutAndAboutAdvancedTags.IMC);
			outAndAboutAdvancedFeed.defaultView = attributes.getValue(OutAndAboutAdvancedTags.VW);
			defaultPinImage = attributes.getValue(OutAndAboutAdvancedTags.PI);
			defaultDetailImage = attributes.getValue(OutAndAboutAdvancedTags.DI);
		} else if (localName.equalsIgnoreCase(OutAndAboutAdvancedTags.PRIMARY_LOCATION)
				|| localName.equalsIgnoreCase(OutAndAboutAdvancedTags.LOCATION)) {
			currentLocation = OutAndAboutHandler.readLocation(attributes, new OutAndAboutLocation(), outAndAboutAdvancedFeed.getBaseUrl());
			currentLocation.setCategory(attributes.getValue(OutAndAboutAdvancedTags.CID));
			currentLocation.setSubCategoryId(attributes.getValue(OutAndAboutAdvancedTags.SCID));
			inLocation = true;
		} else if (localName.equalsIgnoreCase(OutAndAboutAdvancedTags.CT)) {
			currentCategory = new OutAndAboutCategory();
			currentCategory.id = attributes.getValue(OutAndAboutAdvancedTags.ID);
			currentCategory.title = attributes.getValue(OutAndAboutAdvancedTags.TITLE);
			currentCategory.mapImage = attributes.getValue(OutAndAboutAdvancedTags.PI);
			currentCategory.image = attributes.getValue(OutAndAboutAdvancedTags.DI);
			outAndAboutAdvancedFeed.getOutAndAboutCategories().add(currentCategory);
		} else if (localName.equalsIgnoreCase(OutAndAboutAdvancedTags.SCT)) {
			OutAndAboutSubCategory subCategory = new OutAndAboutSubCategory();
			subCategory.id = attributes.getValue(OutAndAboutAdvancedTags.ID);
			subCategory.title = attributes.getValue(OutAndAboutAdvancedTags.TITLE);
			currentCategory.outAndAboutSubCategories.add(subCategory);
		} else if (localName.equalsIgnoreCase(OutAndAboutAdvancedTags.FTR)) {
			if (inLocation) {
				currentLocation.getFeatures().add(attributes.getValue(OutAndAboutAdvancedTags.ID));
			} else {
				OutAndAboutFeature feature = new OutAndAboutFeature();
				feature.id = attributes.getValue(OutAndAboutAdvancedTags.ID);
				feature.name = attributes.getValue(OutAndAboutAdvancedTags.NM);
				feature.image = attributes.getValue(OutAndAboutAdvancedTags.IM);
				outAndAboutAdvancedFeed.getOutAndAboutFeatures().add(feature);
			}
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);

		if (localName.equalsIgnoreCase(OutAndAboutAdvancedTags.ADDRESS)) {
			currentLocation.setAddress(builder.toString().trim());
		} else if (localName.equalsIgnoreCase(OutAndAboutAdvancedTags.DESCRIPTION)) {
			currentLocation.setDescription(builder.toString().trim());
		} else if (localName.equalsIgnoreCase(OutAndAboutAdvancedTags.PRIMARY_LOCATION)) {
			outAndAboutAdvancedFeed.setBaseLocation(currentLocation);
			inLocation = false;
		} else if (localName.equalsIgnoreCase(OutAndAboutAdvancedTags.LOCATION)) {
			outAndAboutAdvancedFeed.addLocation(currentLocation);
			inLocation = false;
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		// Categories may follow the places, so the default images are set once all is read; no
		// filter is selected yet, so the matching places are all of them.
		setDefaultImages(outAndAboutAdvancedFeed.getBaseLocation());
		for (OutAndAboutLocation location : outAndAboutAdvancedFeed.getLocationsMatchingSelectedFilters()) {
			setDefaultImages(location);
		}
		currentFeed = outAndAboutAdvancedFeed;
	}

	private void setDefaultImages(OutAndAboutLocation location) {
		if (location == null) {
			return;
		}
		OutAndAboutCategory category = outAndAboutAdvancedFeed.getCategoryById(location.getCategory());
		location.setDefaultImage(category != null && category.mapImage != null ? category.mapImage : defaultPinImage);
		location.setDefaultDetailImage(category != null && category.image != null ? category.image : defaultDetailImage);
	}
}
