package ie.velvinor.lx.feeds.information;

import ie.velvinor.lx.feeds.LXFeed;

import java.util.ArrayList;
import java.util.List;

/**
 * The Information and Brochure tabs: items in feed order, with image names relative to
 * {@code url}.
 */
public class InformationFeed extends LXFeed {

	private String url;
	private final List<Information> informationList = new ArrayList<Information>();

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<Information> getInformationList() {
		return informationList;
	}

	/** true when any item has a non-empty image */
	public boolean infoHasAtLeastOneImage() {
		for (Information information : informationList) {
			if (information.getImage() != null && information.getImage().length() > 0) {
				return true;
			}
		}
		return false;
	}
}
