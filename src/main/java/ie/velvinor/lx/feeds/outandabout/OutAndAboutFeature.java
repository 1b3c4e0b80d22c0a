package ie.velvinor.lx.feeds.outandabout;

/**
 * A feature a place of the Features feed can have (parking, Wi-Fi...), with its icon relative to
 * the feed's base URL.
 */
public class OutAndAboutFeature {
	public String id;
	public String name;
	public String image;
}
