/*
 * Names used by the SQLite code: the database file and its version, the messages, locations and
 * language tables, and their column keys.
 */
package ie.velvinor.lx.util;

public interface LXDatabaseConstants {
	
	public static final String DB_NAME = "lx.db";
	public static final int DATABASE_VERSION = 1;
	public static final String MESSAGES_TABLE_NAME = "messages";
	public static final String LOCATIONS_TABLE_NAME = "locations";
	public static final String LANGUAGE_TABLE_NAME = "language";
	/**
	 * Android's CursorAdapter requires a column named _id, which this key provides.
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_MSG_ID = "msg_id";
	public static final String KEY_TEXT = "text";
	public static final String KEY_REPEAT = "re";
	public static final String KEY_AP = "ap";
	public static final String KEY_TITLE = "title";
	public static final String KEY_ADDR = "addr";
	public static final String KEY_LATITUDE = "lat";
	public static final String KEY_LONGITUDE = "long";
	public static final String KEY_IM = "im";
	public static final String KEY_LASTUPDATE = "last_update";
	public static final String KEY_LOCALE = "locale";
	public static final String KEY_LABEL = "label";
	public static final String KEY_COUNT = "count";
	/**
	 * Four numbered label and value column pairs, sl1 to sl4; each label key belongs with the
	 * value key of the same number.
	 */
	public static final String SL1_LABEL = "sl1_label";
	public static final String SL1_VALUE = "sl1_value";
	public static final String SL2_LABEL = "sl2_label";
	public static final String SL2_VALUE = "sl2_value";
	public static final String SL3_LABEL = "sl3_label";
	public static final String SL3_VALUE = "sl3_value";
	public static final String SL4_LABEL = "sl4_label";
	public static final String SL4_VALUE = "sl4_value";

}
