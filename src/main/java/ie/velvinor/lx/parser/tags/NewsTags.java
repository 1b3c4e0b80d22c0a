/*
 * Short element and attribute names used in news feed XML, alongside those from LXXmlTags.
 */
package ie.velvinor.lx.parser.tags;

public interface NewsTags extends LXXmlTags {

	public static final String NEWS_FEED = "nf";
	public static final String FEED_DATE = "dt";
	public static final String NEWS = "nw";
	public static final String SOURCE = "sr";
	public static final String FEED_ID = "id";
	
}
