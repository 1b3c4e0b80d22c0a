package ie.velvinor.lx.feeds.travelbee;

import ie.velvinor.lx.feeds.LXFeed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's itineraries, grouped per tab and, within a tab, per group label in the
 * order the service lists them.
 */
public class TravelBeeItineraryListFeed extends LXFeed {

	/** the friends whose itineraries the Friend tab lists, comma separated; sent back when one is opened */
	public String faceBookFriendList;

	private final LinkedHashMap<String, LinkedHashMap<String, List<ItineraryItem>>> itineraryItemsByTab = new LinkedHashMap<String, LinkedHashMap<String, List<ItineraryItem>>>();

	/**
	 * The groups of the tab: group label to its itineraries. Empty for a tab with none.
	 */
	public LinkedHashMap<String, List<ItineraryItem>> getItineraryItemsByTab(String tab) {
		LinkedHashMap<String, List<ItineraryItem>> groups = itineraryItemsByTab.get(tab);
		return groups != null ? groups : new LinkedHashMap<String, List<ItineraryItem>>();
	}

	/**
	 * Reads the service's list: {"itineraries":[{"iid","name","ds","de","tab","group"}, ...]}.
	 */
	public static TravelBeeItineraryListFeed fromJson(String json) throws JSONException {
		TravelBeeItineraryListFeed feed = new TravelBeeItineraryListFeed();
		JSONArray itineraries = new JSONObject(json).getJSONArray("itineraries");
		for (int i = 0; i < itineraries.length(); i++) {
			JSONObject itinerary = itineraries.getJSONObject(i);
			ItineraryItem item = new ItineraryItem();
			item.iid = itinerary.getString("iid");
			item.name = ItineraryDetailFeed.text(itinerary, "name");
			item.startDate = itinerary.optString("ds", "");
			item.endDate = itinerary.optString("de", "");

			String tab = itinerary.getString("tab");
			LinkedHashMap<String, List<ItineraryItem>> groups = feed.itineraryItemsByTab.get(tab);
			if (groups == null) {
				groups = new LinkedHashMap<String, List<ItineraryItem>>();
				feed.itineraryItemsByTab.put(tab, groups);
			}
			String group = itinerary.optString("group", "");
			List<ItineraryItem> items = groups.get(group);
			if (items == null) {
				items = new ArrayList<ItineraryItem>();
				groups.put(group, items);
			}
			items.add(item);
		}
		return feed;
	}
}
