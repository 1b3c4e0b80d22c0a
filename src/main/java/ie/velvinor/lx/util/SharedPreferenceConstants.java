package ie.velvinor.lx.util;

/**
 * This class contains preferences and SharedPreferences constants that are used
 * across the implementation
 * 
 */
public interface SharedPreferenceConstants {

	public String LX_PREFS = "LX_PREFS";

	public String GX_APP_ID = "GX_APP_ID";

	public String DEFAULT_LANG_ENG = "en";

	public String LANGUAGE = "LANGUAGE";
	
	public String ACTIVE_NEWS_FILTER = "ACTIVE_NEWS_FILTER";

	public String TWITTER_NEWS_SOURCE= "TWITTER_NEWS_SOURCE";

	public String RSS_NEWS_SOURCE = "RSS_NEWS_SOURCE";

	public String ALL_NEWS_SOURCE = "ALL_NEWS_SOURCE";

	public String HOTEL_NEWS_SOURCE = "HOTEL_NEWS_SOURCE";

}
