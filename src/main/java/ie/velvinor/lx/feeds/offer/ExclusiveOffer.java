/*
 * Holds the offer's fields as plain mutable state. Each setter stores its value unchanged and each
 * getter returns it, with no checks, so any field the feed leaves out stays null.
 */
package ie.velvinor.lx.feeds.offer;

/**
 * The offer of an OfferFeed: its text, the promotion code, card and banner image names (relative
 * to the feed's base location) and whom to contact.
 */
public class ExclusiveOffer {

	private String title;
	private String message;
	private String cardMessage;
	/**
	 * The promotion code, kept as text; nothing here checks its form or whether it is empty.
	 */
	private String code;
	/**
	 * Only names are stored here; a full address needs the feed's base location put before them.
	 */
	private String offerImage;
	private String bannerImage;
	/**
	 * The contact details are stored as given, neither checked nor normalised.
	 */
	private String emailAddress;
	private String phoneNumber;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCardMessage() {
		return cardMessage;
	}

	public void setCardMessage(String cardMessage) {
		this.cardMessage = cardMessage;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getOfferImage() {
		return offerImage;
	}

	public void setOfferImage(String offerImage) {
		this.offerImage = offerImage;
	}

	public String getBannerImage() {
		return bannerImage;
	}

	public void setBannerImage(String bannerImage) {
		this.bannerImage = bannerImage;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
