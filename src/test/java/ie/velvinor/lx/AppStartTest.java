package ie.velvinor.lx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import aldalin.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (see README): the stand-in server and the launcher screen, through the landing
 * screen to the first tab's screen, printing what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void landingLeadsToTheFirstTab() throws Exception {
		AppRun.newProcess();
		Activity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
		System.out.println("LandingActivity: panning background " + (landing.findViewById(R.id.panView).getVisibility() == View.VISIBLE));

		// first start: the configuration has two languages and none is stored yet
		AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = languages.getListView().getAdapter();
		System.out.println(shadowOf(languages).getTitle() + ": " + items.getItem(0) + " | " + items.getItem(1));
		languages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// once the feeds have loaded, the arrow invites a swipe from right to left
		AppRun.run(3000);
		swipeRightToLeft(landing.findViewById(R.id.landingSwipe));
		Activity first = AppRun.next(landing);
		AppRun.run(2000);

		assertEquals(PromotionActivity.class, first.getClass());
		assertTrue(AppRun.print(first).contains("Spring Escape"));
	}

	static void swipeRightToLeft(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 150, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 20, 20, 0));
	}
}
