package ie.velvinor.lx.feeds.config;

/**
 * A language the configuration offers: its code (e.g. "en") and its display name.
 */
public class LXLanguage {
	public String id;
	public String label;
}
