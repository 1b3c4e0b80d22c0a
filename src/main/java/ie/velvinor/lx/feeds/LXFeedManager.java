package ie.velvinor.lx.feeds;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ie.velvinor.lx.GxSearchActivity;
import ie.velvinor.lx.PromotionActivity;
import ie.velvinor.lx.feeds.config.ConfigurationFeed;
import ie.velvinor.lx.feeds.config.LXLocation;
import ie.velvinor.lx.feeds.config.Tab;
import ie.velvinor.lx.model.ConfigurationModel;
import ie.velvinor.lx.model.LXModel;
import ie.velvinor.lx.util.ClientContext;
import ie.velvinor.lx.util.LXPropertiesUtil;
import ie.velvinor.lx.util.SharedPreferenceUtil;

import java.util.HashMap;
import java.util.List;

/**
 * The LXFeedManager manages the various {@link LXFeed}s available for this Application. It is a singleton class that
 * if responsible for determining what the initial {@link Activity} on loading the Application should be. Based on this
 * determination of the initial {@link Activity} class this will also set up the associated {@link LXModel} class and
 * its model object.
 *
 */
public class LXFeedManager extends LXFeed {
	/**
	 * Maps a feed key (CONFIG or a tab label) to its full request URL. It is shared static state,
	 * and an empty map is taken to mean the configuration is not loaded yet.
	 */
	public static final HashMap<String, String> FEED_LINK_MAP = new HashMap<String, String>();
	public static boolean useAlternativeMapping = false;
	public static String clientKey;

	// language, os and lx version request parameters for the configuration feed
	private static final String CONFIG_PARAMS = "ln=%s&os=android&vr=%s";

	/**
	 * Fixed to English and version 0.0, whatever the stored language preference or version
	 * property.
	 */
	private static final String DEFAULT_CONFIG_PARAMS = "ln=en&os=android&vr=0.0";

	private ConfigurationModel configurationModel;

	private static LXFeedManager instance;

	private static String configurationUrl;

	private static String initialLaunchActivity;

	private static String initialFeedLinkKey;

	private final Context context;

	private static ConfigurationFeed configurationFeed;

	private String clientKeyHolder;

	// to be used when constructing configuration urls as an optional parameter to be used to include locations feed data
	private static final String URL_PARAMS = "&lcs=%s&%s";

	public static final String LX_VERSION = "lx.version";
	public static final String LX_SERVER = "lx.server";
	public static final String CLIENT_KEY = "client.key";
	public static final String GX_PROPERTY = "gx.property";
	public static final String MAPPING_ALTERNATIVE = "mapping.alternative";

	public static final String CONFIG = "Config";
	private String lxVersion;

	/**
	 * Private constructor to create this singleton class. No other code is permitted to construct this class.
	 *
	 * @param context The application context to allow the feeds to be downloaded.
	 * @throws Exception If the configuration URL cannot be located. This will completely hault the running of the application.
	 */
	private LXFeedManager(final Context context) throws Exception {
		this.context = context;

		// Later used as a String.format pattern with the client key as its only argument.
		LXFeedManager.configurationUrl = LXPropertiesUtil.getProperty(LX_SERVER, context);
		// Throwing here leaves instance null, so the next getInstance call tries construction
		// again.
		if (LXFeedManager.configurationUrl == null || configurationUrl.length() == 0) {
			throw new Exception("Invalid configuration url. Cannot launch LX Config.");
		}

		this.lxVersion = LXPropertiesUtil.getProperty(LX_VERSION, context);

		clientKey = LXPropertiesUtil.getProperty(CLIENT_KEY, context);
		// loadConfiguration can overwrite clientKey with a stored preference; reset restores it
		// from this copy.
		clientKeyHolder = clientKey; // if the client chooses to do multiple launches we need to keep hold of the original key

		isGxApplicationPropValue = LXPropertiesUtil.getProperty(GX_PROPERTY, context);

		final String mappingAlternativeProp = LXPropertiesUtil.getProperty(MAPPING_ALTERNATIVE, context);
		// Only "yes", in any case, turns this on. The static flag is never set back to false.
		if (mappingAlternativeProp != null && "yes".equalsIgnoreCase(mappingAlternativeProp)) {
			useAlternativeMapping = true;
		}
	}

	public String getInitialFeedLinkKey() {
		return this.initialFeedLinkKey;
	}

	/** clear entries from cached feed map and reset clientId to default */
	public void reset() {
		if (FEED_LINK_MAP != null) {
			FEED_LINK_MAP.clear();
		}
		clientKey = clientKeyHolder;
	}

