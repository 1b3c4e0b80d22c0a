/*
 * Collects a place's pictures and videos with SAX into one GalleryFeed. Each gi or gv start tag
 * creates the item and fills it from its attributes. The matching end tag adds the buffered text
 * as its description and appends the item to its own list, and endDocument hands the feed to
 * getFeed. Pictures and videos keep their feed order within their own lists, but their order
 * relative to each other is not kept.
 */
package ie.velvinor.lx.parser.handlers;

import ie.velvinor.lx.feeds.FeedEnum;
import ie.velvinor.lx.feeds.FeedFactory;
import ie.velvinor.lx.feeds.gallery.GalleryFeed;
import ie.velvinor.lx.feeds.gallery.GalleryImage;
import ie.velvinor.lx.feeds.gallery.GalleryVideo;
import ie.velvinor.lx.parser.tags.LXXmlTags;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds a GalleryFeed from
 * {@code <gl bl tl><gi tl im th>description</gi>* <gv tl url>description</gv>*</gl>}: gi is a
 * picture (im full size, th thumbnail), gv a YouTube video; tl on gl is the place's title.
 */
public class GalleryHandler extends LXSAXHandler {

	private GalleryFeed galleryFeed;
	/**
	 * Item being built between its start and end tags, replaced at the next gi. A gi nested in
	 * another would get the inner one added twice and the outer one lost.
	 */
	private GalleryImage currentImage;
	private GalleryVideo currentVideo;

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
		galleryFeed = FeedFactory.getInstance().createFeedInstance(FeedEnum.GALLERY);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		if (localName.equalsIgnoreCase("gl")) {
			galleryFeed.setBaseLocation(attributes.getValue(LXXmlTags.BASE));
			galleryFeed.setLocationTitle(attributes.getValue(LXXmlTags.TITLE));
		} else if (localName.equalsIgnoreCase("gi")) {
			currentImage = new GalleryImage();
			currentImage.setTitle(attributes.getValue(LXXmlTags.TITLE));
			currentImage.setPicture(attributes.getValue(LXXmlTags.IMAGE));
			currentImage.setThumbNail(attributes.getValue(LXXmlTags.THUMBNAIL));
		} else if (localName.equalsIgnoreCase("gv")) {
			currentVideo = new GalleryVideo();
			currentVideo.setTitle(attributes.getValue(LXXmlTags.TITLE));
			currentVideo.setUrl(attributes.getValue(LXXmlTags.URL));
		}
		// Reset at each start tag so a description carries no text from earlier items: two gi in a
		// row each get only their own text.
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equalsIgnoreCase("gi")) {
			currentImage.setDescription(builder.toString());
			galleryFeed.getGalleryImageList().add(currentImage);
		} else if (localName.equalsIgnoreCase("gv")) {
			currentVideo.setDescription(builder.toString());
			galleryFeed.getVideoList().add(currentVideo);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		currentFeed = galleryFeed;
	}
}
