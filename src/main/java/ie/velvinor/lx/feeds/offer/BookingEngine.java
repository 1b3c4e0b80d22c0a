package ie.velvinor.lx.feeds.offer;

/**
 * Where an offer is booked: the booking page URL (without a query), the parameter naming the
 * hotel and its value, the parameter that takes the promotion code, and whether to send the code
 * ("yes"). Values are kept as the feed gives them; "na" means absent.
 */
public class BookingEngine {

	private String url;
	private String hotelIdentifierParam;
	private String hotelIdentifierValue;
	private String couponCodeParam;
	private String usePromoCode;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHotelIdentifierParam() {
		return hotelIdentifierParam;
	}

	public void setHotelIdentifierParam(String hotelIdentifierParam) {
		this.hotelIdentifierParam = hotelIdentifierParam;
	}

	public String getHotelIdentifierValue() {
		return hotelIdentifierValue;
	}

	public void setHotelIdentifierValue(String hotelIdentifierValue) {
		this.hotelIdentifierValue = hotelIdentifierValue;
	}

	public String getCouponCodeParam() {
		return couponCodeParam;
	}

	public void setCouponCodeParam(String couponCodeParam) {
		this.couponCodeParam = couponCodeParam;
	}

	public String getUsePromoCode() {
		return usePromoCode;
	}

	public void setUsePromoCode(String usePromoCode) {
		this.usePromoCode = usePromoCode;
	}
}
