package ie.velvinor.lx.feeds.competition;

import ie.velvinor.lx.feeds.LXFeed;

/**
 * The Competition tab: a title, a banner image (a name relative to {@code baseLocation}) and the
 * competition's text.
 */
public class CompetitionFeed extends LXFeed {

	private String baseLocation;
	private String title;
	private String bannerImage;
	private String content;

	public String getBaseLocation() {
		return baseLocation;
	}

	public void setBaseLocation(String baseLocation) {
		this.baseLocation = baseLocation;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBannerImage() {
		return bannerImage;
	}

	public void setBannerImage(String bannerImage) {
		this.bannerImage = bannerImage;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
