package ie.velvinor.lx.feeds.inappbrowser;

import ie.velvinor.lx.feeds.LXFeed;

/**
 * The In-app browser tab: the page to open.
 */
public class InAppBrowserFeed extends LXFeed {

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
