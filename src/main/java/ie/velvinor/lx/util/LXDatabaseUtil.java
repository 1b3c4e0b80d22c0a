package ie.velvinor.lx.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ie.velvinor.lx.feeds.config.GxSearchCriteria;
import ie.velvinor.lx.feeds.config.LXLanguage;
import ie.velvinor.lx.feeds.config.LXLocation;
import ie.velvinor.lx.feeds.config.LXMessage;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility class for LX Application data queries and updates.
 * 
 */
public class LXDatabaseUtil {

	private static final String LOCATIONS_TABLE_CREATE = "create table locations ("
			+ "_id integer primary key autoincrement, "
			+ "last_update text not null, "
			+ "title text not null, "
			+ "lat text not null, "
			+ "long text not null, "
			+ "ap integer not null, "
			+ "addr text not null, " + "im text, " + "sl1_label text, "
			+ "sl1_value text, " + "sl2_label text, " + "sl2_value text, "
			+ "sl3_label text, " + "sl3_value text, " + "sl4_label text, "
			+ "sl4_value text " + ");";

	private static final String LANGUAGE_TABLE_CREATE = "create table language ("
			+ "_id integer primary key autoincrement, "
			+ "last_update text not null, " + "locale text not null, "
			+ "label text not null);";
	
	private static final String MESSAGES_TABLE_CREATE = "create table messages ("
		+ "_id integer primary key autoincrement, "
		+  "msg_id text not null, "
		+ "re integer not null, " + "text text not null, "
		+  "title text not null,"
		+  "count integer);";

	private final Context context;

	private final DatabaseHelper dbHelper;

	private SQLiteDatabase db;


	public LXDatabaseUtil(Context context) {
		this.context = context;
		dbHelper = new DatabaseHelper(this.context);
	}

