/*
 * Turns a list of ActionItem objects into a pop-up pointing at one anchor view. The constructor
 * inflates the quickaction layout once and wraps it in a PopupWindow. addActionItem and
 * setAnimStyle only record settings. show() does all the work on each call: it rebuilds the rows
 * from the list, measures the layout, decides whether it opens above or below, and then positions
 * it and its arrow. The same root view, arrows and window are reused across calls to show().
 */
package ie.velvinor.lx.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import aldalin.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A pop-up row of action items anchored to a view. It opens below the anchor, or above it when
 * there is more room above, with an arrow pointing at the anchor's centre.
 */
public class QuickAction {

	/** setAnimStyle value: the pop-up grows from its right edge, the one animation it has. */
	public static final int ANIM_GROW_FROM_RIGHT = 2;

	private final View anchor;
	private final Context context;
	private final LayoutInflater inflater;
	private final PopupWindow window;
	private final View root;
	private final ViewGroup tracks;
	private final ImageView arrowUp;
	private final ImageView arrowDown;
	/**
	 * Kept in the order they were added. Items added after a show() appear only on the next
	 * show().
	 */
	private final List<ActionItem> actionItems = new ArrayList<ActionItem>();
	/**
	 * Stays 0 unless set. Any value other than ANIM_GROW_FROM_RIGHT leaves the window's animation
	 * style untouched.
	 */
	private int animStyle;

	public QuickAction(View anchor) {
		this.anchor = anchor;
		context = anchor.getContext();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.quickaction, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		arrowUp = (ImageView) root.findViewById(R.id.arrow_up);
		arrowDown = (ImageView) root.findViewById(R.id.arrow_down);

		window = new PopupWindow(context);
		window.setContentView(root);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// With a background set, a touch outside the pop-up closes it.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem actionItem) {
		actionItems.add(actionItem);
	}

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	public void show() {
		// The rows are rebuilt on every show(), so clearing first keeps repeated calls from
		// stacking duplicate rows.
		tracks.removeAllViews();
		for (ActionItem item : actionItems) {
			// Passing tracks with false gives the row tracks' layout params without attaching it;
			// addView below attaches it.
			View itemView = inflater.inflate(R.layout.action_item, tracks, false);
			((ImageView) itemView.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
			((TextView) itemView.findViewById(R.id.title)).setText(item.getTitle());
			if (item.getListener() != null) {
				itemView.setOnClickListener(item.getListener());
			}
			tracks.addView(itemView);
		}

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		// Compares the room above the anchor with the room below it, and a tie opens below. For
		// example, with screenHeight 800 and an anchor from 500 to 550, 500 > 250, so the pop-up
		// opens above.
		boolean onTop = anchorRect.top > screenHeight - anchorRect.bottom;

		ImageView arrow = onTop ? arrowDown : arrowUp;
		(onTop ? arrowUp : arrowDown).setVisibility(View.GONE);
		arrow.setVisibility(View.VISIBLE);

		// Measured before showing so that the root's size and the arrow's measured width are
		// known. The width is capped at the screen width; the height is unbounded.
		root.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.UNSPECIFIED);
		int rootWidth = root.getMeasuredWidth();
		int rootHeight = root.getMeasuredHeight();

		// Centres the pop-up on the anchor, then clamps it onto the screen. With screenWidth 480,
		// rootWidth 200 and anchor centre 450: 450-100=350, min(350,280)=280, max(0,280)=280.
		int x = Math.max(0, Math.min(anchorRect.centerX() - rootWidth / 2, screenWidth - rootWidth));
		int y = onTop ? anchorRect.top - rootHeight : anchorRect.bottom;

		LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) arrow.getLayoutParams();
		// Sets the arrow's left offset inside the pop-up so its centre lines up with the anchor's
		// centre. From x=280, centre 450 and a 20px arrow, that gives 450-280-10=160; it never
		// goes below 0.
		arrowParams.leftMargin = Math.max(0, anchorRect.centerX() - x - arrow.getMeasuredWidth() / 2);
		arrow.setLayoutParams(arrowParams);

		if (animStyle == ANIM_GROW_FROM_RIGHT) {
			// A pop-up above the anchor grows up out of its arrow; one below grows down.
			window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
		}
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		window.dismiss();
	}
}
