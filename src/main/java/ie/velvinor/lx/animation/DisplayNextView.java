package ie.velvinor.lx.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

/**
 * Ends a card turn. When the first half-turn (to 90 or -90 degrees, edge on) is over, the side
 * that was showing is hidden and the other side shown, and the second half turns it on from the
 * opposite edge back to 0 degrees, in the same time the first half took.
 */
public class DisplayNextView implements Animation.AnimationListener {

	private final boolean isFirstImage;
	private final View firstView;
	private final View secondView;

	/**
	 * @param isFirstImage true when firstView is showing and the turn goes 0 to 90 degrees; false
	 *            when secondView is showing and the turn goes 0 to -90 degrees
	 */
	public DisplayNextView(boolean isFirstImage, View firstView, View secondView) {
		this.isFirstImage = isFirstImage;
		this.firstView = firstView;
		this.secondView = secondView;
	}

	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationEnd(final Animation animation) {
		// Posted, as a view's animation cannot be replaced from inside its own end callback.
		firstView.post(new Runnable() {
			public void run() {
				View shown;
				float fromDegrees;
				if (isFirstImage) {
					firstView.setVisibility(View.GONE);
					shown = secondView;
					fromDegrees = -90;
				} else {
					secondView.setVisibility(View.GONE);
					shown = firstView;
					fromDegrees = 90;
				}
				shown.setVisibility(View.VISIBLE);

				Flip3dAnimation secondHalf = new Flip3dAnimation(fromDegrees, 0,
						shown.getWidth() / 2.0f, shown.getHeight() / 2.0f);
				secondHalf.setDuration(animation.getDuration());
				secondHalf.setFillAfter(true);
				secondHalf.setInterpolator(new DecelerateInterpolator());
				shown.startAnimation(secondHalf);
			}
		});
	}
}
