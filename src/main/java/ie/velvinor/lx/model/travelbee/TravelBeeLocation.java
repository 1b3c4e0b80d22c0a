package ie.velvinor.lx.model.travelbee;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import ie.velvinor.lx.util.LocationUtility;

public class TravelBeeLocation {
	
	/**
	 * Shared instance; all callers share one location state through getInstance.
	 */
	private static TravelBeeLocation travelBeeLocation;
	
	public MyLocationOverlay myLocationOverlay;
	public LocationManager locationManager;
	public Location currentLocation;
	public boolean allowAccessToLocation;
	/** the registered network listener, removed while background updates are off */
	private LocationListener locationListener;
	
	public static TravelBeeLocation getInstance(){
		if(travelBeeLocation == null){
			travelBeeLocation = new TravelBeeLocation();
		}
		return travelBeeLocation;
	}
	
	/**
	 * Registers for and receives location updates from the network provider.
	 * 
	 * @param activity
	 * @param locationLock notified whenever a new location is received
	 */
	public void registerTravelBeeWithLocationService(Activity activity, final Object locationLock){

		// Later calls replace locationManager, and setCurrentLocationIfBetter needs this to have
		// run at least once.
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

		// Define a listener that responds to location updates
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
			      
			      // Called when a new location is found
			    	synchronized(locationLock){
			    		currentLocation = location;
			    		locationLock.notify();
			    	}
			      
			    }

			    public void onStatusChanged(String provider, int status, Bundle extras) {}

			    public void onProviderEnabled(String provider) {}

			    public void onProviderDisabled(String provider) {}
		  };

		// A minimum time of 0 and distance of 0 deliver every network fix, and each one triggers a
		// notify.
		locationManager.requestLocationUpdates(
			        LocationManager.NETWORK_PROVIDER, 0L, 0f, locationListener);
		
	}
	
	/**
	 * Gets the last known location and compares it against the currentLocation.
	 * 
	 */
	public void setCurrentLocationIfBetter(){
		Location lastLocation = locationManager.getLastKnownLocation(
		        LocationManager.NETWORK_PROVIDER);
		if(lastLocation != null && LocationUtility.isBetterLocation(lastLocation, currentLocation)){
			currentLocation = lastLocation;
		}
	}
	
	/**
	 * Adds the current location overlay to the map passed in.
	 * 
	 * @param context
	 * @param mapView
	 */
	public void addCurrentLocationOverlay(Context context, MapView mapView){

		if(allowAccessToLocation == true){
			// The overlay is built once and reused for later maps. Each call adds it to the map's
			// overlay list again.
			if(myLocationOverlay == null){
				myLocationOverlay = new MyLocationOverlay(context, mapView);
				myLocationOverlay.enableMyLocation();
				myLocationOverlay.enableCompass();
			}
			mapView.getOverlays().add(myLocationOverlay);

		}

	}
	
	/**
	 * Turns off location updates
	 * 
	 */
	public void disableBackgroundUpdates(){

		// The overlay is only there once addCurrentLocationOverlay has created it, the listener
		// once registerTravelBeeWithLocationService has run.
		if(myLocationOverlay != null){
			myLocationOverlay.disableCompass();
			myLocationOverlay.disableMyLocation();
		}
		if(locationListener != null){
			locationManager.removeUpdates(locationListener);
		}

	}
	
	/**
	 * Turns location updates back on
	 */
	public void enableBackgroundUpdates(){

		// Same conditions as disableBackgroundUpdates.
		if(myLocationOverlay != null){
			myLocationOverlay.enableCompass();
			myLocationOverlay.enableMyLocation();
		}
		if(locationListener != null){
			locationManager.requestLocationUpdates(
				        LocationManager.NETWORK_PROVIDER, 0L, 0f, locationListener);
		}

	}
	
}
