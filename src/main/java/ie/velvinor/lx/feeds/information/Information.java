package ie.velvinor.lx.feeds.information;

/**
 * An information item: a title, its text, a short extra line and an image name (relative to the
 * feed's url); the last two may be null.
 */
public class Information {

	private String title;
	private String description;
	private String extraInfo;
	private String image;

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

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
