/*
 * Short element and attribute names for brochure-list information XML, added to those inherited
 * from LXXmlTags.
 */
package ie.velvinor.lx.parser.tags;

public interface InformationTags extends LXXmlTags {
	public static final String TITLE = "ti";
	public static final String BROCHURE_LIST = "bl";
	public static final String URL = "url";
	public static final String IMAGE = "im";
	public static final String KEY = "key";
	public static final String BROCHURE_ITEM = "bi";
	public static final String EXTRA_INFO = "ei";
}
