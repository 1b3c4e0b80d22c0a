package ie.velvinor.lx.client;

import ie.velvinor.lx.util.DeviceIdUtil;
import ie.velvinor.lx.util.LXLocationManager;

import java.io.InputStream;

/**
 * Simple wrapper for HttpClient that decorates the http request with device specific data (device id and geo location values).
 * 
 * @see ie.velvinor.lx.client.SimpleHttpClient
 */
public class LXHttpClientDecorator {
	
	
	// query parameter prefixes for device id and geo location
	private final static String DID = "&did=";
	private final static String LATITUDE = "&lt=";
	private final static String LONGITUDE = "&lg=";
	
	
	// geo location manager
	private static LXLocationManager lxLocationManager;

	/**
	 * Decorate the stream http get call.
	 * 
	 * @return the response stream, or null if the url is empty
	 * @throws Exception
	 */
	public static InputStream streamHttpGet(String url) throws Exception{
		
		if(lxLocationManager == null){
			lxLocationManager = LXLocationManager.getInstance();
		}
		
		InputStream is = null;
		if(url != null && url.length() > 0){
			// Parameters are appended with "&", after a "?" when the url has no query string.
			// For example "h/p?x=1" becomes "h/p?x=1&did=<id>&lt=0&lg=0" when no location is
			// known.
			if (url.indexOf('?') < 0) {
				url += "?";
			}
			url += DID + DeviceIdUtil.deviceId;
			// An unknown or empty coordinate is sent as "0" so the parameter is always present.
			String latVal = "0";
			if (lxLocationManager.getLatitude() != null && lxLocationManager.getLatitude().length() > 0){
				latVal = lxLocationManager.getLatitude();
			}
			url += LATITUDE + latVal;
			String longVal = "0";
			if (lxLocationManager.getLongitude() != null && lxLocationManager.getLongitude().length() > 0){
				longVal = lxLocationManager.getLongitude();
			}
			url += LONGITUDE + longVal;
			SimpleHttpClient httpClient = SimpleHttpClient.createSimpleHttpClient();
			is = httpClient.streamHttpGet(url);
		}
		// A null or empty url returns null without making any request.
		return is;
	}	
}
