/*
 * Holds one place of a feed as plain mutable state. Each setter stores its value as given, with no
 * trimming, parsing or checks, and each getter returns it unchanged. Every text field starts null,
 * appId starts at 0 and features starts as an empty list, so a reader must allow for any field the
 * feed left out.
 */
package ie.velvinor.lx.feeds;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A place from a feed: its text as parsed, image names relative to {@code baseUrl}, and a distance
 * from the user computed at run time (null while unknown).
 */
public class Location {

	private String title;
	private String address;
	private String description;
	private String phoneNumber;
	private String emailAddress;
	private String webSiteAddress;
	/**
	 * Latitude and longitude are kept as the feed's text. Code that needs numbers must parse them
	 * itself and handle null or malformed text.
	 */
	private String latitude;
	private String longitude;
	private String category;
	private String categoryLabel;
	private String customImage;
	private String customDetailImage;
	private String customMapIcon;
	private String defaultImage;
	private String defaultDetailImage;
	private String baseUrl;
	private String reviews;
	/**
	 * A primitive, so an id that was never set reads as 0, not null.
	 */
	private int appId;
	/**
	 * BigDecimal keeps the distance exact; setDistance(null) puts it back to unknown.
	 */
	private BigDecimal distance;
	/**
	 * Final and created with the object, so it is never null; it is filled through the list that
	 * getFeatures returns.
	 */
	private final List<String> features = new ArrayList<String>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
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

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategoryLabel() {
		return categoryLabel;
	}

	public void setCategoryLabel(String categoryLabel) {
		this.categoryLabel = categoryLabel;
	}

	public String getCustomImage() {
		return customImage;
	}

	public void setCustomImage(String customImage) {
		this.customImage = customImage;
	}

	public String getCustomDetailImage() {
		return customDetailImage;
	}

	public void setCustomDetailImage(String customDetailImage) {
		this.customDetailImage = customDetailImage;
	}

	public String getCustomMapIcon() {
		return customMapIcon;
	}

	public void setCustomMapIcon(String customMapIcon) {
		this.customMapIcon = customMapIcon;
	}

	public String getDefaultImage() {
		return defaultImage;
	}

	public void setDefaultImage(String defaultImage) {
		this.defaultImage = defaultImage;
	}

	public String getDefaultDetailImage() {
		return defaultDetailImage;
	}

	public void setDefaultDetailImage(String defaultDetailImage) {
		this.defaultDetailImage = defaultDetailImage;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getReviews() {
		return reviews;
	}

	public void setReviews(String reviews) {
		this.reviews = reviews;
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public BigDecimal getDistance() {
		return distance;
	}

	/**
	 * Stores the distance as passed. Nothing here recomputes it when latitude or longitude change,
	 * so the caller must set it again after moving the place.
	 */
	public void setDistance(BigDecimal distance) {
		this.distance = distance;
	}

	/**
	 * Returns the live list, not a copy. Adding or removing through it changes this Location, and
	 * every caller shares the same list.
	 */
	public List<String> getFeatures() {
		return features;
	}
}
