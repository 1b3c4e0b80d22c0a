package ie.velvinor.lx.feeds.travelbee;

import ie.velvinor.lx.feeds.LXFeed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An itinerary's places, with the categories and filters (preferences) they belong to, and the
 * place lists the map's list view shows.
 */
public class ItineraryDetailFeed extends LXFeed {

	/** the itinerary's name */
	public String name;
	/** the places in the itinerary's order */
	public List<Place> places = new ArrayList<Place>();
	/** category name, e.g. "Pubs", to the category type the places name, e.g. "pub" */
	public Map<String, String> categories = new LinkedHashMap<String, String>();
	/** filter name, e.g. "Music", to the sub-filters the places name, e.g. "Live music" */
	public Map<String, List<String>> filters = new LinkedHashMap<String, List<String>>();

	/** A place of the itinerary. Coordinates are decimal degrees; "0" means not known. */
	public static class Place {
		public String placeId;
		public String title;
		public String address;
		public String latitude;
		public String longitude;
		/** the category type */
		public String category;
		/** the sub-filters the place meets */
		public List<String> filters;
		/** the day of the visit, yyyy-MM-dd */
		public String date;
		/** the traveller's note */
		public String note;
		/** distance from the user, e.g. "1.2km", once known */
		public String distance;
	}

	private static final Comparator<Place> BY_TITLE = new Comparator<Place>() {
		public int compare(Place a, Place b) {
			return String.valueOf(a.title).compareToIgnoreCase(String.valueOf(b.title));
		}
	};

	/** the category names, sorted */
	public List<String> getSortedCategoryTypes() {
		return new ArrayList<String>(new TreeSet<String>(categories.keySet()));
	}

	/** the filter names, sorted */
	public List<String> getSortedFilterTypes() {
		return new ArrayList<String>(new TreeSet<String>(filters.keySet()));
	}

	/** the places A to Z by title */
	public List<Place> getSortedPlaces() {
		List<Place> sorted = new ArrayList<Place>(places);
		Collections.sort(sorted, BY_TITLE);
		return sorted;
	}

	/** the days the places are visited on, in order */
	public List<String> getItineraryDates() {
		TreeSet<String> dates = new TreeSet<String>();
		for (Place place : places) {
			if (place.date != null && place.date.length() > 0) {
				dates.add(place.date);
			}
		}
		return new ArrayList<String>(dates);
	}

	/** the places of the named category, A to Z */
	public List<Place> getPlacesMatchingCategory(String categoryName) {
		String type = categories.get(categoryName);
		List<Place> matching = new ArrayList<Place>();
		for (Place place : getSortedPlaces()) {
			if (type != null && type.equalsIgnoreCase(place.category)) {
				matching.add(place);
			}
		}
		return matching;
	}

	/** the places that meet any sub-filter of the named filter, A to Z */
	public List<Place> getPlacesMatchingPreference(String filterName) {
		List<String> subFilters = filters.get(filterName);
		List<Place> matching = new ArrayList<Place>();
		for (Place place : getSortedPlaces()) {
			if (subFilters != null && place.filters != null && !Collections.disjoint(subFilters, place.filters)) {
				matching.add(place);
			}
		}
		return matching;
	}

	/** the places visited on the day, in the itinerary's order */
	public List<Place> getPlacesMatchingDate(String date) {
		List<Place> matching = new ArrayList<Place>();
		for (Place place : places) {
			if (date != null && date.equals(place.date)) {
				matching.add(place);
			}
		}
		return matching;
	}

	/**
	 * Reads the service's itinerary: {"name", "categories":[{"name","type"}],
	 * "filters":[{"name","values":[..]}], "places":[{"pid","title","address","lat","lon","category",
	 * "filters":[..],"date","note"}]}.
	 */
	public static ItineraryDetailFeed fromJson(String json) throws JSONException {
		JSONObject itinerary = new JSONObject(json);
		ItineraryDetailFeed feed = new ItineraryDetailFeed();
		feed.name = text(itinerary, "name");
		JSONArray categories = itinerary.optJSONArray("categories");
		for (int i = 0; categories != null && i < categories.length(); i++) {
			JSONObject category = categories.getJSONObject(i);
			feed.categories.put(category.getString("name"), category.getString("type"));
		}
		JSONArray filters = itinerary.optJSONArray("filters");
		for (int i = 0; filters != null && i < filters.length(); i++) {
			JSONObject filter = filters.getJSONObject(i);
			feed.filters.put(filter.getString("name"), texts(filter.optJSONArray("values")));
		}
		JSONArray places = itinerary.optJSONArray("places");
		for (int i = 0; places != null && i < places.length(); i++) {
			JSONObject placeJson = places.getJSONObject(i);
			Place place = new Place();
			place.placeId = text(placeJson, "pid");
			place.title = text(placeJson, "title");
			place.address = text(placeJson, "address");
			place.latitude = text(placeJson, "lat");
			place.longitude = text(placeJson, "lon");
			place.category = text(placeJson, "category");
			place.filters = texts(placeJson.optJSONArray("filters"));
			place.date = text(placeJson, "date");
			place.note = text(placeJson, "note");
			feed.places.add(place);
		}
		return feed;
	}

	static String text(JSONObject json, String name) {
		return json.isNull(name) ? null : json.optString(name);
	}

	static List<String> texts(JSONArray array) throws JSONException {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			texts.add(array.getString(i));
		}
		return texts;
	}
}
