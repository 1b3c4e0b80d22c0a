package ie.velvinor.lx.feeds.gallery;

/**
 * A gallery video: its YouTube page URL (absolute), a title and a description.
 */
public class GalleryVideo {

	private String title;
	private String description;
	private String url;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
