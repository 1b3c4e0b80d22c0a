package ie.velvinor.lx.feeds.brand;

import ie.velvinor.lx.feeds.LXFeed;

import java.util.ArrayList;
import java.util.List;

/**
 * The Branding tab: a layout format and its images, in the layout's reading order, with names
 * relative to {@code baseLocation}. The formats and their image counts: single (1), horizontal (2,
 * top and bottom), vertical (2, left and right), squared (4, top left, top right, bottom left,
 * bottom right) and fourhorizontal (4, top to bottom).
 */
public class BrandFeed extends LXFeed {

	public static final String HORIZONTAL = "horizontal";
	public static final String VERTICAL = "vertical";
	public static final String SQUARED = "squared";
	public static final String FOUR_HORIZONTAL = "fourhorizontal";

	private String baseLocation;
	private String format;
	private final List<String> images = new ArrayList<String>();

	public String getBaseLocation() {
		return baseLocation;
	}

	public void setBaseLocation(String baseLocation) {
		this.baseLocation = baseLocation;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public List<String> getImages() {
		return images;
	}
}
