package ie.velvinor.lx;

import android.app.Activity;

import dental.FindADentistApplication;

import ie.velvinor.lx.util.SharedPreferenceUtil;

public class LXLocalizableActivity extends Activity {
	
	/**
	 * save the language identifier.
	 * 
	 * Saving the language will update the locale for the application.
	 * @param theLanguageCode
	 */
	protected void saveLanguage(final String theLanguageCode) {
		// "LANGUAGE" is the key LXLauncher checks to skip language selection. The locale is
		// applied right after saving.
		SharedPreferenceUtil.getInstance(getApplicationContext()).putString("LANGUAGE",
				theLanguageCode);
		applyLocalization();
	}
	
	protected void applyLocalization() {
		final FindADentistApplication application = (FindADentistApplication) getApplication();
		application.applyLocalization();
	}
}
