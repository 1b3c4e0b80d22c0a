package ie.velvinor.lx.feeds.offer;

import ie.velvinor.lx.feeds.LXFeed;
import ie.velvinor.lx.feeds.Location;

/**
 * The Offers tab: one exclusive offer, the booking engine it links to and the place it is for.
 * The offer's image names are relative to {@code baseLocation}.
 */
public class OfferFeed extends LXFeed {

	private String baseLocation;
	private ExclusiveOffer exclusiveOffer;
	private BookingEngine bookingEngine;
	private Location location;

	public String getBaseLocation() {
		return baseLocation;
	}

	public void setBaseLocation(String baseLocation) {
		this.baseLocation = baseLocation;
	}

	public ExclusiveOffer getExclusiveOffer() {
		return exclusiveOffer;
	}

	public void setExclusiveOffer(ExclusiveOffer exclusiveOffer) {
		this.exclusiveOffer = exclusiveOffer;
	}

	public BookingEngine getBookingEngine() {
		return bookingEngine;
	}

	public void setBookingEngine(BookingEngine bookingEngine) {
		this.bookingEngine = bookingEngine;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
}
