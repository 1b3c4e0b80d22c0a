package ie.velvinor.lx.feeds.travelbee;

import ie.velvinor.lx.feeds.LXFeed;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The detail of one place of an itinerary. Image fields hold URLs.
 */
public class ItineraryItemDetailFeed extends LXFeed {

	public String title;
	/** the category's name and image */
	public String category;
	public String image;
	/** where the review comes from, and its logo */
	public String source;
	public String sourceLogo;
	/** stars out of five; 0 when not rated, and then there is no rating image */
	public int rating;
	public String ratingImage;
	/** the conditions the place meets: name to icon */
	public LinkedHashMap<String, String> conditions = new LinkedHashMap<String, String>();
	/** label to value, e.g. "Phone" to the number */
	public LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
	public String description;

	/**
	 * Reads the service's place: {"title","category","image","source","sourceLogo","rating",
	 * "ratingImage","conditions":[{"name","icon"}],"attributes":[{"label","value"}],"description"}.
	 */
	public static ItineraryItemDetailFeed fromJson(String json) throws JSONException {
		JSONObject place = new JSONObject(json);
		ItineraryItemDetailFeed feed = new ItineraryItemDetailFeed();
		feed.title = ItineraryDetailFeed.text(place, "title");
		feed.category = ItineraryDetailFeed.text(place, "category");
		feed.image = ItineraryDetailFeed.text(place, "image");
		feed.source = ItineraryDetailFeed.text(place, "source");
		feed.sourceLogo = ItineraryDetailFeed.text(place, "sourceLogo");
		feed.rating = place.optInt("rating", 0);
		feed.ratingImage = ItineraryDetailFeed.text(place, "ratingImage");
		JSONArray conditions = place.optJSONArray("conditions");
		for (int i = 0; conditions != null && i < conditions.length(); i++) {
			JSONObject condition = conditions.getJSONObject(i);
			feed.conditions.put(condition.getString("name"), ItineraryDetailFeed.text(condition, "icon"));
		}
		JSONArray attributes = place.optJSONArray("attributes");
		for (int i = 0; attributes != null && i < attributes.length(); i++) {
			JSONObject attribute = attributes.getJSONObject(i);
			feed.attributes.put(attribute.getString("label"), ItineraryDetailFeed.text(attribute, "value"));
		}
		feed.description = ItineraryDetailFeed.text(place, "description");
		return feed;
	}
}