	public void reloadForChosenClientId() throws Exception {
		reset();
		loadConfiguration(true, null);
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance. The context of the
	 * first successful call is kept, and later contexts are ignored.
	 */
	public static synchronized LXFeedManager getInstance(final Context context) throws Exception {
		if (instance == null) {
			instance = new LXFeedManager(context);
		}

		return instance;
	}

	public String isGxApplicationPropValue;

	/**
	 * Every exception is caught and printed, not rethrown, so callers may go on with the previous
	 * or a null configurationFeed.
	 */
	private void loadConfiguration(final boolean useChosenClientId, final String displayLocationsConfig) throws Exception {
		try {
			if (useChosenClientId) {
				int clientId = 0;
				// use the gxAppId from the Preferences if chosen by the user and saved
				final SharedPreferenceUtil mPrefs = SharedPreferenceUtil.getInstance(context);
				// A null or empty key defaults to 0. A non-numeric key throws
				// NumberFormatException, which is caught below, so no configuration is loaded.
				clientId = clientKey != null && clientKey.length() > 0 ? Integer.parseInt(clientKey) : 0;
				// A stored GX_APP_ID preference wins; the key from the properties is only its
				// default.
				clientKey = Integer.toString(mPrefs.getInt("GX_APP_ID", clientId));
			}
			// update the ClientContext so that the client id can be accessed from there instead of parsing it back
			// out of the configuration url later.
			ClientContext.getInstance().setClientId(clientKey);

			// check if we are doing a load with or without locations config
			String locationsFlagVal = "off";
			// "off" unless the caller passes a value; getConfiguration passes "on".
			if (displayLocationsConfig != null) {
				locationsFlagVal = displayLocationsConfig;
			}

			// E.g. flag "off", language "en" and version "1.2" give
			// "&lcs=off&ln=en&os=android&vr=1.2".
			final String extraParms = String.format(URL_PARAMS, locationsFlagVal, getConfigParams());

			// This local shadows the static pattern, so the pattern is left unchanged for later
			// loads.
			final String configurationUrl = String.format(LXFeedManager.configurationUrl, clientKey);
			// Must come before initializeConfigurationFeed, which reads the URL back from the map
			// under CONFIG.
			LXFeedManager.FEED_LINK_MAP.put(CONFIG, configurationUrl + extraParms);

			initializeConfigurationFeed();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/** give the language request param and the lx version value
	 * */
	public String getConfigParams() {
		return String.format(CONFIG_PARAMS, getLanguage(), lxVersion);
	}

	/**
	 * returns version 0.0
	 * and default language
	 */
	public static String getDefaultConfigParams(){
		return DEFAULT_CONFIG_PARAMS;
	}

	private void initializeConfigurationFeed() throws Exception {
		configurationModel = ConfigurationModel.createConfigurationModel(
				LXFeedManager.FEED_LINK_MAP.get(CONFIG), context);
		// Static, so every caller shares the feed from the latest load.
		configurationFeed = configurationModel.getFeedData();
	}

	public void reloadApplication(final boolean isDataRefresh) throws Exception {
		reset();
		// reset has just emptied the map, so this branch always runs.
		if (LXFeedManager.FEED_LINK_MAP.isEmpty()) {
			loadConfiguration(isDataRefresh, null);
		}
		setUpFeedLinkMap();
	}

	/**
	 * Parse the configuration url and setup feed link map with all the urls from xml parsing.
	 */
	private void setUpFeedLinkMap() throws Exception {
		// Retries the load if an earlier attempt left no feed.
		if (configurationFeed == null) {
			try {
				initializeConfigurationFeed();
			} catch (final Exception e) {
				e.printStackTrace();
			}
			if (configurationFeed == null) {
				throw new Exception("No configuration feed from " + LXFeedManager.FEED_LINK_MAP.get(CONFIG));
			}
		}

		// Get the required location for this app ID and add the retrieved tabs to the feed link map
		final LXLocation location = configurationFeed.getSelectedLocation(Integer.parseInt(clientKey));

		// only need the basic (default) version of the url without extra data such as locations
		final String extraParms = String.format(URL_PARAMS, "off", getConfigParams());

		// setup preferences scope
		final SharedPreferenceUtil sharedPreferenceUtil = SharedPreferenceUtil.getInstance(context);

		// setup database scope
		LXModel myModel = null;
		// If the model cannot be created, only the background preloading is skipped; the map is
		// still filled.
		try {
			myModel = new LXModel(context);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		// With no location, no tab URLs are added, and initialLaunchActivity keeps whatever value
		// it held before.
		if (location != null) {
			final List<Tab> tabs = location.tabs;
			for (int i = 0; i < tabs.size(); i++) {
				final Tab tab = tabs.get(i);
				// The first tab decides the launch activity and the initial feed key.
				if (i == 0) {
					initialLaunchActivity = tab.formatEnum.activityClazz.getCanonicalName();
					initialFeedLinkKey = tab.label;
				}
				// A later tab with the same label replaces the earlier entry.
				LXFeedManager.FEED_LINK_MAP.put(tab.label, tab.url + extraParms);

				// preload (or read from cache) each tab's feed data in the background
				if (myModel != null)
				{
					// myModel is assigned inside a try block, so it is not effectively final; the
					// anonymous class needs this final copy.
					final LXModel finalMyModel = myModel;
					// One background task per tab.
					new AsyncTask() {
						@Override
						protected Object doInBackground(final Object... params) {
							// Read when the task runs. If the map has been cleared by then,
							// fullUrl is null, and the exception below is only logged.
							final String fullUrl = FEED_LINK_MAP.get(tab.label);

							boolean performPreload = true;
							try {
								// cache key derived from the hash code of the feed url
								final String cacheKey = Integer.toString(Math.abs(fullUrl.hashCode()));
								final String cachedTimestamp = sharedPreferenceUtil.getString(cacheKey, null);
								//cachedTimestamp can be null (cache key doesn't exist in shared preferences) AND tab.timestamp can be null (config file doesn't specify a
								//timestamp for this tab) so everything should still work as expected
								if (cachedTimestamp!=null && cachedTimestamp.equalsIgnoreCase(tab.timestamp))
								{
									Log.i("LXFeedManager","Data already exists in cache for " + fullUrl + " with a timestamp of " + tab.timestamp);
									finalMyModel.getFeedData(tab.label, context, tab.formatEnum);
									performPreload = false;
								}
								if (performPreload)
								{
									Log.i("LXFeedManager","Preloading data in cache for " + fullUrl + " with a timestamp of " + tab.timestamp);

									finalMyModel.getFeedDataFromWeb(tab.label, context, tab.formatEnum);
									// Written only after the web fetch returns without throwing,
									// so a failed fetch is tried again on the next load.
									sharedPreferenceUtil.putString(cacheKey, tab.timestamp);
								}
							} catch (final Exception e) {
								Log.e("LXFeedManager","Failed to preload/read data for url " + fullUrl + " and tab label " + tab.label);
								e.printStackTrace();
							}

							return null;
						}
					}.execute((Object[]) null);
				}
			}
		}
	}

	public String getLanguage() {
		// Defaults to "en" when no language has been saved.
		return SharedPreferenceUtil.getInstance(context).getString("LANGUAGE", "en");
	}


	/** 	Always try to launch gxSearch immediately after LXLauncher Does an initial sync of the (default version of) lx config.
	 *  	If the application can be used for both GxSearch AND LX in app browsing then check if we want
	 *  	to initially launch Gx instead of the normal lx conf.
	 *  */
	public Class getInitialLaunchActivity() throws Exception {

		// Loads with the client key from the properties, ignoring any stored GX_APP_ID preference.
		if (LXFeedManager.FEED_LINK_MAP.isEmpty()) {
			loadConfiguration(false, null);
		}

		final Class classToReturn;

		// Decided only by the gx.property value read at construction.
		if(isGxApplication()) {
			classToReturn = GxSearchActivity.class;
		}
		else {
			classToReturn = getInAppLaunchActivity();
		}

		return classToReturn;
	}

	public boolean isGxApplication(){
		return 	isGxApplicationPropValue != null && "yes".equalsIgnoreCase(isGxApplicationPropValue);
	}

	public Class getInAppLaunchActivity() throws Exception {

		if (LXFeedManager.FEED_LINK_MAP.isEmpty()) {
			// Unlike getInitialLaunchActivity, this loads with the client id chosen and stored in
			// preferences.
			loadConfiguration(true, null);
		}

		setUpFeedLinkMap();

		Class classToReturn;
		if (initialLaunchActivity != null && initialLaunchActivity.length() > 0) {
			try {
				// A class name that no longer exists falls back to PromotionActivity.
				classToReturn = Class.forName(initialLaunchActivity);
			} catch (final ClassNotFoundException e) {
				e.printStackTrace();
				classToReturn = getDefaultLaunchActivity();
			}

		} else {
			classToReturn = getDefaultLaunchActivity();
		}

		return classToReturn;
	}

	/** What should be launched when all other options fail */
	private Class getDefaultLaunchActivity(){
		return PromotionActivity.class;
	}

	/**
	 * @param includeLocations true when we want to include extra location details in the server response.
	 */
	public ConfigurationFeed getConfiguration(boolean includeLocations) throws Exception {
		// Always reloads and replaces the CONFIG entry; true sends lcs=on.
		loadConfiguration(false, includeLocations ? "on" : null);
		return configurationFeed;
	}

	/** return the cached config, loading it first if it has not been loaded yet */
	public ConfigurationFeed getConfigurationFeed() {

		// Loads only when no feed has been loaded yet; otherwise returns the cached one.
		if (configurationFeed == null) {
			try {
			loadConfiguration(false, null);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		return configurationFeed;
	}
}
