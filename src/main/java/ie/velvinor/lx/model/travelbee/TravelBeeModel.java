package ie.velvinor.lx.model.travelbee;

import android.content.Context;

import com.facebook.android.Facebook;

import ie.velvinor.lx.feeds.travelbee.TravelBeeConfigFeed;
import ie.velvinor.lx.feeds.travelbee.TravelBeeItineraryListFeed;
import ie.velvinor.lx.model.LXModel;
import ie.velvinor.lx.util.LXPropertiesUtil;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The TravelBee session: signs the user in against the TravelBee service and holds the user's
 * itinerary list, the TravelBee configuration and the Facebook session of a Facebook sign-in.
 * One shared instance, created on first use.
 */
public class TravelBeeModel extends LXModel {

	/** the address of the TravelBee service, in the application's settings */
	private static final String TRAVELBEE_SERVER = "travelbee.server";

	private static final String LOGIN_URL = "%s/api/login?username=%s&password=%s";
	private static final String FACEBOOK_LOGIN_URL = "%s/api/login?fb_token=%s";
	private static final String ITINERARIES_URL = "%s/api/itineraries?token=%s";

	private static TravelBeeModel travelBeeModel;

	private TravelBeeItineraryListFeed travelBeeItineraryListFeed;
	private TravelBeeConfigFeed travelBeeConfigFeed;
	private Facebook facebookSession;
	/** the friends named by the last sign-in, comma separated */
	private String friendList;

	private TravelBeeModel(Context context) throws Exception {
		super(context);
	}

	public static TravelBeeModel getInstance(Context context) throws Exception {
		if (travelBeeModel == null) {
			travelBeeModel = new TravelBeeModel(context);
		}
		return travelBeeModel;
	}

	/** the itinerary list of the signed-in user, or null before one is loaded */
	public TravelBeeItineraryListFeed getFeed() {
		return travelBeeItineraryListFeed;
	}

	public TravelBeeConfigFeed getConfig() {
		return travelBeeConfigFeed;
	}

	public void setConfig(TravelBeeConfigFeed travelBeeConfigFeed) {
		this.travelBeeConfigFeed = travelBeeConfigFeed;
	}

	/** the Facebook session the user signed in with, or null */
	public Facebook getFacebookSession() {
		return facebookSession;
	}

	/**
	 * Signs in with a TravelBee account.
	 *
	 * @return the session token, or null when the service refuses the user name and password
	 */
	public String login(String username, String password, Context context) throws Exception {
		return signIn(String.format(LOGIN_URL, server(context), encode(username), encode(password)));
	}

	/**
	 * Signs in with the access token of a Facebook sign-in, and keeps the Facebook session.
	 *
	 * @return the session token, or null when the service refuses it
	 */
	public String loginWithFacebook(Facebook facebook, Context context) throws Exception {
		String token = signIn(String.format(FACEBOOK_LOGIN_URL, server(context), encode(facebook.getAccessToken())));
		if (token != null) {
			facebookSession = facebook;
		}
		return token;
	}

	/**
	 * Loads the user's itinerary list and keeps it.
	 *
	 * @return the list, or null when the service does not accept the token
	 */
	public TravelBeeItineraryListFeed loadItineraryList(String token, Context context) throws Exception {
		String json = getText(String.format(ITINERARIES_URL, server(context), encode(token)));
		if (json == null) {
			return null;
		}
		travelBeeItineraryListFeed = TravelBeeItineraryListFeed.fromJson(json);
		travelBeeItineraryListFeed.faceBookFriendList = friendList;
		return travelBeeItineraryListFeed;
	}

	/** forgets the signed-in user */
	@Override
	public void reset() {
		super.reset();
		travelBeeItineraryListFeed = null;
		facebookSession = null;
		friendList = null;
	}

	private String signIn(String url) throws Exception {
		String json = getText(url);
		if (json == null) {
			return null;
		}
		JSONObject answer = new JSONObject(json);
		JSONArray friends = answer.optJSONArray("friends");
		StringBuilder friendNames = new StringBuilder();
		for (int i = 0; friends != null && i < friends.length(); i++) {
			friendNames.append(i == 0 ? "" : ",").append(friends.getString(i));
		}
		friendList = friendNames.toString();
		return answer.isNull("token") ? null : answer.getString("token");
	}

	static String server(Context context) throws Exception {
		return LXPropertiesUtil.getProperty(TRAVELBEE_SERVER, context);
	}

	static String encode(String value) throws Exception {
		return URLEncoder.encode(value != null ? value : "", "UTF-8");
	}
}
