/*
 * Fetches the gallery feed through a single shared instance whose parser is fixed to a gallery
 * handler. The feed key is resolved to a URL by the shared link map.
 */
package ie.velvinor.lx.model;

import android.content.Context;

import ie.velvinor.lx.feeds.gallery.GalleryFeed;
import ie.velvinor.lx.parser.LXFeedParser;
import ie.velvinor.lx.parser.handlers.GalleryHandler;

@Deprecated
public class GalleryModel extends LXModel {
	
	private static GalleryModel galleryModel;


	/**
	 * Base construction already made a parser; this replaces it with a new one carrying the
	 * gallery handler.
	 */
	private GalleryModel(Context context) throws Exception{
		super(context);
		feedParser = new LXFeedParser();
		feedParser.setHandler(new GalleryHandler());
	}
	
	public GalleryFeed getFeedData(String feedLinkKey, Context context) throws Exception {
		currentFeed = feedParser.getFeedData(lxFeedManager.FEED_LINK_MAP.get(feedLinkKey), context);
		return (GalleryFeed) currentFeed;
	}

	/**
	 * Lazily created once; any later context argument is not used.
	 */
	public static GalleryModel createGalleryModel(final Context context) throws Exception {
		if (galleryModel == null) {
			galleryModel = new GalleryModel(context);
		}
		return galleryModel;
	}
	
	
}
