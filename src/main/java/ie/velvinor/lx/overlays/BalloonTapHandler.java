/*
 * Callback run when a map balloon is tapped, given the item index and map.
 */
package ie.velvinor.lx.overlays;

import com.google.android.maps.MapView;

public interface BalloonTapHandler {

	public void handleTap(int index, MapView mapView) throws Exception;
	
}
