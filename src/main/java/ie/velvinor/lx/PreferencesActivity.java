/*
 * Builds the settings screen from the preferences XML and fills the LANGUAGE list from the
 * configuration feed, using the labels as shown entries and the ids as stored values. While the
 * screen is resumed it listens for preference changes. A change to the language key applies
 * localization and restarts from the landing screen.
 */
package ie.velvinor.lx;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.MenuItem;

import dental.FindADentistApplication;

import aldalin.mobile.R;

import ie.velvinor.lx.activities.LXPreferencesActivity;
import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.feeds.config.ConfigurationFeed;
import ie.velvinor.lx.feeds.config.LXLanguage;

import java.util.List;

/**
 * Preference activity to access the user preferences and setting 
 * 
 */
public class PreferencesActivity extends LXPreferencesActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener{
	@Override
	public void createActivity(Bundle savedInstanceState) {
		addPreferencesFromResource(R.xml.preferences);
		try {
			LXFeedManager instance = LXFeedManager.getInstance(this);

			ListPreference languagePreference = (ListPreference) findPreference("LANGUAGE");
			ConfigurationFeed configFeed = instance.getConfigurationFeed();
			List<LXLanguage> lxLanguages = configFeed.languages;

			// The two arrays are parallel: index i holds the label and the id of the same
			// language, because ListPreference pairs entries with values by position.
			String[] entryKeys = new String[lxLanguages.size()];
			String[] entryValues = new String[lxLanguages.size()];
			for (int i = 0; i < lxLanguages.size(); i++) {
				LXLanguage lxLanguage = lxLanguages.get(i);
				entryKeys[i] = lxLanguage.label;
				entryValues[i] = lxLanguage.id;
			}

			languagePreference.setEntries(entryKeys);
			languagePreference.setEntryValues(entryValues);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void resumeActivity() {
		// Registered only between resume and pause, so changes made while the screen is in the
		// background are not handled here.
		getPreferenceScreen().getSharedPreferences()
		.registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void pauseActivity() {
		getPreferenceScreen().getSharedPreferences()
		.unregisterOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void destroyActivity() {
	}

	@Override
	public void addGxObservable() {
	}

	@Override
	public void removeGxObservable() {
	}

	@Override
	public void setPageViewValue() {
	}

	public boolean createOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean optionsItemSelected(MenuItem item) {
		return activityController.optionItemSelected(this, item);
	}

	/**
	 * On shared preference changed.
	 *
	 * @param sharedPreferences the shared preferences
	 * @param key the key
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The key is matched ignoring case, and changes to any other preference are ignored here.
		if ("LANGUAGE".equalsIgnoreCase(key)) {
			try {
				((FindADentistApplication) getApplication())
						.applyLocalization();
				// After localization is applied, the controller reloads and starts the landing
				// activity.
				activityController.reloadAndStartLandingActivity(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);
	}

}
