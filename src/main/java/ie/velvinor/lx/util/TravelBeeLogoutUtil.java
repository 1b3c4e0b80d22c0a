package ie.velvinor.lx.util;

import android.app.Activity;
import android.content.Intent;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import ie.velvinor.lx.TravelBeeActivity;
import ie.velvinor.lx.model.travelbee.TravelBeeModel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Signs the user out of TravelBee, and of Facebook after a Facebook sign-in, and returns to the
 * TravelBee sign-in.
 */
public class TravelBeeLogoutUtil {

	public static void logout(Activity activity) {
		SharedPreferenceUtil.getInstance(activity).remove(TravelBeeActivity.TB_TOKEN);
		try {
			TravelBeeModel travelBeeModel = TravelBeeModel.getInstance(activity);
			Facebook facebookSession = travelBeeModel.getFacebookSession();
			if (facebookSession != null) {
				new AsyncFacebookRunner(facebookSession).logout(activity, new IgnoringRequestListener());
			}
			travelBeeModel.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Restarts the TravelBee screen, closing the screens above it; without a token it signs in.
		Intent intent = new Intent(activity, TravelBeeActivity.class);
		intent.putExtra("title", activity.getIntent().getStringExtra("title"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/** The sign-out needs no answer. */
	private static class IgnoringRequestListener implements AsyncFacebookRunner.RequestListener {

		public void onComplete(String response, Object state) {
		}

		public void onIOException(IOException e, Object state) {
		}

		public void onFileNotFoundException(FileNotFoundException e, Object state) {
		}

		public void onMalformedURLException(MalformedURLException e, Object state) {
		}

		public void onFacebookError(FacebookError e, Object state) {
		}
	}
}
