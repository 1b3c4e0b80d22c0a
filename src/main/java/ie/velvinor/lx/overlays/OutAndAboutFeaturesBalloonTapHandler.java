/*
 * Handles a balloon tap by handing the location to a detail renderer, not by opening a dialog. The
 * renderer draws into the detail layout and view flipper that the activity supplies. The handler
 * also recalculates the distance from the user to the location, in the unit the user chose. The
 * four-argument constructor supplies the activity fields that handleTap uses.
 */
package ie.velvinor.lx.overlays;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.google.android.maps.MapView;

import ie.velvinor.lx.IOutAndAboutAdvancedActivity;
import ie.velvinor.lx.feeds.Location;
import ie.velvinor.lx.model.LXModel;
import ie.velvinor.lx.util.MapUtils;
import ie.velvinor.lx.util.SharedPreferenceUtil;
import ie.velvinor.lx.widgets.OutAndAboutAdvancedDetailRenderer;

public class OutAndAboutFeaturesBalloonTapHandler extends DefaultBalloonTapHandler{
	
	private RelativeLayout detailRelativeLayout;
	private String distanceMetric;
	private ViewFlipper viewFlipper;
	private OutAndAboutAdvancedDetailRenderer outAndAboutAdvancedDetailRenderer;
	private IOutAndAboutAdvancedActivity activity;
	private int detailViewIdx;

	public OutAndAboutFeaturesBalloonTapHandler(Location location, LXModel lxModel) {
		super(location, lxModel);
	}
	
	public OutAndAboutFeaturesBalloonTapHandler(Location location, LXModel lxModel, IOutAndAboutAdvancedActivity activity, int detailViewIdx){
		super(location, lxModel);
		this.detailRelativeLayout = activity.getLocationDetailRelativeLayout();
		this.viewFlipper = activity.getLocationViewFlipper();
		// The unit chosen in Settings, as the screens' lists use it ("k" for MapUtils' kilometres).
		// It is read once here, so a later change does not affect updateDistanceTo.
		this.distanceMetric = "kms".equals(SharedPreferenceUtil.getInstance((Context) activity).getString("DISTANCE_METRIC", "mls")) ? "k" : "mls";
		this.activity = activity;
		this.detailViewIdx = detailViewIdx;
	}

	@Override
	public void handleTap(int index, MapView mapView) throws Exception {
		
		// A new renderer is built on each tap and passed to the activity, so the activity always
		// holds the one for the most recent tap.
		outAndAboutAdvancedDetailRenderer = new OutAndAboutAdvancedDetailRenderer(detailRelativeLayout, location, activity, viewFlipper, detailViewIdx);
		activity.setOutAndAboutAdvancedDetailRenderer(outAndAboutAdvancedDetailRenderer);
		outAndAboutAdvancedDetailRenderer.render(false);

	}
	
	/**
	 * The result is stored on the Location itself, the same object that handleTap gives the
	 * renderer, so later renders show the new distance.
	 */
	public void updateDistanceTo(android.location.Location usersLocation){
		location.setDistance(MapUtils.calculateDistanceFromMe(
				usersLocation, 
				location.getLatitude(), 
				location.getLongitude(), 
				distanceMetric));	
	}

}
