package ie.velvinor.lx.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the application's settings from the asset lx.properties, loaded once and kept.
 */
public class LXPropertiesUtil {

	private static final String PROPERTIES_FILE = "lx.properties";

	private static Properties properties;

	/** the value of the setting, or null when it is not set */
	public static String getProperty(String key, Context context) throws IOException {
		return load(context).getProperty(key);
	}

	private static synchronized Properties load(Context context) throws IOException {
		if (properties == null) {
			Properties loaded = new Properties();
			InputStream in = context.getAssets().open(PROPERTIES_FILE);
			try {
				loaded.load(in);
			} finally {
				in.close();
			}
			properties = loaded;
		}
		return properties;
	}
}
