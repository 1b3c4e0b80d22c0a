package ie.velvinor.lx;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import aldalin.mobile.R;

import ie.velvinor.lx.activities.LXMapActivity;
import ie.velvinor.lx.feeds.CategoryEnum;
import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.feeds.config.FormatEnum;
import ie.velvinor.lx.feeds.outandabout.OutAndAboutAdvancedFeed;
import ie.velvinor.lx.feeds.outandabout.OutAndAboutCategory;
import ie.velvinor.lx.feeds.outandabout.OutAndAboutLocation;
import ie.velvinor.lx.feeds.outandabout.OutAndAboutSubCategory;
import ie.velvinor.lx.model.LXModel;
import ie.velvinor.lx.overlays.OutAndAboutFeaturesBalloonTapHandler;
import ie.velvinor.lx.overlays.OutAndAboutOverlay;
import ie.velvinor.lx.util.DrawableManager;
import ie.velvinor.lx.util.ImageLoaderExecutor;
import ie.velvinor.lx.util.LXPropertiesUtil;
import ie.velvinor.lx.util.MapUtils;
import ie.velvinor.lx.util.SharedPreferenceUtil;
import ie.velvinor.lx.widgets.OutAndAboutAdvancedDetailRenderer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Map screen for one out-and-about feed. The ViewFlipper children are used by index: 0 is the map,
 * 1 the category filter (refine) view, 2 the location list, 3 and 4 the drill-down lists, and 5 is
 * the detail view that back press shrinks. The entries of R.array.locationViewTitles must sit at
 * the same indices, because a title's position is used directly as a flipper child.
 */
public class OutAndAboutCategoriesActivity extends LXMapActivity implements GxObservable, IOutAndAboutAdvancedActivity {

	private Location outAndAboutCategoriesLocation;

	private LinearLayout selectCategoriesRowsLayout;

	private ProgressDialog progressDialog;

	private Animation fadeInAnimation;

	private Animation fadeOutAnimation;
	/**
	 * local int to indicate that the categories data was loaded successfully
	 */
	private static final int LOAD_SUCCESS = 1;
	/**
	 * local int to indicate that the categories data was not loaded
	 * successfully
	 */
	private static final int LOAD_FAILURE = 2;
	/**
	 * Used to indicate that we should prompt the user for location. Set to true
	 * on creation but set to false once user has answered to location request
	 * dialog.
	 */
	private static boolean askForLocation = true;
	/**
	 * Indicates whether the user has allowed us to use his location.
	 */
	private static boolean allowLocation;
	/**
	 * The location listener which is registered for updates to user's location.
	 * Note this listener is removed when this activity is destroyed.
	 */
	private LocationListener locationListener;
	/**
	 * The location manager used to start the LocationListener.
	 */
	private LocationManager locationManager;
	/**
	 * Flag that indicates whether the device is high density based on screen
	 * size.
	 */
	public static boolean isHdpiDevice;
	/**
	 * overlay showing the user's own location.
	 */
	private MyLocationOverlay myLocationOverlay;
	/**
	 * reference to the map view.
	 */
	private MapView mapView;
	/**
	 * flipper to allow transition between the map and list view of properties.
	 */
	private ViewFlipper locationViewFlipper;
	/**
	 * The list Map button clicked listener.
	 */
	private View.OnClickListener listMapButtonOnClickListener;
	/**
	 * The select button clicked listener.
	 */
	private View.OnClickListener selectButtonOnClickListener;
	/**
	 * reference for the map or list button in the custom header/title bar
	 */
	private Button outAndAboutCategoriesListMapButton;
	/**
	 * reference for the "Done" or "Categories" button in the custom header/title bar
	 */
	private Button outAndAboutCategoriesSelectButton;
	/**
	 * label for the text view representation of the current activity in the custom header/title bar.
	 */
	private TextView titleCenter;
	/**
	 * array of strings used for the main screen titles.
	 */
	private String[] locationViewTitles;
	/**
	 * reference to the list view containing the properties.
	 */
	private ListView outAndAboutCategoriesListView;
	/**
	 * reference indiciating that this is a custom title bar has been
	 * specified.
	 */
	private boolean customTitleSupported;
	/**
	 * reference to the title representing the string switch between the list
	 * and map view.
	 */
	private String listButtonLabel, mapButtonLabel;
	/**
	 * index to current view
	 */
	private int selectedViewIdx = -1;

	/**
	 * Filled in createActivity; scaleToDimension depends on its density for every marker size.
	 */
	private DisplayMetrics metrics;
	
	private LXModel lxModel;
	
	private RelativeLayout locationDetailRelativeLayout;
	/**
	 * TextView used to display the number of matching results after the category has been toggled.
	 */
	private TextView selectMatchingResultsTextView;
	private OutAndAboutAdvancedFeed outAndAboutAdvancedFeed;
	private OutAndAboutAdvancedDetailRenderer outAndAboutAdvancedDetailRenderer;
	/**
	 * The locations matching the current filters, refreshed each time the map or list is drawn.
	 * The drill-down lists select from this list.
	 */
	private List<OutAndAboutLocation> locationsInView = new ArrayList<OutAndAboutLocation>();
	/**
	 * Holds the titles of the screens that are currently loaded. Will be used
	 * when pressing the back key. Should match the amount of child views added
	 * to the ViewFlipper
	 */
	private LinkedList<String> headerTitleList = new LinkedList<String>();

