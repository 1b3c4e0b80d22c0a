package ie.velvinor.lx.gx;

import android.content.Context;
import android.database.Cursor;

import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.feeds.Location;
import ie.velvinor.lx.feeds.config.ConfigurationFeed;
import ie.velvinor.lx.feeds.config.GxSearchCriteria;
import ie.velvinor.lx.util.LXDatabaseUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Group search data: the group configuration with its locations, kept in the locations table of
 * the app database, and the search levels' values read back from that table. Each location row
 * holds up to four search levels, sl1 (broadest) to sl4, as a label and a value.
 */
public class GxSearchDAOImpl {

	/** the group configuration last loaded, with its search criteria and locations */
	public ConfigurationFeed configurationFeed;

	private final LXDatabaseUtil database;

	/**
	 * Loads the group configuration and its locations.
	 *
	 * @throws Exception when no configuration could be had
	 */
	public GxSearchDAOImpl(Context context) throws Exception {
		database = new LXDatabaseUtil(context);
		loadConfigurationData(context);
	}

	/**
	 * Reloads the group configuration with its locations, and replaces the stored locations and
	 * languages when the configuration's last-update differs from the stored one.
	 */
	public void loadConfigurationData(Context context) throws Exception {
		ConfigurationFeed feed = LXFeedManager.getInstance(context).getConfiguration(true);
		if (feed == null) {
			throw new Exception("The group configuration could not be loaded");
		}
		configurationFeed = feed;

		database.open();
		try {
			// A configuration without locations (no last-update) leaves the stored ones in place.
			database.beginTransaction();
			try {
				if (feed.locationsLastUpdate != null && !feed.locationsLastUpdate.equals(database.fetchLocationsLastUpdate())) {
					database.insertGxLocations(feed.lxLocations, feed.locationsLastUpdate);
				}
				if (feed.languageLastUpdate != null && !feed.languageLastUpdate.equals(database.fetchLanguageLastUpdate())) {
					database.insertGxLanguages(feed.languages, feed.languageLastUpdate);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} finally {
			database.close();
		}
	}

	/** the criterion of a level counted from 0, or null past the last configured one */
	public GxSearchCriteria getSearchCriteriaForSearchLevel(int level) {
		List<GxSearchCriteria> criteria = configurationFeed.gxSearchCriteria;
		return level < criteria.size() ? criteria.get(level) : null;
	}

	/**
	 * The values of a level whose criterion has the given name, limited to the values chosen on
	 * the broader levels (filters[i] for level i + 1, null for none).
	 */
	public List<GxSearchItem> findValuesWithButtonOrigLabel(String criterionName, int searchLevel, String[] filters) {
		database.open();
		try {
			return toItems(database.fetchValuesBySearchCriteriaLabel(criterionName, searchLevel, filters), searchLevel);
		} finally {
			database.close();
		}
	}

	/** the values of a level under the chosen broader values, keyed "sl<n>_value" */
	public List<GxSearchItem> findValuesByChangedButtonLabel(int searchLevel, Map<String, String> associations) {
		database.open();
		try {
			return toItems(database.fetchValuesBySearchCriteriaValue(searchLevel, associations), searchLevel);
		} finally {
			database.close();
		}
	}

	/** the values of the child level under a chosen value and that value's own parents */
	public List<GxSearchItem> findValuesForItemListSelection(String parentValue, int childLevel, Map<String, String> associatedValues) {
		database.open();
		try {
			return toItems(database.fetchAllByParentSearchCriteriaValue(parentValue, childLevel, associatedValues), childLevel);
		} finally {
			database.close();
		}
	}

	/** the app id of the first location with this value at the level, or null */
	public String findAppIdForLocation(String value, int searchLevel) {
		database.open();
		try {
			return database.fetchApplicationId(value, searchLevel);
		} finally {
			database.close();
		}
	}

	public List<Location> findAllLocations() {
		database.open();
		try {
			return toLocations(database.fetchAllGxLocationsData());
		} finally {
			database.close();
		}
	}

	/** the locations with this value at the level */
	public List<Location> findAllLocationsByCriteria(String value, int searchLevel) {
		database.open();
		try {
			return toLocations(database.fetchGxLocationsDataByCriteria(value, searchLevel));
		} finally {
			database.close();
		}
	}

	/**
	 * One item per row with a value at the level; the row's other non-empty columns, in query
	 * order, become its associated values. Sorted by value.
	 */
	private List<GxSearchItem> toItems(Cursor cursor, int searchLevel) {
		List<GxSearchItem> items = new ArrayList<GxSearchItem>();
		try {
			int valueColumn = cursor.getColumnIndex("sl" + searchLevel + "_value");
			while (cursor.moveToNext()) {
				String value = cursor.getString(valueColumn);
				if (value == null || value.length() == 0) {
					continue;
				}
				GxSearchItem item = new GxSearchItem();
				item.itemValue = value;
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					String associated = cursor.getString(i);
					if (i != valueColumn && associated != null && associated.length() > 0) {
						item.associatedValues.put(cursor.getColumnName(i), associated);
					}
				}
				items.add(item);
			}
		} finally {
			cursor.close();
		}
		Collections.sort(items);
		return items;
	}

	private List<Location> toLocations(Cursor cursor) {
		List<Location> locations = new ArrayList<Location>();
		try {
			while (cursor.moveToNext()) {
				Location location = new Location();
				location.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				location.setLatitude(cursor.getString(cursor.getColumnIndex("lat")));
				location.setLongitude(cursor.getString(cursor.getColumnIndex("long")));
				location.setAppId(cursor.getInt(cursor.getColumnIndex("ap")));
				location.setAddress(cursor.getString(cursor.getColumnIndex("addr")));
				location.setCustomMapIcon(cursor.getString(cursor.getColumnIndex("im")));
				locations.add(location);
			}
		} finally {
			cursor.close();
		}
		return locations;
	}
}