	public void open() {
		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Follow the SQLiteDatabase pattern: beginTransaction, the work, setTransactionSuccessful,
	 * then endTransaction in a finally block. Without the success call, endTransaction rolls
	 * everything back.
	 */
	public void beginTransaction() {
		db.beginTransaction();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	/**
	 * Inserts the locations XML feed into the GX Locations table.
	 * 
	 * @param locations
	 * @param lastUpdate
	 * 
	 */
	public void insertGxLocations(List<LXLocation> locations, String lastUpdate) {

		// The whole table is replaced on each feed. This is not atomic on its own, so a caller
		// that needs all-or-nothing must wrap it in beginTransaction.
		deleteAllLocations();

		ContentValues values = new ContentValues();

		for (int i = 0; i < locations.size(); i++) {
			LXLocation location = locations.get(i);
			// One ContentValues is reused for every row. Clearing it keeps sl columns from the
			// previous location out of a location with fewer criteria.
			values.clear();
			values.put("last_update", lastUpdate);
			// title, lat, long and addr are declared not null. A null here makes the insert of
			// that row fail.
			values.put("title",
					location.title != null ? location.title.trim() : null);
			values.put("lat",
					location.latitude != null ? location.latitude.trim() : null);
			values.put("long", location.longitude != null ? location.longitude
					.trim() : null);
			values.put("ap", location.id);
			values.put("addr",
					location.address != null ? location.address.trim() : null);
			values.put("im",
					location.image != null ? location.image.trim() : null);
			
			List<GxSearchCriteria> gxSearchCriteria = location.gxSearchCriteria; 
			
			// Criterion j is stored in columns sl(j+1). Only sl1 to sl4 exist, so a fifth
			// criterion names a column the table lacks.
			for (int j = 0; j < gxSearchCriteria.size(); j++) {
				GxSearchCriteria searchCriteria = gxSearchCriteria.get(j);
				values.put(getSLLabel(j + 1), searchCriteria.label != null ? searchCriteria.label.trim() : null);
				values.put(getSLValue(j + 1), searchCriteria.name != null ? searchCriteria.name.trim() : null);
			}
			
			db.insert("locations", null, values);
		}
	}

	/**
	 * Inserts the languages XML feed into the languages table.
	 * 
	 * @param languages
	 * @param lastUpdate
	 * 
	 */
	public void insertGxLanguages(List<LXLanguage> languages, String lastUpdate) {
		deleteAllLanguages();

		ContentValues values = new ContentValues();

		for (int i = 0; i < languages.size(); i++) {
			LXLanguage language = languages.get(i);
			values.clear();
			values.put("last_update", lastUpdate);
			values.put("locale", language.id);
			values.put("label", language.label);
			db.insert("language", null, values);
		}
	}

	
	/**
	 * count is left unset, so a new message has no count until incrementMessageViewCount stores
	 * one. msg_id is not unique, so inserting the same id twice gives two rows.
	 */
	public void insertLXMessage(LXMessage message) {
		ContentValues values = new ContentValues();
		values.put("msg_id", message.id);
		values.put("re", message.repeat);
		values.put("text", message.text);
		values.put("title", message.title);
		db.insert("messages", null, values);
		
	}

	/**
	 * Sets the view counter of a message.
	 * 
	 * @param id
	 * @param viewCount
	 */
	public void incrementMessageViewCount(String id, int viewCount) {
		ContentValues values = new ContentValues();
		values.put("count", viewCount);
		db.update("messages", values, "msg_id = ?", new String[]{id});
		// The count is read back only to log it.
		int view = getMessageViewCount(id);
		Log.i("View Count", "View " + view);
	}
	
	/**
	 * Gets the current view count for a message.
	 * 
	 * @param id
	 * @return the view count, or -1 if the message is not found
	 */
	public int getMessageViewCount(String id) {
		Cursor cursor = null;
		int viewCount = -1;
		try {
			cursor = db.rawQuery("SELECT count FROM messages WHERE msg_id = ?", new String[]{id});
			if (cursor != null && cursor.moveToFirst()) {
				viewCount = cursor.getInt(0);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return viewCount;
	}
	
	/**
	 * Gets the text/title combination of a message.
	 * 
	 * @param id
	 * @return
	 */
	public String[] getMessageText(String id) {
		Cursor cursor = null;
		String[] message = null;
		try {
			cursor = db.rawQuery("SELECT text, title FROM messages WHERE msg_id = ?", new String[]{id});
			message = new String[2];
			if (cursor != null && cursor.moveToFirst()) {
				message[0] = cursor.getString(0); 
				message[1] = cursor.getString(1); 
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return message;
	}
	
	/**
	 * For example, 2 gives "sl2_label".
	 */
	private String getSLLabel(int i) {
		return "sl" + i + "_label";
	}

	private String getSLValue(int i) {
		return "sl" + i + "_value";
	}

	/**
	 * Level 1 has no parent and maps to itself. 3 gives "sl2_value" and 1 gives "sl1_value".
	 */
	private String getParentSLValue(int i) {
		return "sl" + (i > 1 ? i-1 : i) + "_value";
	}

	/** Doubles single quotes so a value can be placed inside an SQL string literal. */
	private static String escapeSqlValue(String value) {
		return value == null ? null : value.replace("'", "''");
	}


	/**
	 * This returns the distinct "slN_value" columns for N up to searchLevel
	 * of all locations whose label at searchLevel matches the given label.
	 * 
	 * For example, searching for label "Dublin" at search level 2:
	 * Query(SELECT DISTINCT sl1_value, sl2_value FROM locations WHERE sl2_label = 'Dublin' ORDER BY sl2_label ASC)
	 *
	 * @param label
	 * @param searchLevel
	 * @param filters 
	 * @return
	 */
	public Cursor fetchValuesBySearchCriteriaLabel(String label, int searchLevel, String[] filters) {
		String field = getSLLabel(searchLevel);

		StringBuilder slValues = null;
		// Lower levels are listed from searchLevel-1 down to 1, each followed by a comma. For
		// level 3 the select list is "sl2_value,sl1_value,sl3_value".
		for (int i = searchLevel - 1; i > 0; i--) {
			if (slValues == null) {
				slValues = new StringBuilder();
			}
			slValues.append(getSLValue(i)).append(",");
		}

		String query = "SELECT DISTINCT "
				+ (slValues == null ? "" : slValues.toString()) 
				+ getSLValue(searchLevel)
				+ " FROM " + "locations"
				+ " WHERE " + field + " = ? "
				+ buildFilterQuery(filters)
				+ " ORDER BY " + field + " ASC";

		Cursor locations = db.rawQuery(query, new String[] { label });

		return locations;
	}	
	

	/**
	 * Fetches all the values for a search level given the associated values.
	 * 
	 * For example:
	 * 
	 *  query { select distinct sl3_value, sl2_value, sl1_value from locations where sl1_value = 'Europe' and sl2_value = 'Ireland' order by sl3_value asc }
	 * 
	 * @param searchLevel
	 * @param associatedValues - a mapping of the column name to its value ie: { "sl2_value", "Ireland" , "sl1_value", "Europe" ...}
	 * @return
	 */
	public Cursor fetchValuesBySearchCriteriaValue(int searchLevel, Map<String, String> associatedValues) {

		StringBuilder parentValues = null;
		for (int i = searchLevel - 1; i > 0; i--) {
			if (parentValues == null) {
				parentValues = new StringBuilder();
			}
			// Each name gets a leading comma so it can follow the first column. Level 3 gives
			// ",sl2_value,sl1_value".
			parentValues.append(",").append( getSLValue(i));
		}
		
		Cursor locations = null;
		// At level 1 the map is ignored and there is no WHERE and no ORDER BY.
		if (searchLevel == 1) {
			String query = "SELECT DISTINCT sl1_value " 
							+ (parentValues !=null ? parentValues.toString() : "" )
							+ " from " + "locations";
			locations = db.rawQuery(query, null);
		} else {
			String field = getSLValue(searchLevel);
			
			StringBuilder andByAll = new StringBuilder();
			boolean haveAddedCaluse = false;
			for (Iterator<String> iter = associatedValues.keySet().iterator(); iter.hasNext(); ) {
				final String key = iter.next();
				// The searched column is skipped because its value is what the query returns. Map
				// keys go into the SQL as column names unchanged, and only the values are escaped.
				if (!key.equals(field)) {
					if (!haveAddedCaluse) {
						// The first clause opens with WHERE and later ones with AND. An empty map
						// leaves the query unfiltered.
						andByAll.append(" WHERE ");
					} else {
						andByAll.append(" AND ");
					}
					andByAll.append(key).append(" = ")
					.append("'").append(escapeSqlValue(associatedValues.get(key))).append("' ");
					haveAddedCaluse = true;
				}	
			}
			
			String query = "SELECT DISTINCT " 
				+ field + " " 
				+ (parentValues !=null ? parentValues.toString() : "" )
				+ " FROM " + "locations"
				+ andByAll.toString()
				+ " ORDER BY " + field + " ASC";

			locations = db.rawQuery(query, null);
		}
		
		return locations;
	}

	public Cursor fetchValueForSearchLevel(int searchLevel, int clickedLevel, String clickedHieararchyValue) {

		String sl = getSLValue(searchLevel);
		String queryClickedField = getSLValue(clickedLevel);
		
		String query = "SELECT DISTINCT " 
			+ sl 
			+ " FROM locations"
			+ " WHERE "
			+ queryClickedField + " = ?";

		return db.rawQuery(query, new String[] {clickedHieararchyValue});
	}

	private String buildFilterQuery(String[] filters) {
		StringBuilder returnValue = new StringBuilder("");
		
		if (filters != null) {
			// Filter i constrains sl(i+1)_value, and null entries are skipped. ["Europe", null,
			// "Dublin"] gives " AND sl1_value = 'Europe' AND sl3_value = 'Dublin'".
			for (int i = 0 ; i < filters.length; i++) {
				String filter = filters[i];
				if (filter != null) {
					returnValue.append(" AND ");
					returnValue.append(getSLValue(i+1)).append(" = '").append(escapeSqlValue(filter)).append("'");
				}
			}
		}
		
		return returnValue.toString();
	}

	/**
	 * Fetch all records from the locations table given a search level and value.
	 * 
	 * @param searchLevelValue
	 *            to fetch on (ie: Europe)
	 * @param searchLevel
	 *            where this value is on (ie: 1)
	 * @param associatedValues
	 * @return Cursor
	 */
	public Cursor fetchAllByParentSearchCriteriaValue(String searchLevelValue,
			int searchLevel, Map<String, String> associatedValues) {
		// At level 1 the parent column is sl1_value itself, so the bound value filters the same
		// column that is returned.
		int reduceBy1 = searchLevel == 1 ? searchLevel : searchLevel - 1;
		String fieldParent = getSLValue(reduceBy1);
		String field = getSLValue(searchLevel);
		
		StringBuilder slValues = null;
		for (int i = searchLevel - 1; i > 0; i--) {
			if (slValues == null) {
				slValues = new StringBuilder();
			}
			slValues.append(",").append( getSLValue(i));
		}
		
		StringBuilder andByAll = new StringBuilder();
		
		for (Iterator<String> iter = associatedValues.keySet().iterator(); iter.hasNext(); ) {
			final String key = iter.next();
			// The parent column is already bound as the parameter, so repeating it from the map is
			// skipped. Every other clause starts with AND because the WHERE is always present.
			if (!key.equals(fieldParent)) {
				andByAll.append(" AND ").append(key).append(" = ")
				.append("'").append(escapeSqlValue(associatedValues.get(key))).append("' ");
			}	
		}

		String query = "SELECT DISTINCT "
			+ field + " " 
			+ (slValues !=null ? slValues.toString() : "")
			+ " FROM locations"
			+ " WHERE "
			+ fieldParent + " = ? "
			+ andByAll.toString()
			+ " ORDER BY " + field + " ASC";

		Cursor locations = db.rawQuery(query, new String[] { searchLevelValue });

		return locations;
	}

	public String fetchApplicationId(String searchLevelValue, int searchLevel) {
		String field = getSLValue(searchLevel);
		String locationId = null;
		Cursor c = null;
		try {
		
			String query = "SELECT DISTINCT ap FROM locations"
				+ " WHERE " + field + " = ?";

				c = db.rawQuery(query, new String[] { searchLevelValue });

			// Only the first ap is returned, even when several locations share the value.
			if (c.moveToFirst()) {
				locationId = c.getString(0);
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		
		return locationId;
	}
	
	/**
	 * Fetch all records from the GX locations table.
	 * 
	 * @return Cursor
	 */
	public Cursor fetchAllGxLocationsData() {
		return db.rawQuery("SELECT * FROM locations", null);
	}

	/**
	 * Fetch all records from the locations table given a search level and value.
	 * 
	 * @param searchLevelValue
	 *            to fetch on (ie: Europe)
	 * @param searchLevel
	 *            where this value is on (ie: 1)
	 * 
	 * @return Cursor
	 */
	public Cursor fetchGxLocationsDataByCriteria(String searchLevelValue,
			int searchLevel) {

		String field = getSLValue(searchLevel);

		Cursor locations = db.rawQuery("SELECT * FROM locations WHERE " + field
				+ " = ?", new String[] { searchLevelValue });

		return locations;
	}

	/**
	 * Returns the last update timestamp for the GX Locations table
	 * 
	 * @return
	 */
	public String fetchLocationsLastUpdate() {
		return fetchLastUpdate("locations");
	}

	/**
	 * Returns the last update timestamp for the GX Languages table
	 * 
	 * @return
	 */
	public String fetchLanguageLastUpdate() {
		return fetchLastUpdate("language");
	}

	private String fetchLastUpdate(String tableName) {
		Cursor c = null;
		String lastUpdate = null;

		try {
			// Every row of a feed is inserted with the same last_update, so the first row stands
			// for the table. Returns null when the table is empty.
			c = db.rawQuery("SELECT DISTINCT last_update FROM " + tableName,
					null);

			if (c.moveToFirst()) {
				lastUpdate = c.getString(0);
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return lastUpdate;

	}

	/**
	 * Delete all the location records from the database.
	 */
	public void deleteAllLocations() {
		db.execSQL("DELETE FROM " + "locations");
	}

	/**
	 * Delete all the languages records from the database.
	 */
	public void deleteAllLanguages() {
		db.execSQL("DELETE FROM " + "language");
	}

	/**
	 * These drop and create methods cover locations and language only, never messages.
	 */
	public void dropLocationsTable() {
		db.execSQL("DROP TABLE IF EXISTS " + "locations");
	}

	public void dropLanguageTable() {
		db.execSQL("DROP TABLE IF EXISTS " + "language");
	}

	public void createLocationsTable() {
		db.execSQL(LOCATIONS_TABLE_CREATE);
	}

	public void createLanguageTable() {
		db.execSQL(LANGUAGE_TABLE_CREATE);
	}

	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Raising the version runs onUpgrade, which drops all three tables. That also loses
			// the message view counts.
			super(context, LXDatabaseConstants.DB_NAME, null, LXDatabaseConstants.DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(LOCATIONS_TABLE_CREATE);
			db.execSQL(LANGUAGE_TABLE_CREATE);
			db.execSQL(MESSAGES_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.v("DBUTIL", "Upgrading database from version " + oldVersion
					+ " to " + newVersion
					+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS locations");
			db.execSQL("DROP TABLE IF EXISTS language");
			db.execSQL("DROP TABLE IF EXISTS messages");
			onCreate(db);
		}
	}
}
