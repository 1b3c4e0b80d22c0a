package ie.velvinor.lx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import aldalin.mobile.R;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command: the stand-in server and the launcher screen, through the landing screen to the
 * first tab's screen, printing what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void landingLeadsToTheFirstTab() throws Exception {
		AppRun.newProcess();
		Activity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
		AppRun.print(landing);

		// first start: two languages and none stored
		AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
		languages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// the swipe is enabled once the feeds have loaded
		System.out.println("language chosen");
		AppRun.run(3000);
		System.out.println("ran 3s");
		View swipe = landing.findViewById(R.id.landingSwipe);
		swipeRightToLeft(swipe);
		AppRun.run(3000);
		Activity offers = AppRun.next(landing);
		AppRun.run(3000);
		AppRun.print(offers);
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println(message == languages ? "no dialog" : shadowOf(message).getTitle() + ": " + shadowOf(message).getMessage());
		message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity again = AppRun.pick(offers, "Offers");
		AppRun.run(3000);
		AppRun.print(again);
	}

	private static boolean swipeRightToLeft(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 150, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 20, 20, 0));
		return true;
	}
}
