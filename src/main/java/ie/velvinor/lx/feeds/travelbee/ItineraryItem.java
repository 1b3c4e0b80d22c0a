package ie.velvinor.lx.feeds.travelbee;

/**
 * One itinerary on the itinerary list.
 */
public class ItineraryItem {

	/** the itinerary's id */
	public String iid;
	public String name;
	/** start and end dates, yyyy-MM-dd; empty when not planned */
	public String startDate;
	public String endDate;
}