	/**
	 * Creates the click listener for a header button. The refine button hides
	 * both title buttons and shows the refine view; the other button toggles
	 * between the list and map view.
	 */
	private View.OnClickListener createHeaderButtonOnClickListener(final Button theOtherButton, final boolean refinePressed) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(refinePressed){
					showRefineView(view);
				} else {
					showListOrMapView(view);
				}
			}

			// The button's label names the view to switch to. After switching, the label is
			// swapped so the same button offers the other view.
			private void showListOrMapView(View view) {
				final String buttonLabel = ((Button) view).getText().toString();
				setSelectedView(buttonLabel);

				// Perform button toggle between list and map view: Set the
				// opposite view text on button
				final String otherViewLabel = listButtonLabel.equalsIgnoreCase(buttonLabel) ? mapButtonLabel : listButtonLabel;

				outAndAboutCategoriesListMapButton.setText(otherViewLabel);
				// Titles saved by the drill-down lists are discarded, because the list or map is
				// now the top level.
				headerTitleList.clear();
				titleCenter.setText(feedLinkKey);
				locationViewFlipper.setDisplayedChild(selectedViewIdx);
			}

			private void showRefineView(View view) {
				// fillAfter keeps the buttons faded, and removing the listeners stops taps on
				// hidden buttons while the filter view (child 1) is shown. fliptoCorrectChildView
				// and showButtonsInTitle restore them.
				view.startAnimation(fadeOutAnimation);
				
				view.setOnClickListener(null);
				theOtherButton.startAnimation(fadeOutAnimation);
				theOtherButton.setOnClickListener(null);
				final String selectedView = ((Button) view).getText().toString();
				titleCenter.setText(selectedView);
				locationViewFlipper.setDisplayedChild(1);
				
			}
		};
	}

	/**
	 * sets the selected view and then renders the map or list view.
	 * 
	 * @param selectedView
	 *            the title of the currently selected view
	 */
	private void setSelectedView(final String selectedView) {
		// Saved per feed so setLastSelectedView can restore the choice on resume.
		SharedPreferenceUtil.getInstance(this).putString(feedLinkKey + "_LocationView", selectedView);

		for (int i = 0; i < locationViewTitles.length; i++) {
			final String locationViewTitle = locationViewTitles[i];
			// Compared case-insensitively with the button text. If no title matches,
			// selectedViewIdx keeps its previous value.
			if (locationViewTitle.equalsIgnoreCase(selectedView)) {
				this.selectedViewIdx = i;
			}
		}

		renderMapOrListView();
	}

	/**
	 * sets the view based on the last selected view. If there is no last
	 * selected view, the map view will be shown.
	 */
	private void setLastSelectedView() {
		final String lastSelectedView = SharedPreferenceUtil.getInstance(this).getString(feedLinkKey + "_LocationView", null);
		for (int i = 0; i < locationViewTitles.length; i++) {
			final String locationViewTitle = locationViewTitles[i];
			// With nothing saved, lastSelectedView is null and equalsIgnoreCase(null) is false, so
			// the index falls back to 0 (map) below.
			if (locationViewTitle.equalsIgnoreCase(lastSelectedView)) {
				this.selectedViewIdx = i;
			}
		}

		this.selectedViewIdx = (this.selectedViewIdx == -1) ? 0 : this.selectedViewIdx;
		// The header button always names the view that is not currently shown.
		outAndAboutCategoriesListMapButton.setText(this.selectedViewIdx == 2 ? mapButtonLabel : listButtonLabel);
	}

	/**
	 * renders the map view (index 0) or the list view (index 2).
	 */
	private void renderMapOrListView() {
		// Any other index, such as the filter view, leaves the display untouched.
		if (selectedViewIdx == 0) {
			drawOverlayMarkersForFilteredProperties();
		} else if (selectedViewIdx == 2) {
			initializeOutAndAboutListView(false);
		}
	}

	@Override
	public boolean isHdpiDevice() {
		return isHdpiDevice;
	}

	@Override
	public void createActivity(Bundle savedInstanceState) {
		try{
			// requestWindowFeature must run before setContentView. The custom title layout itself
			// is set afterwards, in setUpCustomTitleBar.
			customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			setContentView(R.layout.outandabout_categories_view);
			// This static flag is only ever set to true, so it stays true for the rest of the
			// process.
			if (metrics.heightPixels > 480) {
				isHdpiDevice = true;
			}
	
	
			setUpCustomTitleBar();
			fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
					R.anim.fade_in_anim);
			fadeInAnimation.setFillAfter(true);
			fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
					R.anim.fade_out_anim);
			fadeOutAnimation.setFillAfter(true);
	
			// Load the location view flipper.
			locationViewFlipper = (ViewFlipper) findViewById(R.id.outAndAboutFlipper);
			locationViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			locationViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
			// Load titles
			this.locationViewTitles = getResources().getStringArray(R.array.locationViewTitles);
	
			// Load the map view
			this.mapView = (MapView) findViewById(R.id.outAndAboutMapView);
			this.mapView.setBuiltInZoomControls(true);
			// toggle on Map View
			this.mapView.setSatellite(LXFeedManager.useAlternativeMapping);
	
			// load the matchingResults TextView.
			selectMatchingResultsTextView = (TextView) findViewById(R.id.matchingResults);
	
			// Load the propertyList view
			locationDetailRelativeLayout = (RelativeLayout) findViewById(R.id.locationDetailView);
	
			initializeModelAndFeed();
		}catch(Exception e){
			// Any setup failure shows the connection error, whose OK button finishes the activity.
			e.printStackTrace();
			showConnectionError();
		}
	}

	/**
	 * Initializes the model and feed for this activity.
	 */
	private void initializeModelAndFeed() {
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loadingMessage), true);
		
		// The feed is fetched off the main thread. The outcome comes back as a Message so that
		// success and failure are both handled by loadActivityHandler on the UI thread, where
		// dialogs can be shown.
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... objects) {
			// Stays LOAD_FAILURE unless every step below completes. A null feed fails at the
			// isCategoriesFeed assignment and is reported as a failure.
			int result = LOAD_FAILURE;
		         try {
			
					lxModel = new LXModel(getApplicationContext());
					// Boolean.valueOf gives false for a missing value or anything other than
					// "true" (ignoring case), so getFeedData is the default path.
					boolean forceLoad = Boolean.valueOf(LXPropertiesUtil.getProperty("oanda.forceload", getApplicationContext()));
					if(forceLoad){
						outAndAboutAdvancedFeed = (OutAndAboutAdvancedFeed) lxModel.getFeedDataFromWeb(feedLinkKey, getApplicationContext(), FormatEnum.OutAndAboutCategories);	
					} else {
						outAndAboutAdvancedFeed = (OutAndAboutAdvancedFeed) lxModel.getFeedData(feedLinkKey, getApplicationContext(), FormatEnum.OutAndAboutCategories);	
					}
					outAndAboutAdvancedFeed.isCategoriesFeed = true;
					result = LOAD_SUCCESS;	
	
		         }catch (Exception e) {
	            	e.printStackTrace();
		         }
			    Message loadMessage = new Message();
			    loadMessage.what = result;
	            	return loadMessage;	
			}
			@Override
			protected void onPostExecute(Object message){
				super.onPostExecute(message);
				loadActivityHandler.sendMessage((Message)message);
			}
		}.execute((Object[]) null);
	
	}
	
	private void showConnectionError(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.connectToserverErrorMessage).setCancelable(true).setTitle(getString(R.string.connectToServerErrorTitle))
		.setPositiveButton(getString(R.string.okButtonLabel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {	
				finish();
				
			}});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private final Handler loadActivityHandler = new Handler() {    
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
	    	switch (msg.what) {
		    	case LOAD_SUCCESS:
		    		// Dismissed before any further dialog so the two are not stacked.
		    		if(progressDialog != null) progressDialog.dismiss();
		    		
		            // askForLocation and allowLocation are static, so once answered the prompt
		            // does not appear again in this process. Later instances of this screen skip
		            // it, load straight away and reuse the earlier answer.
		            if (OutAndAboutCategoriesActivity.askForLocation) {
		            	askToUseLocation();
		            } else {
		            	loadAndLaunchScreens();
		            }
		    		break;
		    		
		    	case LOAD_FAILURE:
	    			if(progressDialog != null) progressDialog.dismiss();
	    			showConnectionError();
			    	
		            break;
	    	}	
		}
    };

	private void loadAndLaunchScreens() {
		// Covers the synchronous view setup. It is dismissed on the error path and again at the
		// end.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loadingMessage), true);
		try {

			// Code to get the default view option from the feed
			int defaultView = -1;
			// Integer.parseInt throws on non-numeric text, which lands in the catch below and
			// shows the connection error.
			if(outAndAboutAdvancedFeed.defaultView != null){
				defaultView = Integer.parseInt(outAndAboutAdvancedFeed.defaultView);
			}
			final SharedPreferenceUtil sharedPreferenceUtil = SharedPreferenceUtil.getInstance(this);
			boolean initialiseCategoriesView = false;
			
			// The feed's default view is applied only once per feed and value. The key written
			// below marks it as used, and after that the user's own last choice wins. 1 opens the
			// map, 2 the list, and 4 the map followed by the category filter view.
			if(defaultView != -1){
				if(sharedPreferenceUtil.contains(feedLinkKey + "_defaultview_" + defaultView)){
					// user has overridden the default selection and so ignore.
					defaultView = -1;
				} else if (defaultView == 1){
					//Map View selected.
					selectedViewIdx = 0;
				} else if (defaultView == 2){
					//List View selected.
					selectedViewIdx = 2;
				} else if (defaultView == 4) {
					//Map View, then open the categories view.
					selectedViewIdx = 0;
				}
				
				if(defaultView != -1){
					locationViewFlipper.setDisplayedChild(selectedViewIdx);
					outAndAboutCategoriesListMapButton.setText(selectedViewIdx == 2 ? mapButtonLabel : listButtonLabel);
					// Writing this key is what stops the feed default from overriding the user's
					// choice on later launches.
					sharedPreferenceUtil.putInt(feedLinkKey + "_defaultview_" + defaultView, defaultView);
					if(defaultView == 4){
						initialiseCategoriesView = true;
					}
				}
			}
			
			// The filter rows must be built first, because building them loads the saved
			// selections into the feed. Otherwise the first render would ignore the saved filters.
			initialiseRefineView();
			renderMapOrListView();

			if(initialiseCategoriesView){
				// Runs after rendering so the filter view opens over a populated map. The click
				// goes through the select button's listener, which also fades out and disables
				// both header buttons.
				outAndAboutCategoriesSelectButton.performClick();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (progressDialog != null) progressDialog.dismiss();
			showConnectionError();
		}
		
		if (progressDialog != null) progressDialog.dismiss();
	}

	/**
	 * draws the overlay markers for the locations matching the selected
	 * category filters, followed by the base location marker.
	 */
	private void drawOverlayMarkersForFilteredProperties() {
		locationsInView = outAndAboutAdvancedFeed.getLocationsMatchingSelectedFilters();
		// Only this screen's markers are removed; MyLocationOverlay stays. This stops markers
		// piling up on each redraw.
		removeAllOverlayMarkers();
		for (int i = 0; i < locationsInView.size(); i++) {
			final OutAndAboutLocation location = locationsInView.get(i);
			Drawable marker = null;
			try{
				marker = loadPropertyMarkerFromUrl(location);
			}catch(Exception e){
				e.printStackTrace();
			}
			// A marker image that throws or comes back null falls back to the bundled
			// property_pin.
			if(marker == null){
				marker = getResources().getDrawable(R.drawable.property_pin);
			}
			
			drawOverlayMarker(location, location.getCategory(), marker, 20, false);

		}
		
		//draw the base location marker.
		try{
			// A failure here is logged and does not prevent the zoom below.
			drawBaseLocationMarker();
		} catch (Exception e){
			e.printStackTrace();
		}
		
		// After drawing overlay markers, zoom to fit the markers.
		MapUtils.zoomToSpan(this.mapView);
	}

	/**
	 * asks the user to allow this application to use the their location. If
	 * they allow it, the map zooms to include the user's location on its first
	 * fix. The screens are loaded once the user has answered, or has left the question with Back.
	 */
	private void askToUseLocation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String locationRequest = getString(R.string.locationRequest);
		locationRequest = String.format(locationRequest, outAndAboutAdvancedFeed.getBaseLocation().getTitle());
		builder.setMessage(locationRequest)
				.setCancelable(true)
				.setPositiveButton(getString(R.string.locationRequestOk),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								allowLocation = true;
								initializeUserLocation();
								askForLocation = false;
								//Once the user has answered location question, we can then load and launch the screens.
								loadAndLaunchScreens();
							}
						})
				.setNegativeButton(getString(R.string.locationRequestDontAllow),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								allowLocation = false;
								askForLocation = false;
								showNoLocationWarning();
								//Once the user has answered location question, we can then load and launch the screens.
								loadAndLaunchScreens();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
							// Back leaves the question unanswered: the screens load without the
							// location, and the question comes again with the next load.
							public void onCancel(DialogInterface dialog) {
								loadAndLaunchScreens();
							}
						}).setTitle(getString(R.string.locationRequestTitle));
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * initialize the user location. This will create the following things:
	 * <ul>
	 * <li>MyLocationOverlay</li>
	 * <li>zoom to first fix of user's location</li>
	 * <li>add the overlay to the map</li>
	 * </ul>
	 */
	private void initializeUserLocation() {
		registerLocationServices();
		this.myLocationOverlay = new MyLocationOverlay(this, mapView);
		myLocationOverlay.enableMyLocation();
		// The first-fix callback is not on the UI thread, so the zoom is posted there. mapView is
		// checked because destroyActivity sets it to null.
		myLocationOverlay.runOnFirstFix(new Runnable() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mapView != null) {
							zoomToSpan(mapView.getOverlays(), mapView);
						}
					}
				});
			}
		});

		mapView.getOverlays().add(myLocationOverlay);
	}

	/**
	 * shows the no location warning.
	 */
	private void showNoLocationWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String locationWarningMessage = getString(R.string.locationWarningMessage);
		builder.setMessage(locationWarningMessage).setCancelable(true)
				.setPositiveButton(getString(R.string.okButtonLabel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// do nothing
					}
				}).setTitle(getString(R.string.locationWarningTitle));
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void resumeActivity() {
		setLastSelectedView();
		titleCenter.setText(feedLinkKey);
		// While the category drill-down list (child 3) is shown, resume leaves it in place. Before
		// the feed has loaded, only the flipper is moved, because drawing needs the feed.
		if(locationViewFlipper != null && locationViewFlipper.getDisplayedChild() != 3){
			if(outAndAboutAdvancedFeed == null){
				this.locationViewFlipper.setDisplayedChild(selectedViewIdx);
			} else {
				fliptoCorrectChildView(selectedViewIdx, true);
			}
		}
		// Because allowLocation is static, a new instance after the user agreed sets up its own
		// location overlay without asking again.
		if (allowLocation && this.myLocationOverlay == null) {
			initializeUserLocation();
		} else if (this.myLocationOverlay != null) {
			// the tracking stopped at pause starts again
			myLocationOverlay.enableMyLocation();
		}
	}

	@Override
	public void pauseActivity() {
		if (progressDialog != null) progressDialog.dismiss();
		// The user is not followed while the screen is away, nor once it is destroyed.
		if (myLocationOverlay != null) myLocationOverlay.disableMyLocation();
	}

	@Override
	public void destroyActivity() {
		if (progressDialog != null) progressDialog.dismiss();
		mapView = null;
		if (locationManager != null) {
			// Stops the GPS and network updates requested in registerLocationServices.
			locationManager.removeUpdates(locationListener);
		}
		locationManager = null;
		outAndAboutCategoriesLocation = null;
		outAndAboutCategoriesListView = null;
		locationViewFlipper = null;
		outAndAboutCategoriesListMapButton = null;
		titleCenter = null;
		progressDialog = null;
	}

	@Override
	public void addGxObservable() {
		activityController.addGxObservable(this.getClass().getSimpleName(), this);
	}

	@Override
	public void removeGxObservable() {
		activityController.removeGxObservable(this.getClass().getSimpleName());
	}

	@Override
	public void setPageViewValue() {
		pageViewValue = "/OutAndAbout";
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * register the listener to handle updates to the user's location.
	 */
	private void registerLocationServices() {
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Seeds distance calculations with the last GPS fix, or the network fix if GPS has none,
		// so lists can show distances before the first update.
		Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (lastKnownLocation == null) {
			lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		outAndAboutCategoriesLocation = lastKnownLocation;
		locationListener = new LocationListener() {

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {

			}

			@Override
			public void onLocationChanged(final Location location) {
				// Each new fix replaces the location used by calculateDistanceFromMe. Overlay
				// distance labels are refreshed on the UI thread.
				outAndAboutCategoriesLocation = location;
				runOnUiThread(new Runnable() {
					public void run() {
						List<Overlay> overlays = mapView.getOverlays();
						for (int i = 0; i < overlays.size(); i++) {
							Overlay overlay = overlays.get(i);
							if (overlay instanceof OutAndAboutOverlay) {
								((OutAndAboutOverlay) overlay).updateOverlayDistanceTo(location);
							}
						}
					}
				});
			}
		};
		// A minimum time and distance of 0 asks for every update from both providers.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this.locationListener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this.locationListener);
	}

	/**
	 * sets up the custom title bar with the title, the list/map button and the
	 * categories button.
	 */
	public void setUpCustomTitleBar() {
		// check we haven't already been called to instantiate custom header
		// stuff.
		if (customTitleSupported && titleCenter == null) {
			// Skipped when already set up, which lets resetContents call this again without
			// rewiring the header. Also skipped when the custom title was refused, leaving the
			// header fields null.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_layout);
			// wire up the center title
			titleCenter = (TextView) findViewById(R.id.titleCenter);
			titleCenter.setText(feedLinkKey);

			listButtonLabel = getString(R.string.listButtonLabel);
			mapButtonLabel = getString(R.string.mapButtonLabel);
			
			
			outAndAboutCategoriesListMapButton = (Button) findViewById(R.id.titleRight);
			outAndAboutCategoriesListMapButton.setText(listButtonLabel);
			outAndAboutCategoriesListMapButton.setVisibility(View.VISIBLE);
			
			outAndAboutCategoriesSelectButton = (Button) findViewById(R.id.titleLeft);
			outAndAboutCategoriesSelectButton.setText(getString(R.string.categoriesButtonLabel));
			
			
			// Each listener is given the other header button so the refine path can fade and
			// disable both.
			listMapButtonOnClickListener = createHeaderButtonOnClickListener(outAndAboutCategoriesSelectButton, false);
			selectButtonOnClickListener = createHeaderButtonOnClickListener(outAndAboutCategoriesListMapButton, true);
			
			outAndAboutCategoriesListMapButton.setOnClickListener(listMapButtonOnClickListener);
			outAndAboutCategoriesSelectButton.setOnClickListener(selectButtonOnClickListener);
		}
	}

	@Override
	public void onBackPressed() {

		int displayedChild = locationViewFlipper.getDisplayedChild();

		// From the top-level map or list, back leaves the screen.
		if (displayedChild == 0 || displayedChild == 2) {
			super.onBackPressed();
		} else {
			if (displayedChild == 3 || displayedChild == 4) {
				// Remove the latest title
				String headerTitle = headerTitleList.poll();
				// poll() takes the title at the head of the list, while titles are appended at the
				// tail. An empty list falls back to the feed title.
				if (headerTitle == null) {
					headerTitle = this.feedLinkKey;
				}
				titleCenter.setText(headerTitle);
				
				locationViewFlipper.showPrevious();
			} else {
				if (displayedChild == 5) {
					outAndAboutAdvancedDetailRenderer.shrinkIfNecessary();
				}
				// Leaving the filter view (child 1) rebuilds with forceRefresh so new filter
				// choices take effect.
				fliptoCorrectChildView(selectedViewIdx,  displayedChild == 1);
				
			}
		}
	}

	/**
	 * Shows the given child view, redraws the list or map and restores the
	 * title bar buttons.
	 * 
	 * @param currentSelectedView
	 *            index of the child view to show
	 * @param forceRefresh
	 *            passed on when the list view is rebuilt
	 */
	public void fliptoCorrectChildView(int currentSelectedView, boolean forceRefresh){
		locationViewFlipper.setDisplayedChild(currentSelectedView);
		titleCenter.setText(this.feedLinkKey);
		// Back at the top level, so the titles saved by the drill-down lists no longer apply.
		headerTitleList.clear();
		// List or map is chosen from the field selectedViewIdx, not from the argument.
		if (selectedViewIdx == 2) {
			initializeOutAndAboutListView(forceRefresh);
		}else{
			drawOverlayMarkersForFilteredProperties();
		}
		outAndAboutCategoriesListMapButton.setOnClickListener(listMapButtonOnClickListener);
		outAndAboutCategoriesListMapButton.startAnimation(fadeInAnimation);
		// The select button is re-enabled only when the feed has categories, matching
		// initialiseRefineView, which hides it otherwise.
		if(outAndAboutAdvancedFeed != null && outAndAboutAdvancedFeed.getOutAndAboutCategories() != null && !outAndAboutAdvancedFeed.getOutAndAboutCategories().isEmpty()){
			outAndAboutCategoriesSelectButton.setOnClickListener(selectButtonOnClickListener);
			outAndAboutCategoriesSelectButton.startAnimation(fadeInAnimation);
		}
	}

	public boolean createOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean optionsItemSelected(final MenuItem menuItem) {
		return activityController.optionItemSelected(this, menuItem);
	}

	@Override
	public void resetContents() throws Exception {
		if (lxModel != null) {
			lxModel.reset();
		}
		removeAllOverlayMarkers();
		mapView.invalidate();

		// resets the custom title bar
		setUpCustomTitleBar();
		// The reload runs asynchronously; its handler rebuilds the screens once the data arrives.
		initializeModelAndFeed();
		outAndAboutCategoriesListView = null;

	}

	private void drawBaseLocationMarker() throws Exception {
		OutAndAboutLocation baseLocation = outAndAboutAdvancedFeed.getBaseLocation();
		
		List<ie.velvinor.lx.feeds.Location> primaryLocationList = new ArrayList<ie.velvinor.lx.feeds.Location>();
		primaryLocationList.add(baseLocation);

		// Degrees are converted to the microdegrees GeoPoint expects: 53.349 becomes 53349000, and
		// the cast truncates any remainder toward zero. parseDouble throws on a null or
		// non-numeric coordinate.
		GeoPoint geoPoint = new GeoPoint((int) (Double.parseDouble(baseLocation.getLatitude()) * 1E6), (int) (Double.parseDouble(baseLocation.getLongitude()) * 1E6));
		OverlayItem overlayItem = new OverlayItem(geoPoint, baseLocation.getTitle(), baseLocation.getAddress());

		OutAndAboutOverlay outAndAboutOverlay = new OutAndAboutOverlay(loadPropertyMarkerFromUrl(baseLocation), mapView, baseLocation, lxModel);

		outAndAboutOverlay.setBalloonTapHandler(new OutAndAboutFeaturesBalloonTapHandler(baseLocation, lxModel, this, 5));
		outAndAboutOverlay.setBalloonBottomOffset(20);
		// The base marker's type is the enum constant's name rather than title plus category. A
		// title-based lookup in showSelectedLocationOnMap therefore reaches it only when passed
		// that name.
		outAndAboutOverlay.setOverlayType(CategoryEnum.Properties.name());
		outAndAboutOverlay.addOverlay(overlayItem);
		outAndAboutOverlay.setIgnoreBalloonTap(false);
		mapView.getOverlays().add(outAndAboutOverlay);
	}

	/**
	 * 
	 * @param location
	 * @return the drawable corresponding to the property location.
	 * @throws Exception
	 */
	private Drawable loadPropertyMarkerFromUrl(final OutAndAboutLocation location) throws Exception {
        String imageName;
        // Image precedence: the location's own non-empty custom image, then the pin for its
        // category, then its default image.
        if(location.getCustomImage()!= null && location.getCustomImage().length()!=0){
        	imageName = location.getCustomImage();
        }else{
        	imageName = outAndAboutAdvancedFeed.getPinImageForCategory(location.getCategory());
            if(imageName == null){
            	imageName = location.getDefaultImage();
            }
        }
		
		
		String imageUrl;
		if(outAndAboutAdvancedFeed != null){
			imageUrl = outAndAboutAdvancedFeed.imageCacheUrl;
			// Sizes are sent in pixels for the display density. At density 1.5, 80 dp gives 120
			// and 126 dp gives 189; the cast truncates.
			int width = scaleToDimension(80.0f), height = scaleToDimension(126.0f);
			imageUrl = imageUrl + "&wd=" + width + "&ht=" + height + "&im="+imageName;
		} else {
			imageUrl = location.getBaseUrl()+imageName;
		}

		return DrawableManager.getInstance().fetchDrawable(imageUrl, getApplicationContext());	
	}

	/**
	 * helper method to size in DIPS.
	 */
    private int scaleToDimension(float dimension) {
        // applyDimension multiplies by metrics.density.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimension, metrics);
    }
    
	/**
	 * removes all overlay markers for a given overlay type and then zooms the
	 * map to fit the remaining overlays.
	 * 
	 * @param overlayType
	 */
	private void removeOverlayMarkers(String overlayType) {
		final List<Overlay> mapOverlays = this.mapView.getOverlays();
		final Iterator<Overlay> mapOverlaysIt = mapOverlays.iterator();

		while (mapOverlaysIt.hasNext()) {
			final OutAndAboutOverlay outAndAboutOverlay = (OutAndAboutOverlay) mapOverlaysIt.next();
			outAndAboutOverlay.hideBalloon();
			if (outAndAboutOverlay.getOverlayType().equalsIgnoreCase(overlayType)) {
				mapOverlaysIt.remove();
			}
		}
		zoomToSpan(mapOverlays, mapView);
	}

	/**
	 * removes all OutAndAboutOverlay markers from the map, hiding their
	 * balloons first.
	 */
	private void removeAllOverlayMarkers() {
		// mapView is null after destroyActivity, so this does nothing then.
		if (this.mapView != null) {
			final List<Overlay> mapOverlays = this.mapView.getOverlays();
			final Iterator<Overlay> mapOverlaysIt = mapOverlays.iterator();

			while (mapOverlaysIt.hasNext()) {
				final Object overlay = mapOverlaysIt.next();
				if (overlay instanceof OutAndAboutOverlay) {
					final OutAndAboutOverlay outAndAboutOverlay = (OutAndAboutOverlay) overlay;
					outAndAboutOverlay.hideBalloon();
					mapOverlaysIt.remove();
				}
			}
		}
	}

	/**
	 * draws a property overlay marker on the map.
	 * 
	 * @param location
	 *            the geo location.
	 * @param overlayType
	 *            the overlay type (this is used to remove the marker)
	 * @param overlayDrawable
	 *            the pin (or other) overlay to draw.
	 * @param labelOffSet
	 *            the label offset (vertical).
	 * @param ignoreBalloonTap
	 *            flag to indicate whether taps on the balloon are ignored
	 */
	private final void drawOverlayMarker(ie.velvinor.lx.feeds.Location location, String overlayType, Drawable overlayDrawable, int labelOffSet, boolean ignoreBalloonTap) {
		List<Overlay> mapOverlays = this.mapView.getOverlays();
		GeoPoint geoPoint = new GeoPoint((int) (Double.parseDouble(location.getLatitude()) * 1E6), (int) (Double.parseDouble(location.getLongitude()) * 1E6));
		OverlayItem overlayItem = new OverlayItem(geoPoint, location.getTitle(), location.getAddress());
		
		OutAndAboutOverlay outAndAboutOverlay = new OutAndAboutOverlay(overlayDrawable, mapView, location, lxModel);

		outAndAboutOverlay.setBalloonTapHandler(new OutAndAboutFeaturesBalloonTapHandler(location, lxModel, this, 5));
		outAndAboutOverlay.setBalloonBottomOffset(labelOffSet);
		// The overlay type is the location title followed by its category.
		// showSelectedLocationOnMap must be given that combined string to find this marker.
		outAndAboutOverlay.setOverlayType(location.getTitle()+overlayType);
		outAndAboutOverlay.addOverlay(overlayItem);
		outAndAboutOverlay.setIgnoreBalloonTap(ignoreBalloonTap);
		mapOverlays.add(outAndAboutOverlay);
	}
	
	   /**
     * Initialises the filter Advanced view.
     */
	@SuppressWarnings("deprecation")
	private void initialiseRefineView(){
		selectCategoriesRowsLayout = (LinearLayout) findViewById(R.id.refineCategoryLayout);
		// Cleared so that rebuilding after a reload does not duplicate rows.
		selectCategoriesRowsLayout.removeAllViews();
		
		final List<OutAndAboutCategory> outAndAboutCategories= outAndAboutAdvancedFeed.getOutAndAboutCategories();
		if(outAndAboutCategories == null || outAndAboutCategories.isEmpty()){
			outAndAboutCategoriesSelectButton.setVisibility(View.INVISIBLE);
		} else {
			String categoryLabel;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final SharedPreferenceUtil sharedPreferenceUtil = SharedPreferenceUtil.getInstance(this);
			for(int i = 0; i < outAndAboutCategories.size(); i++){
				final OutAndAboutCategory outAndAboutCategory = outAndAboutCategories.get(i);
				categoryLabel = outAndAboutCategory.title;
				final ViewGroup singleRowViewGroup = (ViewGroup) inflater.inflate(R.layout.outandabout_refine_row, null);

				final ImageView categoryImageView  =(ImageView) singleRowViewGroup.findViewById(R.id.refineImage);
				ImageLoaderExecutor imageLoaderExecutor = ImageLoaderExecutor.getInstance();

            	// The image path in the feed is relative to the feed's base URL.
            	String featureImgUrl = outAndAboutAdvancedFeed.getBaseUrl()+outAndAboutCategory.image;
            	
            	imageLoaderExecutor.execute(featureImgUrl,
						new Handler() {
							@Override
							public void handleMessage(Message msg) {
								// A failed load leaves the row's image unchanged.
								if (msg.obj != null) {
									categoryImageView.setImageDrawable((Drawable)msg.obj);
								}
							}
						}, getApplicationContext());
            	
				TextView categoryLabelTextView = (TextView) singleRowViewGroup.findViewById(R.id.refineLabel);
				categoryLabelTextView.setText(categoryLabel);
				
				// No divider is shown under the last row.
				if(i == outAndAboutCategories.size()-1){
					singleRowViewGroup.findViewById(R.id.rowDivider).setVisibility(View.GONE);
				}
				
				final ToggleButton refineToggleButton = (ToggleButton)singleRowViewGroup.findViewById(R.id.refineToggle);
				
				// Saved selections are restored before the listener is attached, so setChecked
				// here does not trigger the listener, rewrite the preference or add the filter a
				// second time. The key is feedLinkKey + "category_" + id with no separator, and
				// only its presence is checked.
				if(sharedPreferenceUtil.contains(feedLinkKey+"category_"+outAndAboutCategory.id)){
					refineToggleButton.setChecked(true);
					outAndAboutAdvancedFeed.addToSelectedFilterList(outAndAboutCategory.id);
				}
				refineToggleButton.setOnCheckedChangeListener(createRefineOnCheckedListener(outAndAboutCategory.id));
				
				selectCategoriesRowsLayout.addView(singleRowViewGroup);
			}
			
			// The count reflects the selections just restored.
			updateMatchingResults();	
			outAndAboutCategoriesSelectButton.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Creates the on checked listener for a category. Used to specify what action to perform when a category 
	 * filter is checked.
	 */
	private CompoundButton.OnCheckedChangeListener createRefineOnCheckedListener(final String categoryId) {
		return new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// The preference is kept in step with the feed's filter list so the selection
				// survives restarts. Unchecking removes both.
				if (isChecked) {
						SharedPreferenceUtil.getInstance(OutAndAboutCategoriesActivity.this).putString(
								feedLinkKey + "category_" + categoryId, "ON");
						outAndAboutAdvancedFeed.addToSelectedFilterList(categoryId);
				} else {
					SharedPreferenceUtil.getInstance(OutAndAboutCategoriesActivity.this).remove(
							feedLinkKey + "category_" + categoryId);
					outAndAboutAdvancedFeed.removeFromSelectedFilterList(categoryId);
				}
				updateMatchingResults();
			}
		};
	}

	/**
	 * Updates the TextView representing the number of matching search results.
	 */
	private void updateMatchingResults(){
		selectMatchingResultsTextView.setText(outAndAboutAdvancedFeed.getMatchingResults());
	}
	
	   /**
     * Fills the list view with the categories of the locations matching the
     * selected filters.
     */
	private void initializeOutAndAboutListView(boolean forceRefresh){
		locationsInView = outAndAboutAdvancedFeed.getLocationsMatchingSelectedFilters();
		outAndAboutCategoriesListView = (ListView) findViewById(R.id.locationListView);

		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		final List<OutAndAboutCategory> categories = outAndAboutAdvancedFeed.getSelectedOutAndAboutCategories(locationsInView);
		for(int i=0; i < categories.size(); i++){
			final OutAndAboutCategory outAndAboutCategory = categories.get(i);
			HashMap<String, Object> categoryItemMap = new HashMap<String, Object>();
			// Each row is a map keyed "title", "category" (the category id) and "drawable" (an
			// image path relative to the feed base URL). The click handler reads the values back
			// by these keys.
			categoryItemMap.put("title", outAndAboutCategory.title);
			categoryItemMap.put("category", outAndAboutCategory.id);
			categoryItemMap.put("drawable", outAndAboutCategory.image);
			listItems.add(categoryItemMap);
		}
		outAndAboutCategoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				ListView categoryOutAndAboutListView = (ListView) findViewById(R.id.outAndAboutCategoryListView);
				List<Map<String, Object>> categoryListItems = new ArrayList<Map<String, Object>>();
				
				HashMap<String, Object> data = (HashMap<String, Object>) adapterView.getItemAtPosition(position);
				String titleBarLabel = (String)data.get("title");
				String categoryId = (String)data.get("category");
				
				// A category without sub categories opens directly on its locations. Otherwise a
				// sub category list is shown first, and its rows lead on to the next child.
				OutAndAboutCategory outAndAboutCategory = outAndAboutAdvancedFeed.getCategoryById(categoryId);
				//Check if the category has sub categories.
				if(outAndAboutCategory.outAndAboutSubCategories.isEmpty()){
						
					List<OutAndAboutLocation> categoryLocations = outAndAboutAdvancedFeed.getCategoryLocations(categoryId, locationsInView);
					
					//calulate the categories location distance from me
					calculateDistanceFromMe(categoryLocations);
					
					for(OutAndAboutLocation location : categoryLocations){
						HashMap<String, Object> categoryItemMap = new HashMap<String, Object>();
						categoryItemMap.put("title", location.getTitle());
						categoryItemMap.put("drawable", data.get("drawable"));
						categoryItemMap.put("distance", location.getDistance());		
						categoryItemMap.put("location", location);
						categoryListItems.add(categoryItemMap);
					}
					
					categoryOutAndAboutListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
							HashMap<String, Object> data = (HashMap<String, Object>) adapterView.getItemAtPosition(position);
							outAndAboutAdvancedDetailRenderer = new OutAndAboutAdvancedDetailRenderer(locationDetailRelativeLayout, (OutAndAboutLocation) data.get("location"),OutAndAboutCategoriesActivity.this, locationViewFlipper ,5);
							try {
								outAndAboutAdvancedDetailRenderer.render(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					
					categoryOutAndAboutListView.setAdapter(new OutAndAboutListAdapter(getApplicationContext(), categoryListItems));
					// The current title is saved so back navigation can restore it.
					headerTitleList.add(OutAndAboutCategoriesActivity.this.titleCenter.getText().toString());
					titleCenter.setText(titleBarLabel);
					locationViewFlipper.showNext();
					
				} else {
					//populate the list with sub categories
					List<OutAndAboutSubCategory> subCategories = outAndAboutCategory.outAndAboutSubCategories;
				
					
					List<OutAndAboutLocation> subCategoryLocations = new ArrayList<OutAndAboutLocation>();
					
					
					//Add the 'Show all' entry as the first list item.
					HashMap<String, Object> showAllCategoryMap = new HashMap<String, Object>();
					// Sentinel ids: "-1" means every location in the parent category and "-2"
					// those without a sub category. Both carry the real category id in
					// "parentcategory".
					showAllCategoryMap.put("title", "Show All");
					showAllCategoryMap.put("drawable", data.get("drawable"));
					showAllCategoryMap.put("category", "-1");
					showAllCategoryMap.put("parentcategory", categoryId);
					categoryListItems.add(showAllCategoryMap);
					
					
					for(int j=0; j < subCategories.size(); j++){
						final OutAndAboutSubCategory outAndAboutSubCategory = subCategories.get(j);
						HashMap<String, Object> categoryItemMap = new HashMap<String, Object>();
						categoryItemMap.put("title", outAndAboutSubCategory.title);
						categoryItemMap.put("drawable", data.get("drawable"));
						categoryItemMap.put("category", outAndAboutSubCategory.id);
							
							categoryListItems.add(categoryItemMap);
						
					}
					
					// "Other" appears only when some filtered location of this category lacks a sub category.
					if(outAndAboutAdvancedFeed.hasLocationsWithoutSubCategory(outAndAboutAdvancedFeed.getCategoryLocations(categoryId, locationsInView))){
						HashMap<String, Object> otherCategoryMap = new HashMap<String, Object>();
						otherCategoryMap.put("title", "Other");
						otherCategoryMap.put("drawable", data.get("drawable"));
						otherCategoryMap.put("category", "-2");
						otherCategoryMap.put("parentcategory", categoryId);
						categoryListItems.add(otherCategoryMap);
					}
					
					//set OnClickListener for the sub category ListView.
					categoryOutAndAboutListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
							
							ListView subCategoryOutAndAboutListView = (ListView) findViewById(R.id.outAndAboutSubCategoryListView);
							List<Map<String, Object>> subCategoryListItems = new ArrayList<Map<String, Object>>();
							
							HashMap<String, Object> data = (HashMap<String, Object>) adapterView.getItemAtPosition(position);
							String titleBarLabel = (String)data.get("title");
							String subCategoryId = (String)data.get("category");
							
							List<OutAndAboutLocation> subCategoryLocations;
							// The sentinels are resolved before the ordinary sub category lookup.
							if("-1".equals(subCategoryId)){
								subCategoryLocations = outAndAboutAdvancedFeed.getCategoryLocations((String)data.get("parentcategory"), locationsInView);
							} else if("-2".equals(subCategoryId)){
								subCategoryLocations = outAndAboutAdvancedFeed.getLocationsWithoutSubCategory((String)data.get("parentcategory"), locationsInView);
							} else{
								subCategoryLocations = outAndAboutAdvancedFeed.getLocationsMatchingSubCategory(subCategoryId, locationsInView);
							}
							
							
							//calulate the categories location distance from me
							calculateDistanceFromMe(subCategoryLocations);
							
							for(OutAndAboutLocation location : subCategoryLocations){
								HashMap<String, Object> categoryItemMap = new HashMap<String, Object>();
								categoryItemMap.put("title", location.getTitle());
								categoryItemMap.put("drawable", data.get("drawable"));
								categoryItemMap.put("distance", location.getDistance());		
								categoryItemMap.put("location", location);
								subCategoryListItems.add(categoryItemMap);
							}
							
							subCategoryOutAndAboutListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
									HashMap<String, Object> data = (HashMap<String, Object>) adapterView.getItemAtPosition(position);
									outAndAboutAdvancedDetailRenderer = new OutAndAboutAdvancedDetailRenderer(locationDetailRelativeLayout, (OutAndAboutLocation) data.get("location"),OutAndAboutCategoriesActivity.this, locationViewFlipper ,5);
									try {
										outAndAboutAdvancedDetailRenderer.render(true);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							
							subCategoryOutAndAboutListView.setAdapter(new OutAndAboutListAdapter(getApplicationContext(), subCategoryListItems));
							headerTitleList.add(OutAndAboutCategoriesActivity.this.titleCenter.getText().toString());
							titleCenter.setText(titleBarLabel);
							locationViewFlipper.showNext();
						}
					});
					categoryOutAndAboutListView.setAdapter(new OutAndAboutListAdapter(getApplicationContext(), categoryListItems));
					titleCenter.setText(titleBarLabel);
					locationViewFlipper.showNext();
				}
			}
		});
		outAndAboutCategoriesListView.setAdapter(new OutAndAboutListAdapter(getApplicationContext(), listItems));
	}
	
	public class OutAndAboutListAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;
		private final List<Map<String, Object>> listItems;
		private ImageLoaderExecutor imageLoaderExecutor;
		private String distanceMetric;

		public OutAndAboutListAdapter(Context context, List<Map<String, Object>> listItems) {
			this.listItems = listItems;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoaderExecutor = ImageLoaderExecutor.getInstance();
	        // Read once when the adapter is created, so a changed preference affects only new
	        // adapters. The default is "mls".
	        distanceMetric = SharedPreferenceUtil.getInstance(OutAndAboutCategoriesActivity.this).getString("DISTANCE_METRIC", "mls");
		}

		public int getCount() {
			return listItems.size();
		}

		public Object getItem(int position) {
			return listItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;

			final HashMap<String, Object> data = (HashMap<String, Object>) listItems.get(position);
			
			// Category and sub category rows have no "distance" entry, and their distance text is
			// hidden below.
			BigDecimal distanceValue = (BigDecimal)data.get("distance");
			ViewHolder holder;

			// Inflates only when no row is being recycled. The holder avoids repeated findViewById
			// calls.
			if (convertView == null) {
				vi = inflater.inflate(R.layout.outandabout_row, null);
				holder = new ViewHolder();
				holder.category = (TextView) vi.findViewById(R.id.categoryRowTitle);
				holder.categoryImage = (ImageView) vi.findViewById(R.id.categoryRowImage);
				holder.distance = (TextView) vi.findViewById(R.id.categoryDistanceItem);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			
				
			String title = (String) data.get("title");
			// Titles longer than 15 characters are cut to their first 15.
			if(title != null && title.length() > 15){
				title = (String) title.subSequence(0, 15);
			}
			holder.category.setText(title);			
			
			final String categoryImgUrl = outAndAboutAdvancedFeed.getBaseUrl() + data.get("drawable");

			// final copy of the holder for use in the image load handler
			final ViewHolder holderForHandler = holder;
			// A recycled row takes only the image of the row it shows now, not a late one of the
			// row it showed before.
			holder.categoryImage.setTag(categoryImgUrl);
			//execute image load request
			imageLoaderExecutor.execute(categoryImgUrl, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.obj != null && categoryImgUrl.equals(holderForHandler.categoryImage.getTag())) {
			        	holderForHandler.categoryImage.setImageDrawable((Drawable)msg.obj);
					}
				}
			}, getApplicationContext());
			
			if(distanceValue != null){
				holder.distance.setText(distanceValue.toString()+" "+ distanceMetric);
			}else{
				holder.distance.setVisibility(View.GONE);
			}
			
			return vi;
		}

		public class ViewHolder {
			public TextView category;
			public ImageView categoryImage;
			public TextView distance;

		}
	}

	@Override
	public void setOutAndAboutAdvancedDetailRenderer(OutAndAboutAdvancedDetailRenderer outAndAboutAdvancedDetailRenderer){
		this.outAndAboutAdvancedDetailRenderer = outAndAboutAdvancedDetailRenderer;
		
	}

	@Override
	public void showSelectedLocationOnMap(String title, GeoPoint geoPoint){
		// Markers are drawn first if there is no location list yet.
		if(locationsInView == null){
			drawOverlayMarkersForFilteredProperties();
		}
		
		final List<Overlay> overlays = mapView.getOverlays();
		for (int i = 0; i < overlays.size(); i++) {
			final Overlay overlay = overlays.get(i);
			if (overlay instanceof OutAndAboutOverlay) {
				// Matches the overlay type (location title plus category) case-insensitively, then
				// simulates a tap so the marker's balloon opens.
				if(title.equalsIgnoreCase(((OutAndAboutOverlay) overlay).getOverlayType())){
					((OutAndAboutOverlay) overlay).onTap(geoPoint, mapView);
				}
			}
		}
	}
	
	private void calculateDistanceFromMe(List<OutAndAboutLocation> locations){
		//get preferred distance metric.
		final String distanceMetric = SharedPreferenceUtil.getInstance(this).getString("DISTANCE_METRIC", "mls");
		// Without a known user location nothing is computed or sorted, so distances stay as they
		// were and the feed order is kept.
		if(outAndAboutCategoriesLocation != null){
			for(OutAndAboutLocation location : locations){
				Location categoryItemLocation = new Location("network");
				categoryItemLocation.setLatitude(Double.parseDouble(location.getLatitude()));
				categoryItemLocation.setLongitude(Double.parseDouble(location.getLongitude()));
				// distanceTo returns metres.
				float distanceMetres = outAndAboutCategoriesLocation.distanceTo(categoryItemLocation);
				location.setDistance(calculateMetricValue(distanceMetres, distanceMetric));
			}
			
			//Sort the locations by distance so the nearest comes first.
			Collections.sort(locations, new Comparator<ie.velvinor.lx.feeds.Location>() {

				@Override
				public int compare(ie.velvinor.lx.feeds.Location location1, ie.velvinor.lx.feeds.Location location2) {
					// The list is sorted in place, so the caller's list comes back nearest first.
					int retValue = 1;
					if (location1 != null) {
						if (location1.getDistance() != null)
							retValue = location1.getDistance().compareTo(location2.getDistance());
					}
					return retValue;
				}

			});
		}
	}
	
	/**
	 * saved in meteres. Thus it has to be converted to km or mls 
	 * @param location
	 */
	private void calculateDistanceFromMe(OutAndAboutLocation location){
		//get preferred distance metric.
		String distanceMetric = SharedPreferenceUtil.getInstance(this).getString("DISTANCE_METRIC", "mls");
		if(outAndAboutCategoriesLocation != null){
			Location categoryItemLocation = new Location("network");
			categoryItemLocation.setLatitude(Double.parseDouble(location.getLatitude()));
			categoryItemLocation.setLongitude(Double.parseDouble(location.getLongitude()));
			float distanceMetres = outAndAboutCategoriesLocation.distanceTo(categoryItemLocation);
			location.setDistance(calculateMetricValue(distanceMetres, distanceMetric));
		}
	}

	/**
	 * Converts metres to km for "kms", otherwise to miles, at one decimal place rounded half up.
	 * For example, 1500 m is 1.5 kms or 0.9 mls (1500 / 1609.344 = 0.932).
	 */
	private BigDecimal calculateMetricValue(float distanceMetres, String distanceMetric){
		// new BigDecimal(float) takes the float's exact binary value; the rounded division removes
		// the excess digits.
		BigDecimal distance = new BigDecimal(distanceMetres);
		BigDecimal metricDivider;
		if("kms".equalsIgnoreCase(distanceMetric)){
			metricDivider = new BigDecimal("1000");
		}else{
			metricDivider = new BigDecimal("1609.344");
		}
		return distance.divide(metricDivider, 1, BigDecimal.ROUND_HALF_UP);
	}
	
	@Override
	public void performListMapButtonClick(){
		// The title is reset before toggling, since the toggle itself also sets it.
		titleCenter.setText(this.feedLinkKey);
		// Perform a button toggle between list and map.
		outAndAboutCategoriesListMapButton.performClick();
	}
	
	@Override
	public OutAndAboutAdvancedFeed getOutAndAboutAdvancedFeed(){
		return outAndAboutAdvancedFeed;
	}

	@Override
	public ViewFlipper getLocationViewFlipper() {
		return locationViewFlipper;
	}

	@Override
	public RelativeLayout getLocationDetailRelativeLayout() {
		return locationDetailRelativeLayout;
	}

	@Override
	public void hideButtonsInTitle() {
		// The select button is only animated when categories exist, because it is hidden
		// otherwise. Both listeners are removed regardless.
		if(outAndAboutAdvancedFeed != null && outAndAboutAdvancedFeed.getOutAndAboutCategories() != null && !outAndAboutAdvancedFeed.getOutAndAboutCategories().isEmpty()){
			outAndAboutCategoriesSelectButton.startAnimation(fadeOutAnimation);
		}
		outAndAboutCategoriesListMapButton.startAnimation(fadeOutAnimation);
		outAndAboutCategoriesListMapButton.setOnClickListener(null);
		outAndAboutCategoriesSelectButton.setOnClickListener(null);
		
	}
	
	@Override
	public void showButtonsInTitle() {
		outAndAboutCategoriesListMapButton.setOnClickListener(listMapButtonOnClickListener);
		outAndAboutCategoriesListMapButton.startAnimation(fadeInAnimation);
		if(outAndAboutAdvancedFeed != null && outAndAboutAdvancedFeed.getOutAndAboutCategories() != null && !outAndAboutAdvancedFeed.getOutAndAboutCategories().isEmpty()){
			outAndAboutCategoriesSelectButton.startAnimation(fadeInAnimation);
			outAndAboutCategoriesSelectButton.setOnClickListener(selectButtonOnClickListener);
		}
		
	}

	@Override
	public void setCentreTitle(String centreTitle) {
		titleCenter.setText(centreTitle);
		
	}
	

}
