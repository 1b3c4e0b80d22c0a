package ie.velvinor.lx.feeds.gallery;

import ie.velvinor.lx.feeds.LXFeed;

import java.util.ArrayList;
import java.util.List;

/**
 * The Gallery tab: pictures in feed order, with names relative to {@code baseLocation}, the videos,
 * and the title of the place they show.
 */
public class GalleryFeed extends LXFeed {

	private String baseLocation;
	private String locationTitle;
	private final List<GalleryImage> galleryImageList = new ArrayList<GalleryImage>();
	private final List<GalleryVideo> videoList = new ArrayList<GalleryVideo>();

	public String getBaseLocation() {
		return baseLocation;
	}

	public void setBaseLocation(String baseLocation) {
		this.baseLocation = baseLocation;
	}

	public String getLocationTitle() {
		return locationTitle;
	}

	public void setLocationTitle(String locationTitle) {
		this.locationTitle = locationTitle;
	}

	public List<GalleryImage> getGalleryImageList() {
		return galleryImageList;
	}

	public List<GalleryVideo> getVideoList() {
		return videoList;
	}
}
