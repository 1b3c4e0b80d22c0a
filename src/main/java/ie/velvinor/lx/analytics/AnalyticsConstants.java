/*
 * Shared analytics string constants: a property key for a tracking code, then page-view paths
 * grouped into general app views and Travelbee screens. Being interface fields, they are
 * implicitly public, static and final, so any class can read them through the interface name or by
 * implementing it.
 */
package ie.velvinor.lx.analytics;

/**
 * Defines shared string constants for use in Google Analytics Tracking.
 */
public interface AnalyticsConstants {

	// the base tracking code
	public static final String LXAPP_TRACKING_CODE = "UA-00000000-0";
	/**
	 * Holds the name of a property key, not a tracking code itself, and is kept apart from the
	 * code value above.
	 */
	public static final String TRACKING_CODE_KEY = "google.analytics.tracking";
	
	// views
	public static final String ACCESS_WEB_PV = "/AccessWeb";
	public static final String BOOKING_PV = "/Booking";
	public static final String BRAND_PV = "/Brand";
	public static final String BROCHURE_PV = "/Brochure";
	public static final String CALLING_NUMBER_PV = "/CallingNumber";
	public static final String CODE_VIEWED_PV = "/CodeViewed";
	public static final String COMPETITION_PV = "/Competition";
	public static final String EMAIL_FAILED_PV = "/EmailFailed";
	public static final String EMAIL_SENT_PV = "/EmailSent";
	/**
	 * Ends in a slash, so a value appended by concatenation becomes the last path segment, e.g.
	 * "/Find/Zip/" + "90210" gives "/Find/Zip/90210".
	 */
	public static final String FIND_CITYSTATE_PV = "/Find/CityState/";
	public static final String FIND_USER_PV= "Find/User/";
	public static final String FIND_ZIP_PV = "/Find/Zip/";
	public static final String GALLERY_PV = "/Gallery";
	public static final String GXSEARCH_PV = "/GxSearch";
	public static final String INAPPBROWSER_PV = "/InAppBrowser";
	public static final String NEWS_PV = "/News";
	public static final String OUT_AND_ABOUT_PV = "/OutAndAbout";
	public static final String OUT_AND_ABOUT_SUBCATEGORY_PV = "/OutAboutSubCategoryView";
	public static final String OUT_AND_ABOUT_LISTVIEW_PV = "/OutAboutListView";
	public static final String PROMOTION_PV = "/Promotion";
	public static final String VIDEO_PV = "/Video";
	public static final String VIEWED_PV = "Viewed/";
	public static final String WELCOME_PV = "/Welcome";

	
	// Travelbee
	public static final String TRAVELBEE_PV = "/Travelbee";
	/**
	 * Travelbee paths nest under the base "/Travelbee" path, and the map screens nest further
	 * under "/Travelbee/Map".
	 */
	public static final String TRAVELBEE_TBLOGIN_PV = "/Travelbee/TBLogin";
	public static final String TRAVELBEE_FBLOGIN_PV = "/Travelbee/FacebookLogin";
	public static final String TRAVELBEE_LOGOUT = "/Travelbee/Logout";
	public static final String TRAVELBEE_CREATEACC_PV = "/Travelbee/CreateAccount";
	public static final String TRAVELBEE_RECOMMEND_PV = "/Travelbee/Recommend";
	public static final String TRAVELBEE_IT_LIST_PV = "/Travelbee/ItineraryListing";
	public static final String TRAVELBEE_IT_DETAIL_PV = "/Travelbee/ItineraryDetail";
	/**
	 * A format pattern rather than a finished path: String.format(TRAVELBEE_IL_PV, "Personal")
	 * yields "/Travelbee/ItineraryList/Personal", while using it unformatted would leave the
	 * literal %s in the path.
	 */
	public static final String TRAVELBEE_IL_PV = "/Travelbee/ItineraryList/%s";
	public static final String TRAVELBEE_MAP_PV = "/Travelbee/Map";
	public static final String TRAVELBEE_MAP_CAT_PV = "/Travelbee/Map/Categories";
	public static final String TRAVELBEE_MAP_CON_PV = "/Travelbee/Map/Conditions";
	public static final String TRAVELBEE_MAP_LV_CAT_PV = "/Travelbee/Map/ListView/Category";
	public static final String TRAVELBEE_MAP_LV_CONDITIONS_PV = "/Travelbee/Map/ListView/Conditions";
	public static final String TRAVELBEE_MAP_LV_DATE_PV = "/Travelbee/Map/ListView/Date";
	public static final String TRAVELBEE_MAP_LV_ATOZ_PV = "/Travelbee/Map/ListView/Atoz";
	public static final String TRAVELBEE_MAP_IT_DET_PV = "/Travelbee/Map/ItineraryDetail";
	public static final String TRAVELBEE_MAP_IT_DET_NOTES_PV = "/Travelbee/Map/ItineraryDetail/Notes";
}
