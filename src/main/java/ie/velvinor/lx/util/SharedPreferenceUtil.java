package ie.velvinor.lx.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application's preferences: the default store, which the Settings screen writes too, so a
 * LANGUAGE or DISTANCE_METRIC chosen there is the one read here.
 */
public class SharedPreferenceUtil {

	private static SharedPreferenceUtil instance;

	private final Context context;
	private final SharedPreferences preferences;

	private SharedPreferenceUtil(Context context) {
		this.context = context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** the instance of the context's application */
	public static synchronized SharedPreferenceUtil getInstance(Context context) {
		Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != application) {
			instance = new SharedPreferenceUtil(application);
		}
		return instance;
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	/** stores the value; a null value removes the key */
	public void putString(String key, String value) {
		if (value == null) {
			remove(key);
		} else {
			preferences.edit().putString(key, value).apply();
		}
	}

	public int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public void putInt(String key, int value) {
		preferences.edit().putInt(key, value).apply();
	}

	public boolean contains(String key) {
		return preferences.contains(key);
	}

	public void remove(String key) {
		preferences.edit().remove(key).apply();
	}
}
