package ie.velvinor.lx.parser.tags;

/**
 * Attribute names that the content feeds share. Image and link paths are relative to the feed's
 * base (BASE), and an interface extending this one may hide a name with its own.
 */
public interface LXXmlTags {
	public static final String BASE = "bl";
	public static final String TITLE = "tl";
	public static final String IMAGE = "im";
	public static final String THUMBNAIL = "th";
	public static final String URL = "url";
	public static final String NAME = "nm";
	public static final String PHONE = "ph";
	public static final String EMAIL = "em";
	public static final String WEBSITE = "ws";
	public static final String CODE = "cd";
	public static final String FORMAT = "ft";
}
