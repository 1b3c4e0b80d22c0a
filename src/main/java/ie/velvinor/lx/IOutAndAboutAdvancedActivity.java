/*
 * Declares the calls an advanced out-and-about screen exposes: showing a chosen location on the
 * map, showing and hiding the title buttons, the list/map toggle, the centre title, and access to
 * its feed, detail layout, location flipper, detail renderer and screen-size flag.
 */
package ie.velvinor.lx;

import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;

import ie.velvinor.lx.feeds.outandabout.OutAndAboutAdvancedFeed;
import ie.velvinor.lx.widgets.OutAndAboutAdvancedDetailRenderer;

public interface IOutAndAboutAdvancedActivity {
	public void showSelectedLocationOnMap(String overlayType, GeoPoint geoPoint);
	public void hideButtonsInTitle();
	public void showButtonsInTitle();
	public void performListMapButtonClick();
	public void setCentreTitle(String title);
	public OutAndAboutAdvancedFeed getOutAndAboutAdvancedFeed();
	public RelativeLayout getLocationDetailRelativeLayout();
	public void setOutAndAboutAdvancedDetailRenderer(OutAndAboutAdvancedDetailRenderer outAndAboutAdvancedDetailRenderer);
	public boolean isHdpiDevice();
	public ViewFlipper getLocationViewFlipper();
}
