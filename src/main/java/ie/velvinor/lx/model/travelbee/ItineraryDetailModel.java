package ie.velvinor.lx.model.travelbee;

import android.content.Context;

import ie.velvinor.lx.feeds.travelbee.ItineraryDetailFeed;
import ie.velvinor.lx.feeds.travelbee.ItineraryItemDetailFeed;
import ie.velvinor.lx.model.LXModel;

/**
 * Loads an itinerary's detail, and a place's, from the TravelBee service. Calls go to the network:
 * make them off the UI thread.
 */
public class ItineraryDetailModel extends LXModel {

	private static final String ITINERARY_URL = "%s/api/itinerary?iid=%s&token=%s";
	private static final String FRIENDS_PARAMETER = "&friends=%s";
	private static final String PLACE_URL = "%s/api/place?pid=%s&token=%s";

	private static ItineraryDetailModel itineraryDetailModel;

	private ItineraryDetailModel(Context context) throws Exception {
		super(context);
	}

	/**
	 * Creates the shared instance on first use; later calls return it.
	 */
	public static ItineraryDetailModel createItineraryDetailModel(Context context) throws Exception {
		if (itineraryDetailModel == null) {
			itineraryDetailModel = new ItineraryDetailModel(context);
		}
		return itineraryDetailModel;
	}

	/**
	 * @param token the signed-in user's token, may be null for published itineraries
	 * @param fbFriendsList the friends of the Friend tab, or null
	 * @return the itinerary, or null when the service does not give it
	 */
	public ItineraryDetailFeed loadItineraryDetail(String iid, String token, String fbFriendsList, Context context) throws Exception {
		String url = String.format(ITINERARY_URL, TravelBeeModel.server(context), TravelBeeModel.encode(iid),
				TravelBeeModel.encode(token));
		if (fbFriendsList != null) {
			url += String.format(FRIENDS_PARAMETER, TravelBeeModel.encode(fbFriendsList));
		}
		String json = getText(url);
		return json != null ? ItineraryDetailFeed.fromJson(json) : null;
	}

	/**
	 * @return the place's detail, or null when the service does not give it
	 */
	public ItineraryItemDetailFeed loadPlaceDetail(String placeId, String token, Context context) throws Exception {
		String json = getText(String.format(PLACE_URL, TravelBeeModel.server(context),
				TravelBeeModel.encode(placeId), TravelBeeModel.encode(token)));
		return json != null ? ItineraryItemDetailFeed.fromJson(json) : null;
	}
}
