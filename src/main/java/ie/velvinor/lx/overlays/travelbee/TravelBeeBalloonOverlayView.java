/*
 * Builds the balloon shown above a tapped map marker. The constructor inflates the balloon layout
 * into an inner LinearLayout, makes the close icon hide that inner layout and hands the info icon
 * an optional listener, then adds the inner layout to this frame. setData refills the title and
 * snippet from an overlay item and makes the inner layout visible again, so a balloon closed with
 * its close icon reappears on the next call.
 */
package ie.velvinor.lx.overlays.travelbee;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import aldalin.mobile.R;

/** 
 * Custom balloon view for use within TravelBee.
 * 
 */
public class TravelBeeBalloonOverlayView extends FrameLayout {
	
	private final LinearLayout layout;
	private final TextView title;
	private final TextView snippet;
	private final ImageView iconImageView;

	public TravelBeeBalloonOverlayView(Context context, int balloonBottomOffset, GeoPoint point, OnClickListener infoIconOnClickListener) {
		super(context);
		// Bottom padding equal to the offset raises the balloon content by that many pixels above
		// its anchor, with 10 pixels of padding on each side.
		setPadding(10, 0, 10, balloonBottomOffset);
		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.tb_balloon_map_overlay, layout);
		title = (TextView) v.findViewById(R.id.balloon_item_title);
		snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
		
		ImageView close = (ImageView) v.findViewById(R.id.close_img_button);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the inner layout is hidden; this frame stays attached, and setData makes
				// the inner layout visible again.
				layout.setVisibility(GONE);
			}
		});
		
		iconImageView = (ImageView) v.findViewById(R.id.balloonInfoIcon);
		// With a null listener the icon is left with no click listener of its own.
		if (infoIconOnClickListener != null) {
			iconImageView.setOnClickListener(infoIconOnClickListener);
		}
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(layout, params);
	}
	
	/**
	 * Sets the view data from a given overlay item
	 * 
	 * @param item - The overlay item containing the relevant view data (title and snippet)
	 */
	public void setData(OverlayItem item) {
		{
			layout.setVisibility(VISIBLE);

			// A null title or snippet is collapsed with GONE so it takes no space, while an empty
			// string is still shown.
			if (item.getTitle() != null) {
				title.setVisibility(VISIBLE);
				title.setText(item.getTitle());
			} else {
				title.setVisibility(GONE);
			}
			if (item.getSnippet() != null) {
				snippet.setVisibility(VISIBLE);
				snippet.setText(item.getSnippet());
			} else {
				snippet.setVisibility(GONE);
			}
		}
	}
	

}
