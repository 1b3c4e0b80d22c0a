package ie.velvinor.lx.widgets;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that tells a swipe's direction. A touch counts as a swipe when it travels at
 * least SWIPE_MIN_DISTANCE_DP, mostly along one axis, at SWIPE_MIN_VELOCITY_DP or faster; the
 * direction is then reported once, when the finger lifts. Shorter or slower touches are ignored.
 */
public abstract class OnFlingGestureListener implements View.OnTouchListener {

	private static final float SWIPE_MIN_DISTANCE_DP = 50;
	/** dp per second */
	private static final float SWIPE_MIN_VELOCITY_DP = 100;

	private float downX;
	private float downY;
	private long downTime;
	private boolean tracking;

	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				downTime = event.getEventTime();
				tracking = true;
				// Consumed, or the rest of the gesture never arrives.
				return true;
			case MotionEvent.ACTION_MOVE:
				return tracking;
			case MotionEvent.ACTION_UP:
				if (!tracking) {
					return false;
				}
				tracking = false;
				return fling(view, event.getX() - downX, event.getY() - downY, event.getEventTime() - downTime);
			case MotionEvent.ACTION_CANCEL:
				tracking = false;
				return false;
			default:
				return false;
		}
	}

	private boolean fling(View view, float dx, float dy, long durationMs) {
		float density = view.getResources().getDisplayMetrics().density;
		float minDistance = SWIPE_MIN_DISTANCE_DP * density;
		float minVelocity = SWIPE_MIN_VELOCITY_DP * density;
		float seconds = Math.max(durationMs, 1) / 1000f;

		if (Math.abs(dx) >= Math.abs(dy)) {
			if (Math.abs(dx) < minDistance || Math.abs(dx) / seconds < minVelocity) {
				return false;
			}
			if (dx < 0) {
				onRightToLeft();
			} else {
				onLeftToRight();
			}
		} else {
			if (Math.abs(dy) < minDistance || Math.abs(dy) / seconds < minVelocity) {
				return false;
			}
			if (dy < 0) {
				onBottomToTop();
			} else {
				onTopToBottom();
			}
		}
		return true;
	}

	public abstract void onRightToLeft();

	public abstract void onLeftToRight();

	public abstract void onBottomToTop();

	public abstract void onTopToBottom();
}
