package ie.velvinor.lx.util;

import ie.velvinor.lx.model.LXModel;
import ie.velvinor.lx.model.YelpResponse;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Looks up the reviews of a business by its phone number on the review service whose address,
 * ending in the phone parameter, is the yelp.server setting.
 */
public class YelpUtils {

	private static final String YELP_SERVER = "yelp.server";

	/**
	 * The first business the service finds for the phone number.
	 *
	 * @throws Exception when the service cannot be reached or knows no business with that number
	 */
	public static YelpResponse getYelpReview(String phone, LXModel model) throws Exception {
		String server = LXPropertiesUtil.getProperty(YELP_SERVER, model.getContext());
		String json = model.getText(server + URLEncoder.encode(phone, "UTF-8"));
		if (json == null) {
			throw new Exception("No answer from the review service for " + phone);
		}

		JSONObject business = new JSONObject(json).getJSONArray("businesses").getJSONObject(0);

		YelpResponse yelpResponse = new YelpResponse();
		yelpResponse.setRatingImageUrl(business.getString("rating_img_url"));
		yelpResponse.setMobileUrl(business.getString("mobile_url"));
		yelpResponse.setReviewCount(business.getInt("review_count"));
		return yelpResponse;
	}
}
