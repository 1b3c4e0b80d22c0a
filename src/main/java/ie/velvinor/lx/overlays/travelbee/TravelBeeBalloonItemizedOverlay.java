package ie.velvinor.lx.overlays.travelbee;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import aldalin.mobile.R;

import java.util.List;

/**
 * A generic extension of ItemizedOverlay which displays a balloon view when
 * the user taps on an overlay item.
 */
public abstract class TravelBeeBalloonItemizedOverlay<Item> extends ItemizedOverlay<OverlayItem> {
	
	/**
	 * Created on the first tap and reused for every later tap on this overlay.
	 */
	private TravelBeeBalloonOverlayView balloonView;
	private View clickRegion;
	private final MapView mapView;
	private int viewOffset;
	final MapController mc;
	private View.OnClickListener infoIconOnClickListener;


	/**
	 * Create a new BalloonItemizedOverlay
	 * 
	 * @param defaultMarker - A bounded Drawable to be drawn on the map for each item in the list
	 * @param mapView - A view on which to place the overlay
	 * @param infoIconOnClickListener - Listener for the balloon's info icon, may be null
	 */
	public TravelBeeBalloonItemizedOverlay(Drawable defaultMarker, MapView mapView, View.OnClickListener infoIconOnClickListener) {
		super(defaultMarker);
		this.mapView = mapView;
		viewOffset = 0;
		mc = mapView.getController();
		this.infoIconOnClickListener = infoIconOnClickListener;
	}

	/**
	 * Set the vertical distance between the marker and the bottom of the information
	 * balloon. The default is 0 which works well for center bounded markers. If your
	 * marker is center-bottom bounded, call this method with the height of the marker
	 * so that the balloon is displayed correctly.
	 */
	public void setBalloonBottomOffset(int offset) {
		viewOffset = offset;
	}

	/**
	 * Override this method to handle a "tap" on a balloon. By default, does nothing
	 * and returns false. 
	 * 
	 * @param index - The index of the item whose balloon is tapped.
	 * @param mapView - The map view containing the balloon.
	 * @return true if you handled the tap, otherwise false.
	 */
	protected boolean onBalloonTap(int index, MapView mapView) throws Exception {
		return false;
	}

	@Override
	protected final boolean onTap(int index) {
		
		boolean isRecycled;
		GeoPoint point = createItem(index).getPoint();
		
		try {
			if (balloonView == null) {
				// The offset is applied as padding only here, so setBalloonBottomOffset has no
				// effect once the balloon exists.
				balloonView = new TravelBeeBalloonOverlayView(mapView.getContext(), viewOffset, point, infoIconOnClickListener);
				clickRegion = balloonView.findViewById(R.id.balloon_inner_layout);
				isRecycled = false;
			} else {
				isRecycled = true;
			}

			// Kept hidden while its data, listener and position change, and shown again below.
			balloonView.setVisibility(View.GONE);

			List<Overlay> mapOverlays = mapView.getOverlays();
			// With a single overlay, that overlay is this one, so there is nothing else to hide.
			if (mapOverlays.size() > 1) {
				hideOtherBalloons(mapOverlays);
			}

			balloonView.setData(createItem(index));

			MapView.LayoutParams params = new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT, 
					MapView.LayoutParams.WRAP_CONTENT,
					point,
			        MapView.LayoutParams.BOTTOM_CENTER);
			
			// MODE_MAP anchors the balloon to the GeoPoint, so it moves with the map when panned.
			params.mode = MapView.LayoutParams.MODE_MAP;


			
			// Throws if the concrete class does not declare onBalloonTap; the catch then returns
			// false and the balloon stays hidden.
			setBalloonTouchListener(index);

			balloonView.setVisibility(View.VISIBLE);

			balloonView.setAnimation(AnimationUtils.loadAnimation(balloonView.getContext(), R.anim.grow_from_bottom));

			// A view that already has a parent cannot be added again, so a reused balloon is only
			// repositioned.
			if (isRecycled) {
				balloonView.setLayoutParams(params);
			} else {
				mapView.addView(balloonView, params);
			}
			// Centres the map on the tapped item.
			mc.animateTo(point);

			

			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Hides this overlay's balloon, if one has been created
	 */
	public void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the balloons of all other balloon overlays in the given list
	 */
	private void hideOtherBalloons(List<Overlay> overlays) {

		for (Overlay overlay : overlays) {
			if (overlay instanceof TravelBeeBalloonItemizedOverlay<?> && overlay != this) {
				((TravelBeeBalloonItemizedOverlay<?>) overlay).hideBalloon();
			}
		}

	}
	
	/**
	 * Shows the pressed state on touch down and forwards the tap to
	 * onBalloonTap on touch up.
	 */
	private void setBalloonTouchListener(final int thisIndex) throws Exception {
		// Fails with NoSuchMethodException unless the concrete class declares onBalloonTap
		getClass().getDeclaredMethod("onBalloonTap", int.class, MapView.class);
		clickRegion.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				// The pressed state is drawn on the main layout's background, found through the
				// touched view's parent.
				View mainLayout = ((View) v.getParent()).findViewById(R.id.tb_balloon_main_layout);
				Drawable drawable = mainLayout.getBackground();

				// Returning true on ACTION_DOWN keeps this view receiving the gesture up to
				// ACTION_UP; other actions return false.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int[] states = {android.R.attr.state_pressed};
					if (drawable.setState(states)) {
						drawable.invalidateSelf();
					}
					result = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					int[] states = {};
					if (drawable.setState(states)) {
						drawable.invalidateSelf();
					}
					// Errors from the tap handler are logged, and the tap still counts as
					// handled.
					try {
						onBalloonTap(thisIndex, mapView);
					} catch (Exception e) {
						e.printStackTrace();
					}
					result = true;
				}
				return result;
			}
		});
	}

}
