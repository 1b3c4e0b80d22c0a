/*
 * Holds the Welcome tab's values as plain fields behind getters and setters; nothing is checked,
 * trimmed or defaulted, so each getter returns null until its setter is called and then exactly
 * the value last set.
 */
package ie.velvinor.lx.feeds.welcome;

import ie.velvinor.lx.feeds.LXFeed;

/**
 * The Welcome tab: the client's picture (a name relative to {@code baseLocation}), name and
 * contact details.
 */
public class WelcomeFeed extends LXFeed {

	private String baseLocation;
	/**
	 * Kept apart from baseLocation, so changing the base moves the picture without resetting this
	 * name.
	 */
	private String image;
	private String name;
	private String emailAddress;
	private String webSiteAddress;
	private String phoneNumber;
	private String address;

	public String getBaseLocation() {
		return baseLocation;
	}

	public void setBaseLocation(String baseLocation) {
		this.baseLocation = baseLocation;
	}

	public String getImage() {
		return image;
	}

	/**
	 * Accepts null or an empty name unchanged; callers decide whether there is a picture to show.
	 */
	public void setImage(String image) {
		this.image = image;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getWebSiteAddress() {
		return webSiteAddress;
	}

	public void setWebSiteAddress(String webSiteAddress) {
		this.webSiteAddress = webSiteAddress;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
