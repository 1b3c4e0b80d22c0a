package ie.velvinor.lx.model;

/**
 * The review summary of a business: its rating image, its page and how many reviews it has.
 */
public class YelpResponse {

	private String ratingImageUrl;
	private String mobileUrl;
	private int reviewCount;

	public String getRatingImageUrl() {
		return ratingImageUrl;
	}

	public void setRatingImageUrl(String ratingImageUrl) {
		this.ratingImageUrl = ratingImageUrl;
	}

	public String getMobileUrl() {
		return mobileUrl;
	}

	public void setMobileUrl(String mobileUrl) {
		this.mobileUrl = mobileUrl;
	}

	public int getReviewCount() {
		return reviewCount;
	}

	public void setReviewCount(int reviewCount) {
		this.reviewCount = reviewCount;
	}
}
