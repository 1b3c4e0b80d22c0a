package ie.velvinor.lx.feeds.gallery;

/**
 * A gallery picture: the full-size and thumbnail names (relative to the feed's base location), a
 * title and a description that may be empty.
 */
public class GalleryImage {

	private String title;
	private String description;
	private String picture;
	private String thumbNail;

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

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getThumbNail() {
		return thumbNail;
	}

	public void setThumbNail(String thumbNail) {
		this.thumbNail = thumbNail;
	}
}
