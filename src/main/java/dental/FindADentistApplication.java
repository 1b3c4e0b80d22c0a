package dental;

import android.app.Application;
import android.content.res.Configuration;

import ie.velvinor.lx.util.SharedPreferenceUtil;

import java.util.Locale;

public class FindADentistApplication extends Application {

	private Locale locale = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);

		applyLocalization(); 
	}

	@Override
	public void onCreate() {
		super.onCreate();

		applyLocalization();
	}


	public void applyLocalization() {

		final String currentLangCode = SharedPreferenceUtil.getInstance(getApplicationContext()).getString("LANGUAGE", null);

		// Only rebuilds the configuration when a saved language differs from the current default
		// locale, so repeated calls from onCreate and onConfigurationChanged do nothing once
		// applied. With none saved yet, the first-start dialog sees the device's language.
		if (currentLangCode != null && !Locale.getDefault().getLanguage().equals(currentLangCode)) {
			Locale newLocale = new Locale(currentLangCode);

			Locale.setDefault(newLocale);
			Configuration config = new Configuration();
			config.setToDefaults();
			config.locale = newLocale;

			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}
	}
}
