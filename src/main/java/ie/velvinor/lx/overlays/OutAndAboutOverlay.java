/*
 * Shows a list of markers on the map and routes taps on their balloons. addOverlay appends an item
 * and calls populate, so the base overlay reads the items again through size and createItem. A
 * balloon tap goes to the handler the caller set. If none was set, a default dialog handler is
 * created on the first tap. setIgnoreBalloonTap turns tap handling off, and
 * updateOverlayDistanceTo forwards the user's position only to a features handler.
 */
package ie.velvinor.lx.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import ie.velvinor.lx.feeds.Location;
import ie.velvinor.lx.model.LXModel;

import java.util.ArrayList;

/**
 * Represents a collection of OverlayItems -> Shown on the map
 *
 */
public class OutAndAboutOverlay extends BalloonItemizedOverlay<OverlayItem> { 

	private final ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>(); 
	private final Location location;
	private boolean ignoreBalloonTap;
	private BalloonTapHandler balloonTapHandler;
	private LXModel lxModel;
	private String overlayType;

	public OutAndAboutOverlay(Drawable drawable, Context context, MapView mapView, Location location) { 
		super(boundCenter(drawable), mapView); 
		this.location = location;
	}
	
	public OutAndAboutOverlay(Drawable drawable, MapView mapView, Location location, LXModel lxModel){ 
		super(boundCenter(drawable), mapView); 
		this.location = location;
		this.lxModel= lxModel;
	}

	
	public void addOverlay(OverlayItem overlay) { 
		overlayItems.add(overlay);
		// populate must follow every change to the list because the base overlay reads items only
		// through size and createItem; each add populates again.
		populate();
	} 
	
	@Override 
	protected OverlayItem createItem(int i) {
		return overlayItems.get(i); 
	} 
	
	@Override 
	public int size() {
		return overlayItems.size(); 
	}
	
	/**
	 * Turn off the shadows.
	 */
	@Override 
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) { 
		return super.draw(canvas, mapView, false, when); 
	}

	@Override
	protected boolean onBalloonTap(int index, MapView mapView) throws Exception{
		// The method returns true even when taps are ignored, so the tap counts as handled either
		// way.
		if(!ignoreBalloonTap){
			if(balloonTapHandler == null){
				// The default handler is created once and kept; a later setBalloonTapHandler call
				// replaces it.
				balloonTapHandler = getDefaultBalloonTapHandler();
			}
			balloonTapHandler.handleTap(index, mapView);
		}
		return true;
	}

	/**
	 * Handler used when no balloon tap handler has been set.
	 * 
	 * @return a DefaultBalloonTapHandler for this overlay's location
	 */
	private BalloonTapHandler getDefaultBalloonTapHandler(){
		// With the constructor that takes no LXModel, lxModel is null here.
		return new DefaultBalloonTapHandler(location, lxModel);
	}
	
	// Accessors
	
	public void setOverlayType(String overlayType) {
		this.overlayType = overlayType;
	}
	
	public String getOverlayType() {
		return overlayType;
	}

	public void setIgnoreBalloonTap(boolean ignoreBalloonTap) {
		this.ignoreBalloonTap = ignoreBalloonTap;
	}

	public void setBalloonTapHandler(BalloonTapHandler balloonTapHandler) {
		this.balloonTapHandler = balloonTapHandler;
	}

	public void updateOverlayDistanceTo(android.location.Location usersLocation) {
		// Nothing happens while the handler is null or is the default one, so distances update
		// only after a features handler has been set.
		if(balloonTapHandler instanceof OutAndAboutFeaturesBalloonTapHandler){
			((OutAndAboutFeaturesBalloonTapHandler)balloonTapHandler).updateDistanceTo(usersLocation);
		}
	}
}
