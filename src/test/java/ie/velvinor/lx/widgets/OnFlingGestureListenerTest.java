/*
 * Sends synthetic touch events to an anonymous OnFlingGestureListener under Robolectric and reads
 * which direction callbacks fired from a string of symbols.
 */
package ie.velvinor.lx.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnFlingGestureListenerTest {

	/**
	 * Callbacks append in call order, so "<>" would mean right-to-left then left-to-right.
	 */
	private final StringBuilder seen = new StringBuilder();

	private final OnFlingGestureListener listener = new OnFlingGestureListener() {
		public void onRightToLeft() { seen.append("<"); }
		public void onLeftToRight() { seen.append(">"); }
		public void onBottomToTop() { seen.append("^"); }
		public void onTopToBottom() { seen.append("v"); }
	};

	/**
	 * Both events sit at y 100, so only x moves; the up comes ms after the down at time 0.
	 */
	private void swipe(View view, float fromX, float toX, long ms) {
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0);
		assertTrue("the gesture's start is taken", listener.onTouch(view, down));
		MotionEvent up = MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, toX, 100, 0);
		listener.onTouch(view, up);
	}

	@Test
	public void aShortDragIsNoSwipe() {
		View view = new View(RuntimeEnvironment.getApplication());
		// Density turns dp into pixels: at density 2 the drag runs from 600 to 560.
		float density = view.getResources().getDisplayMetrics().density;

		// 20 dp is a drag, not a swipe
		swipe(view, 300 * density, 280 * density, 200);
		assertEquals("", seen.toString());
	}
}
