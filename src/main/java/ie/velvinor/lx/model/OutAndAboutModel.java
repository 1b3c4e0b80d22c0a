/*
 * Fetches an out-and-about feed with a fixed handler, and looks up a business rating by phone
 * number from a JSON web service. The lookup builds a URL, reads the response into text, parses it
 * and keeps only the first business listed.
 */
package ie.velvinor.lx.model;

import android.content.Context;

import ie.velvinor.lx.feeds.outandabout.OutAndAboutFeed;
import ie.velvinor.lx.parser.LXFeedParser;
import ie.velvinor.lx.parser.handlers.OutAndAboutHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class OutAndAboutModel extends LXModel {

	private static OutAndAboutModel outAndAboutModel;

	/**
	 * Base address; the encoded phone number and the key parameter are appended after it.
	 */
	private final String YELP_URL = "http://api.yelp.com/phone_search?phone=";
	
	
	private final String YELP_KEY = "&ywsid=YOUR_YELP_WSID";
	
	private OutAndAboutModel(Context context) throws Exception{
		super(context);
		feedParser = new LXFeedParser();
		feedParser.setHandler(new OutAndAboutHandler());
	}
	
	public OutAndAboutFeed getFeedData(String feedLinkKey, Context context) throws Exception {
		currentFeed = feedParser.getFeedData(lxFeedManager.FEED_LINK_MAP.get(feedLinkKey), context);
		return (OutAndAboutFeed) currentFeed;
	}
	
	public static OutAndAboutModel createOutAndAboutModel(final Context context) throws Exception {
		if (outAndAboutModel == null) {
			outAndAboutModel = new OutAndAboutModel(context);
		}
		return outAndAboutModel;
	}
	

	/**
	 * For example, "+353 1 234" is encoded as "%2B353+1+234". An empty "businesses" array makes
	 * getString(0) throw, and a null stream gives "", which the JSONObject constructor rejects
	 * with a JSONException.
	 */
	public YelpResponse getYelpReview(String phone) throws Exception {
		
		// phone is URL-encoded between the base URL and the key suffix.
		String yelpJsonString = convertStreamToString(getResourceAsStream(YELP_URL+URLEncoder.encode(phone, "UTF-8")+YELP_KEY));
		
		
		JSONObject root = new JSONObject(yelpJsonString);
		
		JSONArray jsonArray = root.getJSONArray("businesses");
		
		YelpResponse yelpResponse = new YelpResponse();
		
		// Each array element is re-read through getString and parsed again into its own object.
		JSONObject business = new JSONObject(jsonArray.getString(0));
		
		yelpResponse.setRatingImageUrl(business.getString("rating_img_url"));
		yelpResponse.setMobileUrl(business.getString("mobile_url"));
		yelpResponse.setReviewCount(business.getInt("review_count"));

		return yelpResponse;
		
	}
	
	
	/**
	 * Reads line by line through an 8096-char buffer, using the platform default charset. It
	 * appends "\n" after every line, so the result always ends with a newline and other line
	 * endings become "\n". A null stream yields an empty string, and the stream is closed even if
	 * reading fails.
	 */
	public String convertStreamToString(InputStream is)     
            throws IOException {  
        if (is != null) {  
            StringBuilder sb = new StringBuilder();  
            String line;  
            try {  
                BufferedReader reader = new BufferedReader(  
                        new InputStreamReader(is), 8096);  
                while ((line = reader.readLine()) != null) {     
                    sb.append(line).append("\n");  
                }  
            } finally {     
                if(is!=null)
                    is.close();  
            }  
            return sb.toString();  
        } else {  
            return "";  
        }  
    }  
	

	
}
