package ie.velvinor.lx.model;

import android.content.Context;

import ie.velvinor.lx.feeds.config.ConfigurationFeed;
import ie.velvinor.lx.parser.handlers.ConfigurationHandler;

/**
 * Provides the configuration feed at one configuration URL.
 */
public class ConfigurationModel extends LXModel {

	private final String configUrl;

	protected ConfigurationModel(String configUrl, Context context) throws Exception {
		super(context);
		this.configUrl = configUrl;
	}

	/**
	 * Parses the configuration at the URL on every call: from the web when online, else from the
	 * cache.
	 */
	public ConfigurationFeed getFeedData() throws Exception {
		feedParser.setHandler(new ConfigurationHandler());
		currentFeed = feedParser.getFeedData(configUrl, online(getContext()), getContext());
		return (ConfigurationFeed) currentFeed;
	}

	/**
	 * A new model for the URL, which changes with the client, the language and the locations flag.
	 */
	public static ConfigurationModel createConfigurationModel(String configUrl, Context context) throws Exception {
		return new ConfigurationModel(configUrl, context);
	}
}
