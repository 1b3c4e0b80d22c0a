package ie.velvinor.lx.parser.tags;

/**
 * Element and attribute names in the configuration XML. SHORT_NAME and PARAM_NAME are both "nm": one
 * names a search criterion, the other a global parameter. Changing one leaves the other as it is.
 */
public interface ConfigurationTags {
	public static final String CONFIG = "cf";
	public static final String LAST_UPDATE = "lu";
	public static final String LANGUAGES = "lns";
	public static final String LANGUAGE = "ln";
	public static final String LOCATIONS = "lcs";
	public static final String LOCATION = "lc";
	public static final String PROPERTY = "pt";
	public static final String LABEL = "lb";
	public static final String ID = "id";
	public static final String LATITUDE = "la";
	public static final String LONGITUDE = "lo";
	public static final String AP = "ap";
	public static final String TITLE = "tl";
	public static final String IMAGE = "im";
	public static final String ADDR = "addr";
	public static final String TABS = "tbs";
	public static final String TAB = "tb";
	public static final String URL = "url";
	public static final String INDEX = "ix";
	public static final String SEARCH_CRITERIA = "scs";
	public static final String SEARCH_CRITERION ="sc";
	public static final String MESSAGE = "ms";
	public static final String FORMAT = "ft";
	public static final String REPEAT = "re";
	public static final String TS = "ts";
	public static final String GR ="gr";
	public static final String SHORT_NAME = "nm";
	public static final String IS ="is";
	public static final String PRM = "prm";
	public static final String PARAM_NAME = "nm";
	public static final String NAME = "name";
}
