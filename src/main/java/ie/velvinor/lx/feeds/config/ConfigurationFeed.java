package ie.velvinor.lx.feeds.config;

import ie.velvinor.lx.feeds.LXFeed;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationFeed extends LXFeed {

	public String groupTitle;
	public String initialSearch;
	public String locationsImage;

	public final List<LXLanguage> languages = new ArrayList<>();

	public List<GxSearchCriteria> gxSearchCriteria = new ArrayList<>();

	public final List<LXLocation> lxLocations = new ArrayList<>();

	public LXMessage lxMessage;

	public String languageLastUpdate;
	public String locationsLastUpdate;

	/** return the first location, or null if there are none */
	public LXLocation getSelectedLocation(int gxAppId) {
		LXLocation location = null;
		// Returns null for an empty list, in which case LXFeedManager adds no tab URLs.
		if (lxLocations != null && lxLocations.size() > 0) {
			// the id is not matched; the first location is used
			location = lxLocations.get(0);
		}
		return location;
	}
}
