package ie.velvinor.lx.parser.tags;

/**
 * Element and attribute names of the out-and-about feed XML, added to those in LXXmlTags (title
 * "tl", base URL "bl", phone, e-mail and web site). The feed is an oa element holding one pr
 * element (the primary location) and lo elements; each place has its address and description as
 * ad and ds child elements.
 */
public interface OutAndAboutTags extends LXXmlTags {
	public static final String OUT_AND_ABOUT = "oa";
	public static final String PRIMARY_LOCATION = "pr";
	public static final String LOCATION = "lo";
	public static final String LATITUDE = "la";
	public static final String LONGITUDE = "lo";
	public static final String ADDRESS = "ad";
	public static final String DESCRIPTION = "ds";
	public static final String CATEGORY = "ct";
	public static final String CATEGORY_LABEL = "cl";
	public static final String SUB_CATEGORY = "sct";
	public static final String PIN_IMAGE = "pi";
	public static final String DETAIL_IMAGE = "di";
	public static final String REVIEWS = "rv";
	public static final String DISTANCE_METRIC = "mt";
	public static final String ZOOM = "zm";
	public static final String SITE_REVIEWS = "srv";
}
