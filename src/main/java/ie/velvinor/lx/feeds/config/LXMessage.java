package ie.velvinor.lx.feeds.config;

/**
 * A message of the configuration, shown until it has been acknowledged {@code repeat} times.
 */
public class LXMessage {
	public String id;
	public String title;
	/** how many times to show it, as a number in text */
	public String repeat;
	public String text;
}
