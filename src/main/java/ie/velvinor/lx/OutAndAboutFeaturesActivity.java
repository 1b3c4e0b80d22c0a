/*
 * Loads a feed of out-and-about locations in the background and shows it as map markers or a
 * distance-sorted list, with a refine page of feature filters and a detail page, all children of
 * one ViewFlipper (0 map, 1 refine, 2 list, 3 detail). createActivity wires up the views and
 * starts the load; loadActivityHandler then asks about the device location once per process and
 * calls loadAndLaunchScreens, which applies the feed's default view, restores the saved filters
 * and draws the chosen page. Selected filters are kept in the feed object and mirrored in shared
 * preferences under keys built from feedLinkKey, and both map and list are rebuilt from
 * getLocationsMatchingSelectedFilters. Location fixes recompute distances in miles or kilometres,
 * re-sort and refilter the list, and update each marker overlay.
 */
package ie.velvinor.lx;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import ie.velvinor.lx.feeds.outandabout.OutAndAboutFeature;
import ie.velvinor.lx.feeds.outandabout.OutAndAboutLocation;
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
import java.util.List;
import java.util.Map;

public class OutAndAboutFeaturesActivity extends LXMapActivity implements GxObservable, IOutAndAboutAdvancedActivity {
	
	/**
	 * Result codes carried in Message.what from the background feed load to loadActivityHandler.
	 */
	private final static int LOAD_SUCCESS = 1;
	private final static int LOAD_FAILURE = 2;
	
	/**
	 * Static, so the location question and its answer are shared by every instance in the process;
	 * allowLocation lets resumeActivity start tracking again for a new instance.
	 */
	private static boolean askForLocation = true;
	private static boolean allowLocation;
	/**
	 * Set true when the display is more than 480 pixels high; this class never sets it back to
	 * false.
	 */
	public static boolean isHdpiDevice;
	
	private LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * Latest user position from GPS or network; while null, calculateDistanceFromMe leaves
	 * distances and order untouched.
	 */
	private Location outAndAboutFeaturesLocation;
	private DisplayMetrics metrics;
	private ProgressDialog progressDialog;
	private ListView outAndAboutFeaturesListView;
	private LinearLayout refineFeaturesRowsLayout;
	
	private ViewFlipper locationViewFlipper;
	private String[] locationViewTitles; 
	
	private boolean customTitleSupported;
	private TextView titleCenter;
	private Button outAndAboutFeaturesListMapButton;
	private Button outAndAboutFeaturesRefineButton;
	private String mapButtonLabel;
	private String listButtonLabel;
	private View.OnClickListener listMapButtonOnClickListener;
	private View.OnClickListener refineButtonOnClickListener;
	/**
	 * Flipper index of the main view the user chose, 0 for map and 2 for list; -1 until
	 * setLastSelectedView or a feed default view sets it.
	 */
	private int selectedViewIdx = -1;
	
	private MapView mapView;
	private MyLocationOverlay myLocationOverlay;
	private RelativeLayout locationDetailRelativeLayout;
	private OutAndAboutAdvancedDetailRenderer outAndAboutAdvancedDetailRenderer;
	
	private OutAndAboutAdvancedFeed outAndAboutAdvancedFeed;
	private TextView refineMatchingResultsTextView;
	private EditText reduceLocationsEditText;
	
	private LXModel lxModel;
	
	private OutAndAboutListAdapter outAndAboutListAdapter;
	
	/**
	 * Locations matching the current filters, sorted in place by distance once a position is
	 * known; the list adapter works on a copy and refreshList refills it from here.
	 */
	private List<OutAndAboutLocation> locationsInView = new ArrayList<OutAndAboutLocation>();
	
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation; 
	
	/**
	 * Called when the activity is first created.
	 */
	public void createActivity(Bundle savedInstanceState) {
		try {
			// requestWindowFeature has to run before setContentView or Android throws, which is
			// why the title feature is requested first.
			customTitleSupported = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			metrics = new DisplayMetrics();
			
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			setContentView(R.layout.outandabout_features_view);
			// For example an 800-pixel-high display sets the flag, a 480-pixel one does not.
			if(metrics.heightPixels > 480) {
				isHdpiDevice = true;
			}
			
			setUpCustomTitleBar();
			
			fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_anim);
			// Fill-after keeps a faded-out title button invisible after the animation ends, until
			// a fade-in runs on it.
			fadeInAnimation.setFillAfter(true);
			fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_anim);
			fadeOutAnimation.setFillAfter(true);
			
			locationViewFlipper = (ViewFlipper) findViewById(R.id.outAndAboutFlipper);
			locationViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			locationViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
			
			locationViewTitles = getResources().getStringArray(R.array.locationViewTitles);
			
			mapView = (MapView) this.findViewById(R.id.outAndAboutMapView);
			mapView.setBuiltInZoomControls(true);
			mapView.setSatellite(LXFeedManager.useAlternativeMapping);
			
			refineMatchingResultsTextView = (TextView) findViewById(R.id.matchingResults);
			locationDetailRelativeLayout = (RelativeLayout)findViewById(R.id.locationDetailView);
			reduceLocationsEditText = (EditText)findViewById(R.id.locationsEditText);
			createLocationsEditTextOnTextChangedListener();
			// Runs last because the load result is handled against the flipper, map and title
			// buttons set up above.
			initializeModelAndFeed();
		}
		catch(Exception e) {
			e.printStackTrace();
			showConnectionError();
		}
	}
	
	private void createLocationsEditTextOnTextChangedListener() {
		reduceLocationsEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
				//nothing required on this event
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				
				// Until the list has been built there is no adapter, so typing does nothing;
				// afterwards each change re-sorts by distance and refilters by the text.
				if(outAndAboutListAdapter != null) {
					calculateDistanceFromMe(locationsInView);
					refreshList();
				}
			} 

			@Override
			public void afterTextChanged(Editable editable) {
				//nothing required on this event
			}
		});
	}
	
	private void initializeModelAndFeed() {
		// Dismissed by loadActivityHandler once the load result arrives.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loadingMessage), true);
		new AsyncTask()
	    {
	    	@Override
	    	protected Object doInBackground(Object... obj)
	    	{

	    		int status = LOAD_FAILURE;
	    		try
	    		{
	    			lxModel = new LXModel(getApplicationContext());
	    			// Boolean.valueOf is true only for "true" in any case, so a missing property
	    			// or any other text takes the cached path through getFeedData.
	    			boolean forceLoad = Boolean.valueOf(LXPropertiesUtil.getProperty("oanda.forceload", getApplicationContext()));
	    			if(!forceLoad) {
	    				outAndAboutAdvancedFeed = (OutAndAboutAdvancedFeed) lxModel.getFeedData(feedLinkKey, getApplicationContext(), FormatEnum.OutAndAboutFeatures);
	    			}
	    			else {
	    				outAndAboutAdvancedFeed = (OutAndAboutAdvancedFeed) lxModel.getFeedDataFromWeb(feedLinkKey, getApplicationContext(), FormatEnum.OutAndAboutFeatures);
	    			}
	    			// Reached only when the feed call returned without an exception; any exception
	    			// leaves the status at LOAD_FAILURE.
	    			status = LOAD_SUCCESS;
	    		}
	    		catch(Exception e) {
	    			e.printStackTrace();
	    		}
	    		
	    		Message loadMessage = new Message();
	    		loadMessage.what = status;
	    		return loadMessage;
	    	}
	    	
	    	protected void onPostExecute(Object message) {
	    		super.onPostExecute(message);
	    		// onPostExecute runs on the UI thread, and the handler was created with the
	    		// activity, so handleMessage also runs there.
	    		loadActivityHandler.sendMessage((Message)message);
	    	};
	    }.execute((Object[]) null);
	}
	
	/**
	 * The error dialog's only button finishes the activity, so a failed load closes the screen.
	 */
	private void showConnectionError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(OutAndAboutFeaturesActivity.this);
		builder.setMessage(R.string.connectToserverErrorMessage)
		       .setCancelable(true)
		       .setTitle(getString(R.string.connectToServerErrorTitle))
		       .setPositiveButton(getString(R.string.okButtonLabel),
		    		   			  new DialogInterface.OnClickListener() {
		   			           		public void onClick(DialogInterface dialog, int id) {
		   			           			finish();
		   			           		}
							   });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/*
	 * Activity message handler. Used to launch activity screens.
	 * 
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	private final Handler loadActivityHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
	        
			switch(msg.what) {
			
				case LOAD_SUCCESS: {
						// The loading dialog from initializeModelAndFeed is closed before the
						// location question or the next dialog appears.
						if(progressDialog != null) {
							progressDialog.dismiss();
						}
						
						// askForLocation is static, so once answered the question is not asked
						// again in this process. Later loads, including those from resetContents,
						// then go straight to the screens.
						if(askForLocation == true) {
							askToUseLocation();
						}
						else {
							loadAndLaunchScreens();
						}
						break;
				}
				case LOAD_FAILURE: {
						if(progressDialog != null) {
							progressDialog.dismiss();
						}
						
						showConnectionError();
						
						break;
				}
			}
		}
		
		// Shows the same connection error dialog as the activity's own method: OK finishes the
		// activity.
		private void showConnectionError() {
					AlertDialog.Builder builder = new AlertDialog.Builder(OutAndAboutFeaturesActivity.this);
					builder.setMessage(R.string.connectToserverErrorMessage)
					       .setCancelable(true)
					       .setTitle(getString(R.string.connectToServerErrorTitle))
					       .setPositiveButton(getString(R.string.okButtonLabel),
					    		   			  new DialogInterface.OnClickListener() {
					   			           		public void onClick(DialogInterface dialog, int id) {
					   			           			finish();
					   			           		}
										   });
					AlertDialog alert = builder.create();
					alert.show();
		    }
	};
	
	/**
	 * Applies the feed's default view once per feed key and value: 1 shows the map, 2 the list, 3
	 * the map followed by the refine page. Each applied default is recorded as feedLinkKey +
	 * "_defaultview_" + value; for example key K with default 2 stores "K_defaultview_2" and opens
	 * the list, and the next load finds that key and keeps whatever view the user last chose.
	 */
	private void loadAndLaunchScreens() {
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loadingMessage), true);
		try {
			int defaultView = -1;
			if(outAndAboutAdvancedFeed.defaultView != null) {
				// A non-numeric default view makes parseInt throw, which lands in the catch and
				// shows the connection error.
				defaultView = Integer.parseInt(outAndAboutAdvancedFeed.defaultView) ;
			}
			
			SharedPreferenceUtil sharedPreferenceUtil = SharedPreferenceUtil.getInstance(this);
			if(defaultView != -1) {
				if(sharedPreferenceUtil.contains(feedLinkKey + "_defaultview_" + defaultView)) { 
					//if the defaultview has been recorded in the shared preferences, 
					//then it has already been handled previously. Ignore it. 
					//	The defaultview may change in the feed the next time the feed is updated
					defaultView = -1; 
				}
			
				else if(defaultView == 1) {
					selectedViewIdx = 0;
				}
				else if(defaultView == 2) {
					selectedViewIdx = 2;
				}
				else if(defaultView == 3) {
					selectedViewIdx = 0;
				}
				
				if(defaultView != -1) {
					locationViewFlipper.setDisplayedChild(selectedViewIdx);
					// The list/map button shows the label of the view it switches to, so the map
					// label appears while the list is shown.
					outAndAboutFeaturesListMapButton.setText(selectedViewIdx == 2 ? mapButtonLabel : listButtonLabel);
					sharedPreferenceUtil.putInt(feedLinkKey + "_defaultview_" + defaultView, defaultView); //put into shared preferences. 
				}
			}
			
			// Must run before rendering: it restores the saved filters into the feed, and the map
			// and list read the matching locations from it.
			initialiseRefineView();
			// A list shown before this load finished (on resume, or from the feed before a reload)
			// is built again from this feed and the filters just restored.
			outAndAboutListAdapter = null;
			
			boolean performRefineButtonClick = false;
			if(defaultView == 3) {
				performRefineButtonClick = true;
			}
			
			// Draws markers for index 0 or builds the list for index 2; for default view 3 the
			// refine click then flips to page 1 over the map.
			renderMapOrListView();
			
			if(performRefineButtonClick) {
				outAndAboutFeaturesRefineButton.performClick();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			showConnectionError();
		}
		
		// Closes the loading dialog on the normal path; the catch closes it before showing the
		// error.
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Rebuilds the map markers: refreshes locationsInView from the filters, removes the old
	 * location overlays, adds one per location, then the base location, and zooms to fit. A
	 * location reuses the bitmap of the one just before it when their custom image names match, so
	 * only consecutive repeats are saved: images A, A, B, A cost three fetches.
	 */
	private void drawOverlayMarkersForFilteredProperties() {
		locationsInView = outAndAboutAdvancedFeed.getLocationsMatchingSelectedFilters();
		
		removeAllOverlayMarkers();
	
		Drawable overlayDrawable;
		Bitmap lastLoadedLocationBitmap = null;
		String lastLoadedLocationCustomImage = null;
		
		for(int i = 0; i < locationsInView.size(); i++) {
			ie.velvinor.lx.feeds.Location location = locationsInView.get(i);
				overlayDrawable = null;
				
				try {
					//We are checking here if the last location image is the same as the location we are about to create a request for
					if(lastLoadedLocationCustomImage != null 
							&& lastLoadedLocationCustomImage.equals(location.getCustomImage())) {
						//if yes, then just reuse the same bitmap from previous location
						overlayDrawable = new BitmapDrawable(lastLoadedLocationBitmap);
						
					}
					else {
						//other wise go over the network and load the new image
						overlayDrawable = loadPropertyMarkerFromUrl(location);
						// If the fetch returns null, getBitmap throws; the catch leaves the
						// drawable null so the default pin is used, and the cached name and bitmap
						// stay those of the last successful fetch.
						lastLoadedLocationBitmap = ((BitmapDrawable)overlayDrawable).getBitmap();
						lastLoadedLocationCustomImage = location.getCustomImage();
					} 
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				
				if(overlayDrawable == null) {
					//fall back to the default pin
					overlayDrawable = getResources().getDrawable(R.drawable.property_pin);
				}
			
			// The overlay type becomes title plus category, which is the string
			// showSelectedLocationOnMap compares against; balloons sit 20 pixels up and respond to
			// taps.
			drawOverlayMarker(location, location.getCategory(), overlayDrawable, 20, false);
		}
		
		try {
			// The base location is drawn after the filtered markers; if it fails the error is only
			// logged and the map still shows the others.
			drawBaseLocationMarker();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// Zooms and centres the map so the overlays just drawn fit on screen.
		MapUtils.zoomToSpan(mapView);
	}
	
	/**
	 * Asks whether to use the device location, naming the feed's base location in the message.
	 * Each of the three outcomes goes on to loadAndLaunchScreens; only the two buttons set
	 * askForLocation to false.
	 */
	private void askToUseLocation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(OutAndAboutFeaturesActivity.this);
		String locationRequest = getString(R.string.locationRequest);
		locationRequest = String.format(locationRequest, outAndAboutAdvancedFeed.getBaseLocation().getTitle() );
		builder.setMessage(locationRequest )
		       .setCancelable(true)
		       .setPositiveButton(getString(R.string.locationRequestOk),
		    		   			  new DialogInterface.OnClickListener() {
		   			           		public void onClick(DialogInterface dialog, int id) {
		   			           			allowLocation = true;
		   			           			// Tracking is set up before the screens load, so the
		   			           			// user's position overlay is on the map when the markers
		   			           			// are added around it.
		   			           			initializeUserLocation();
		   			           			askForLocation = false;
		   			           			loadAndLaunchScreens();
		   			           		}
							  })
		       .setNegativeButton(getString(R.string.locationRequestDontAllow),
		    		   			  new DialogInterface.OnClickListener() {
		   			           		public void onClick(DialogInterface dialogInterface, int i) {
		   			           			allowLocation = false;
		   			           			askForLocation = false;
		   			           			showNoLocationWarning();
		   			           			loadAndLaunchScreens(); //load the screen after showing the noLocationWarning dialog
		   			           		}
							  })
		       .setOnCancelListener(new DialogInterface.OnCancelListener() {
		    	   		// Back leaves the question unanswered: the screens load without the
		    	   		// location, and the question comes again with the next load.
		    	   		public void onCancel(DialogInterface dialog) {
		    	   			loadAndLaunchScreens();
		    	   		}
		       })
		       .setTitle(getString(R.string.locationRequestTitle));
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Starts location listeners and adds a MyLocationOverlay; on the first fix the zoom runs on
	 * the UI thread through runOnUiThread, and the null check covers a fix that arrives after
	 * destroyActivity cleared mapView.
	 */
	private void initializeUserLocation() {
		registerLocationServices();
		
		myLocationOverlay = new MyLocationOverlay(this, mapView);
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.runOnFirstFix(new Runnable() {
	        public void run() {
	           runOnUiThread(new Runnable() {
				@Override
	           		public void run() {
	           			if(mapView != null) {
	           				zoomToSpan(mapView.getOverlays(), mapView);
	           			}
	           		}
	           });
	        }
	    });
		// Only OutAndAboutOverlay instances are removed on redraw, so this position overlay
		// survives marker rebuilds.
		mapView.getOverlays().add(myLocationOverlay);
	}
	
	/**
	 * The warning's only button just closes it; the screens were loaded by the caller.
	 */
	private void showNoLocationWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(OutAndAboutFeaturesActivity.this);
		String locationWarningMessage = getString(R.string.locationWarningMessage);
		builder.setMessage(locationWarningMessage)
		       .setCancelable(true)
		       .setPositiveButton(getString(R.string.okButtonLabel),
		    		   			  new DialogInterface.OnClickListener() {
		   			           		public void onClick(DialogInterface dialog, int id) {
		   			           		}
							  })
		       .setTitle(getString(R.string.locationWarningTitle));
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Restores the last chosen view from preferences and, unless the detail page (3) is showing,
	 * flips back to it; with the feed already loaded this also forces the list to be rebuilt or
	 * the markers to be redrawn.
	 */
	public void resumeActivity() {
		setLastSelectedView();
		titleCenter.setText(this.feedLinkKey);
		
		if(locationViewFlipper != null 
				&& locationViewFlipper.getDisplayedChild() != 3) {
			if(outAndAboutAdvancedFeed == null) {
				locationViewFlipper.setDisplayedChild(selectedViewIdx);
			}
			else {
				fliptoCorrectChildView(selectedViewIdx, true);
			}
		};
		
		// A new instance after the user allowed location has no overlay yet, so tracking is
		// started; an existing overlay is re-enabled after pause.
		if(allowLocation && myLocationOverlay == null) {
			initializeUserLocation();
		}
		else if(myLocationOverlay != null) {
			// the tracking stopped at pause starts again
			myLocationOverlay.enableMyLocation();
		}
	}
	
	public void pauseActivity() {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		// The user is not followed while the screen is away, nor once it is destroyed.
		if(myLocationOverlay != null) {
			myLocationOverlay.disableMyLocation();
		}
	}
	
	/**
	 * Stops the updates requested in registerLocationServices for both providers, then drops
	 * references to the views and the loading dialog.
	 */
	public void destroyActivity() {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		mapView = null;
		if(locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		locationManager = null;
		outAndAboutFeaturesLocation = null;
		outAndAboutFeaturesListView = null;
		locationViewFlipper = null;
		
		outAndAboutFeaturesListMapButton = null;
		titleCenter = null;
		progressDialog = null;
	}
	
	public void addGxObservable() {
		// Registered under the simple class name, the same key removeGxObservable uses, so the two
		// must stay in step.
		activityController.addGxObservable(this.getClass().getSimpleName(), this);
	}
	
	public void removeGxObservable() {
		activityController.removeGxObservable(this.getClass().getSimpleName());
	}
	
	public void setPageViewValue() {
		// The page-view value identifies this screen to the base activity's tracking.
		this.pageViewValue = "/OutAndAbout";
	}

	/**
	 * Draws the base location as its own marker with a balloon leading to the detail page.
	 * Latitude and longitude strings become microdegrees, for example 53.35 becomes 53350000 after
	 * the int cast; unparseable text throws to the caller.
	 */
	private void drawBaseLocationMarker() throws Exception {
		OutAndAboutLocation baseLocation = outAndAboutAdvancedFeed.getBaseLocation();
		List<ie.velvinor.lx.feeds.Location> primaryLocationList = new ArrayList<ie.velvinor.lx.feeds.Location>();
		primaryLocationList.add(baseLocation);
		
		GeoPoint geoPoint = new GeoPoint((int)(Double.parseDouble(baseLocation.getLatitude()) * 1E6), (int)(Double.parseDouble(baseLocation.getLongitude()) * 1E6));
		OverlayItem overlayItem = new OverlayItem(geoPoint, baseLocation.getTitle(), baseLocation.getAddress()); 
		OutAndAboutOverlay outAndAboutOverlay = new OutAndAboutOverlay(loadPropertyMarkerFromUrl(baseLocation), mapView, baseLocation, lxModel);
		outAndAboutOverlay.setBalloonTapHandler(new OutAndAboutFeaturesBalloonTapHandler(baseLocation, lxModel, this, 3));
		outAndAboutOverlay.setBalloonBottomOffset(20);
		// Unlike the filtered markers, its type is the Properties category name rather than title
		// plus category.
		outAndAboutOverlay.setOverlayType(CategoryEnum.Properties.name());
		outAndAboutOverlay.addOverlay(overlayItem);
		outAndAboutOverlay.setIgnoreBalloonTap(false);
		mapView.getOverlays().add(outAndAboutOverlay);
	}
	
	/**
	 * Picks the custom image, or the default image when the custom one is null or empty. With a
	 * feed loaded the URL is the feed's image cache URL plus width, height and image name, the
	 * size being 80 by 126 dp in pixels, for example 120 by 189 at density 1.5; without a feed it
	 * is the location's base URL plus the name.
	 */
	private Drawable loadPropertyMarkerFromUrl(ie.velvinor.lx.feeds.Location location) throws Exception {
		String markerUrl;
		String imageName;
		
		if(location.getCustomImage() == null || location.getCustomImage().length() == 0) {
			imageName = location.getDefaultImage();
		}
		else {
			imageName = location.getCustomImage();
		}
		
		if(outAndAboutAdvancedFeed != null) {
			markerUrl = outAndAboutAdvancedFeed.imageCacheUrl;
			int width = (scaleToDimension(80));
			int height = (scaleToDimension(126));
			
			markerUrl += "&wd=" + width + "&ht=" + height + "&im=" +  imageName;
		}
		else {
			markerUrl = location.getBaseUrl() + imageName;
		}
		DrawableManager drawableManager = DrawableManager.getInstance();
		return drawableManager.fetchDrawable(markerUrl, this.getApplicationContext());
	}
		
	private int scaleToDimension(float measureValue) {
	    // Converts dp to pixels by multiplying by the display density from metrics, so metrics
	    // must be filled first; the int cast truncates, 126 × 1.5 = 189.0 gives 189.
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, measureValue, metrics);
	}
	
	
	/**
	 * Hides every overlay's balloon, removes those whose type equals the given type ignoring case,
	 * then zooms to what remains.
	 */
	private void removeOverlayMarkers(String overlayType) {
		List<com.google.android.maps.Overlay> mapOverlays = mapView.getOverlays();
		Iterator<com.google.android.maps.Overlay> mapOverlaysIt = mapOverlays.iterator();
		
		while(mapOverlaysIt.hasNext()) {
			OutAndAboutOverlay outAndAboutOverlay = (OutAndAboutOverlay)mapOverlaysIt.next();
			outAndAboutOverlay.hideBalloon();
			
			if(outAndAboutOverlay.getOverlayType().equalsIgnoreCase(overlayType)) {
				mapOverlaysIt.remove();
			}
		}
		
		zoomToSpan(mapOverlays, mapView);
	}
	
	/**
	 * Removes only location marker overlays, hiding their balloons first; going through the
	 * iterator's remove avoids a concurrent modification error while looping.
	 */
	private void removeAllOverlayMarkers() {
		if(mapView != null) {
			List<com.google.android.maps.Overlay> mapOverlays = mapView.getOverlays();
			Iterator<com.google.android.maps.Overlay> mapOverlaysIt = mapOverlays.iterator();
			
			while(mapOverlaysIt.hasNext()) {
				Object overlay = mapOverlaysIt.next();
				if(overlay instanceof OutAndAboutOverlay) {
					OutAndAboutOverlay outAndAboutOverlay = (OutAndAboutOverlay)overlay;
					outAndAboutOverlay.hideBalloon();
					mapOverlaysIt.remove();
				}
			}
		}
	}
	
	/**
	 * Adds one marker overlay for a location with the given drawable, balloon offset in pixels and
	 * tap flag; the balloon tap handler opens flipper page 3 for that location.
	 */
	private final void drawOverlayMarker(ie.velvinor.lx.feeds.Location location, String overlayType, Drawable overlayDrawable, int offset, boolean ignoreBalloonTap) {
		List<com.google.android.maps.Overlay> mapOverlays = mapView.getOverlays();
		GeoPoint geoPoint = new GeoPoint((int)(Double.parseDouble(location.getLatitude()) * 1E6), (int)(Double.parseDouble(location.getLongitude()) * 1E6));
		OverlayItem overlayItem = new OverlayItem(geoPoint, location.getTitle(), location.getAddress()); 
				
		OutAndAboutOverlay outAndAboutOverlay = new OutAndAboutOverlay(overlayDrawable, mapView, location, lxModel);
		
		//view 3 is the detail view for the advanced feed
		outAndAboutOverlay.setBalloonTapHandler(new OutAndAboutFeaturesBalloonTapHandler(location, lxModel, this, 3));
		outAndAboutOverlay.setBalloonBottomOffset(offset);
		outAndAboutOverlay.setOverlayType(location.getTitle() + overlayType);
		outAndAboutOverlay.addOverlay(overlayItem);
		
		//This flag is added to activate and deactivate the balloon on tap.
		outAndAboutOverlay.setIgnoreBalloonTap(ignoreBalloonTap);
		
		mapOverlays.add(outAndAboutOverlay);
	}
	
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Seeds the position with the last known GPS fix, falling back to the network one, which may
	 * also be null. Both providers are then asked for updates with zero minimum time and distance,
	 * so each fix they report reaches the listener.
	 */
	private void registerLocationServices() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(lastKnownLocation == null) {
			lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		outAndAboutFeaturesLocation = lastKnownLocation;
		
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				// Stored before switching to the UI thread so calculateDistanceFromMe in the
				// runnable uses this newest fix.
				OutAndAboutFeaturesActivity.this.outAndAboutFeaturesLocation = location;
				
				runOnUiThread(new Runnable() {
					public void run() {
						//recalculate the distance for list
						if(outAndAboutFeaturesListView != null) {
							// This recalculates the distances and refilters the list from
							// locationsInView with the current filter text.
							outAndAboutListAdapter = (OutAndAboutListAdapter)outAndAboutFeaturesListView.getAdapter();
							
							if(outAndAboutListAdapter != null) {
								calculateDistanceFromMe(locationsInView);
								refreshList();
							}
						}
							
						//recalculate the distance on marker overlays
						List<Overlay> overlays = mapView.getOverlays();
						for(int i = 0; i < overlays.size(); i++) {
							Overlay overlay = overlays.get(i);
							
							if(overlay instanceof OutAndAboutOverlay) {
								OutAndAboutOverlay outAndAboutOverlay = (OutAndAboutOverlay)overlay;
								// Each marker overlay updates its own distance text from the new
								// fix.
								outAndAboutOverlay.updateOverlayDistanceTo(location);
							}
						}
					}
				});
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	}
	
	/**
	 * Builds the custom title only once: after titleCenter is set, later calls such as the one in
	 * resetContents do nothing. Labels and listeners made here are used by every view switch, so
	 * this has to run before loadAndLaunchScreens.
	 */
	public void setUpCustomTitleBar() {
		if(customTitleSupported && titleCenter == null) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_layout);
			titleCenter = (TextView) findViewById(R.id.titleCenter);
			titleCenter.setText(this.feedLinkKey);
			
			listButtonLabel = getString(R.string.listButtonLabel);
			mapButtonLabel = getString(R.string.mapButtonLabel);

			outAndAboutFeaturesListMapButton = (Button)findViewById(R.id.titleRight);
			outAndAboutFeaturesListMapButton.setText(listButtonLabel);
			outAndAboutFeaturesListMapButton.setVisibility(View.VISIBLE);
			
			outAndAboutFeaturesRefineButton = (Button)findViewById(R.id.titleLeft);
			outAndAboutFeaturesRefineButton.setText(getString(R.string.refineButtonLabel));
			
			// The list/map button's listener is paired with the refine button as the other button,
			// and the refine listener with the list/map button, so showRefineView can disable
			// both.
			listMapButtonOnClickListener = createHeaderButtonOnClickListener(outAndAboutFeaturesRefineButton, false);
			refineButtonOnClickListener = createHeaderButtonOnClickListener(outAndAboutFeaturesListMapButton, true);
			
			outAndAboutFeaturesListMapButton.setOnClickListener(listMapButtonOnClickListener);
			outAndAboutFeaturesRefineButton.setOnClickListener(refineButtonOnClickListener);
		}
	}
	
	/**
	 * Builds a title button listener: the refine variant opens the refine page, the other toggles
	 * between map and list; both hide the keyboard afterwards.
	 */
	private View.OnClickListener createHeaderButtonOnClickListener(final Button theOtherButton, final boolean refinePressed) {
		return new View.OnClickListener() {
			public void onClick(View view) {
				if(refinePressed) {
					showRefineView(view);
				}
				else {
					showListOrMapView(view);
				}
				
				hideKeyboardIfNecessary();
			};
			
			private void showListOrMapView(View view) {
				//get clicked button label
				String buttonLabel = ((Button)view).getText().toString();
				// The clicked button's text names the view it leads to; setSelectedView turns that
				// into a flipper index through locationViewTitles and renders it.
				setSelectedView(buttonLabel);
				
				// The button then shows the other label, so pressing it on the list view brings
				// back the map label and the next press returns to the list.
				String otherViewLabel = listButtonLabel.equalsIgnoreCase(buttonLabel) ? mapButtonLabel : listButtonLabel;
				
				outAndAboutFeaturesListMapButton.setText(otherViewLabel);
				
				locationViewFlipper.setDisplayedChild(selectedViewIdx);
			}
			
			private void showRefineView(View view) {
				// Both title buttons fade out and lose their listeners while the refine page is
				// open; fliptoCorrectChildView or showButtonsInTitle restores them.
				view.startAnimation(fadeOutAnimation);
				view.setOnClickListener(null);
				
				theOtherButton.startAnimation(fadeOutAnimation);
				theOtherButton.setOnClickListener(null);
				
				String selectedView = ((Button)view).getText().toString();
				titleCenter.setText(selectedView);
				
				locationViewFlipper.setDisplayedChild(1);
			}
		};
	}
	
	/**
	 * Saves the chosen view label under feedLinkKey + "_LocationView"; the last matching title
	 * sets the index, and an unmatched label leaves the index as it was.
	 */
	private void setSelectedView(String selectedView) {
		SharedPreferenceUtil.getInstance(this).putString(feedLinkKey + "_LocationView", selectedView);
		
		for(int i = 0; i < locationViewTitles.length; i++) {
			String locationViewTitle = locationViewTitles[i];
			if(locationViewTitle.equalsIgnoreCase(selectedView)) {
				selectedViewIdx = i;
			}
		}
		
		renderMapOrListView();
	}
	
	private void setLastSelectedView() {
		// With nothing saved the value is null, equalsIgnoreCase(null) is false for every title,
		// and the index keeps its current value, falling back to 0 only when it is still -1.
		String lastSelectedView = SharedPreferenceUtil.getInstance(this).getString(feedLinkKey + "_LocationView", null);
		
		for(int i = 0; i < locationViewTitles.length; i++) {
			String locationViewTitle = locationViewTitles[i];
			if(locationViewTitle.equalsIgnoreCase(lastSelectedView)) {
				selectedViewIdx = i;
			}
		}
		
		if(selectedViewIdx == -1) {
			//there is no defined last selectedviewIdx or there is something wrong with the stores value. 
			//Set the default to the first view i.e 0
			selectedViewIdx = 0;
		}
		
		outAndAboutFeaturesListMapButton.setText(selectedViewIdx == 2 ? mapButtonLabel : listButtonLabel);
	}
	
	/**
	 * Draws only index 0 or 2; any other index leaves the page as it is.
	 */
	private void renderMapOrListView() {
		if(selectedViewIdx == 0) {
			//this is the map view
			drawOverlayMarkersForFilteredProperties();
			
		}
		else if(selectedViewIdx == 2) {
			//This is the list view
			initialzeOutAndAboutListView(false);
		}
	}
	
	/**
	 * Rebuilds one refine row per feature in the feed. A toggle is restored as checked when
	 * feedLinkKey + "refine_" + feature id exists, for example "Krefine_7", and its id is added to
	 * the feed's selected filters; saved ids of features no longer in the feed are not restored.
	 */
	private void initialiseRefineView() {
		refineFeaturesRowsLayout = (LinearLayout) findViewById(R.id.refineCategoryLayout);
		refineFeaturesRowsLayout.removeAllViews();
		
		List<OutAndAboutFeature> outAndAboutFeatures= outAndAboutAdvancedFeed.getOutAndAboutFeatures();
		if(outAndAboutFeatures != null && !outAndAboutFeatures.isEmpty()) {
			LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			SharedPreferenceUtil sharedPreferenceUtil = SharedPreferenceUtil.getInstance(this);
			
			for(int i = 0; i < outAndAboutFeatures.size(); i++) {
				OutAndAboutFeature outAndAboutFeature = outAndAboutFeatures.get(i);
				String categoryLabel = outAndAboutFeature.name;
				
				ViewGroup singleRowViewGroup = (ViewGroup) layoutInflater.inflate(R.layout.outandabout_refine_row, null);
				
				final ImageView categoryImageView = (ImageView)singleRowViewGroup.findViewById(R.id.refineImage);
				
				ImageLoaderExecutor imageLoaderExecutor = ImageLoaderExecutor.getInstance();
				String featureImgUrl = outAndAboutAdvancedFeed.getBaseUrl() + outAndAboutFeature.image;
				// The handler is created on the UI thread, so the row image is set there; a null
				// result leaves the image view empty.
				imageLoaderExecutor.execute(featureImgUrl, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if(msg.obj != null) {
							categoryImageView.setImageDrawable((Drawable)msg.obj);
						}
					}
				}, getApplicationContext());
				
				TextView categoryLabelTextView = (TextView) singleRowViewGroup.findViewById(R.id.refineLabel);
				categoryLabelTextView.setText(categoryLabel);
				
				if(i == outAndAboutFeatures.size() - 1) {
					// The last row hides its divider.
					singleRowViewGroup.findViewById(R.id.rowDivider).setVisibility(View.GONE);
				}
				
				ToggleButton refineToggleButton = (ToggleButton) singleRowViewGroup.findViewById(R.id.refineToggle);
				
				if(sharedPreferenceUtil.contains(feedLinkKey + "refine_" + outAndAboutFeature.id)) {
					//if the option was cached in the sharedPreferences at an earlier stage
					//and the feature still exists, then check the toggle button and
					//add to the selected filter list
					refineToggleButton.setChecked(true);
					
					outAndAboutAdvancedFeed.addToSelectedFilterList(outAndAboutFeature.id);
				}
				
				// The listener is attached after setChecked, so restoring a saved state neither
				// writes the preference again nor adds the id twice.
				refineToggleButton.setOnCheckedChangeListener(createRefineOnCheckedListener(outAndAboutFeature.id));
				
				refineFeaturesRowsLayout.addView(singleRowViewGroup);
			}
			
			//after the toggle buttons are created, show the result for default selected states
			updateMatchingResults();
			
			// The refine button is shown only when the feed has features to filter on.
			outAndAboutFeaturesRefineButton.setVisibility(View.VISIBLE);
		}
		else {
			outAndAboutFeaturesRefineButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Checking a feature stores "ON" under its key and adds it to the feed's filters; unchecking
	 * removes both. Only the match count updates here; the map or list is rebuilt when the user
	 * goes back from the refine page.
	 */
	private CompoundButton.OnCheckedChangeListener createRefineOnCheckedListener(final String refineId) {
		return new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton button, boolean checked) {
						if(checked) {
							//add to cache
							SharedPreferenceUtil.getInstance(OutAndAboutFeaturesActivity.this).putString(feedLinkKey + "refine_" + refineId, "ON");
							
							outAndAboutAdvancedFeed.addToSelectedFilterList(refineId);
						}
						else {
							//remove from cache if exists
							SharedPreferenceUtil.getInstance(OutAndAboutFeaturesActivity.this).remove(feedLinkKey + "refine_" + refineId);
							
							outAndAboutAdvancedFeed.removeFromSelectedFilterList(refineId);
						}
		
						updateMatchingResults();
					}
		};
	}
		
	private void updateMatchingResults() {
		refineMatchingResultsTextView.setText(outAndAboutAdvancedFeed.getMatchingResults());
	}
	
	/**
	 * From the refine page (1) goes back with a forced refresh so the list reflects changed
	 * filters; from the detail page (3) shrinks the detail first and goes back without forcing a
	 * list rebuild. Any other page uses the default back action.
	 */
	public void onBackPressed() {
    	int displayedChild = locationViewFlipper.getDisplayedChild();
    	
    	if(displayedChild == 1
    			|| displayedChild == 3) {
    		
    		if(displayedChild == 3) {
    			outAndAboutAdvancedDetailRenderer.shrinkIfNecessary();
    		}
    		fliptoCorrectChildView(selectedViewIdx, displayedChild == 1);
    	} else {
    		super.onBackPressed();
    	}
    }
	
	/**
	 * Shows the given page and resets the title, then builds the list or redraws the markers
	 * according to selectedViewIdx rather than viewIdx, and gives the title buttons back their
	 * listeners with a fade-in.
	 */
	public void fliptoCorrectChildView(int viewIdx, boolean forceRefresh) {
		locationViewFlipper.setDisplayedChild(viewIdx);
		titleCenter.setText(feedLinkKey);
		
		if(selectedViewIdx == 2) {
			initialzeOutAndAboutListView(forceRefresh);
		}
		else {
			hideKeyboardIfNecessary();
			
			drawOverlayMarkersForFilteredProperties();
		}
		
		outAndAboutFeaturesListMapButton.setOnClickListener(listMapButtonOnClickListener);
		outAndAboutFeaturesListMapButton.startAnimation(fadeInAnimation);
		
		// The refine button comes back only when the feed has features, matching its visibility
		// set in initialiseRefineView.
		if(outAndAboutAdvancedFeed != null 
				&& outAndAboutAdvancedFeed.getOutAndAboutFeatures() != null
				&& !outAndAboutAdvancedFeed.getOutAndAboutFeatures().isEmpty()) {
			outAndAboutFeaturesRefineButton.setOnClickListener(refineButtonOnClickListener);
			outAndAboutFeaturesRefineButton.startAnimation(fadeInAnimation);
		}
	}
	
	private void hideKeyboardIfNecessary() {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Uses the search field's window token, which belongs to the whole window, so any open
		// keyboard is closed.
		imm.hideSoftInputFromWindow(reduceLocationsEditText.getWindowToken(), 0);
	}
	
	/**
	 * Looks up the ListView once and builds a new adapter when there is none or a refresh is
	 * forced. Rebuilding clears the search text, reloads the filtered locations, computes
	 * distances and gives the adapter a copy, so refreshList clearing the adapter never empties
	 * locationsInView.
	 */
	private void initialzeOutAndAboutListView(boolean forceRefresh) {
		
		if(outAndAboutFeaturesListView == null) {
			outAndAboutFeaturesListView = (ListView) findViewById(R.id.locationListView);
		}
		
		if(outAndAboutListAdapter == null || forceRefresh) {
			//reset the reduce location edit text to null 
			//as we will be refreshing data itself
			reduceLocationsEditText.setText("");
			
			locationsInView = outAndAboutAdvancedFeed.getLocationsMatchingSelectedFilters();
			
			calculateDistanceFromMe(locationsInView);
			
			outAndAboutListAdapter = new OutAndAboutListAdapter (getApplicationContext(), R.layout.outandabout_list_row, new ArrayList<ie.velvinor.lx.feeds.Location>(locationsInView));
			outAndAboutFeaturesListView.setAdapter(outAndAboutListAdapter);
			outAndAboutFeaturesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// A tapped row renders that location into the detail layout, which the renderer
				// shows as flipper page 3.
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					hideKeyboardIfNecessary(); //hide the keyboard if no longer required
					
					ie.velvinor.lx.feeds.Location location = (ie.velvinor.lx.feeds.Location)adapterView.getAdapter().getItem(position);
					
					outAndAboutAdvancedDetailRenderer = 
						new OutAndAboutAdvancedDetailRenderer(locationDetailRelativeLayout, location,
						OutAndAboutFeaturesActivity.this, locationViewFlipper, 3);
					
					try {
						outAndAboutAdvancedDetailRenderer.render(true);
					}catch(Exception e) {
						e.printStackTrace();
					}							
				}
			});
		}
		
		// The match count on the refine page is refreshed even when the existing adapter is
		// reused.
		updateMatchingResults();
	}

	public boolean isHdpiDevice() {
		return isHdpiDevice;
	}
	
	public void setOutAndAboutAdvancedDetailRenderer(OutAndAboutAdvancedDetailRenderer outAndAboutAdvancedDetailRenderer) {
		this.outAndAboutAdvancedDetailRenderer = outAndAboutAdvancedDetailRenderer;
	}
	
	/**
	 * With a known position, sets each location's distance in the chosen unit and sorts the list
	 * in place, nearest first; without one, nothing changes.
	 */
	private void calculateDistanceFromMe(List<OutAndAboutLocation> locations) {
		String distanceMetric = SharedPreferenceUtil.getInstance(this).getString("DISTANCE_METRIC", "mls");
		
		if(outAndAboutFeaturesLocation != null) {
			for(ie.velvinor.lx.feeds.Location location : locations) {
				Location categoryItemLocation = new Location("network");
				categoryItemLocation.setLatitude(Double.parseDouble(location.getLatitude()));
				categoryItemLocation.setLongitude(Double.parseDouble(location.getLongitude()));
				
				float distanceMetres = outAndAboutFeaturesLocation.distanceTo(categoryItemLocation); //distance in metres
				location.setDistance(calculateMetricValue(distanceMetres, distanceMetric));
			}
			
			Collections.sort(locations, new Comparator<ie.velvinor.lx.feeds.Location>() {
				@Override
				public int compare(ie.velvinor.lx.feeds.Location location, ie.velvinor.lx.feeds.Location location2) {
					int retValue = 1;
					if (location != null && location.getDistance() != null) {
						retValue = location.getDistance().compareTo(location2.getDistance());
					}
					
					return retValue;
				}
			});
		}
	}

   private void calculateDistanceFromMe(OutAndAboutLocation location) {
        String distanceMetric = SharedPreferenceUtil.getInstance(this).getString("DISTANCE_METRIC", "mls");

        if(outAndAboutFeaturesLocation != null) {
            Location categoryItemLocation = new Location("network");
            categoryItemLocation.setLatitude(Double.parseDouble(location.getLatitude()));
            categoryItemLocation.setLongitude(Double.parseDouble(location.getLongitude()));

            float distanceMetres = outAndAboutFeaturesLocation.distanceTo(categoryItemLocation); //distance in metres
            location.setDistance(calculateMetricValue(distanceMetres, distanceMetric));
        }
    }
	/**
	 * Converts metres to kilometres when the unit is "kms" in any case, otherwise to miles,
	 * rounded half up to one decimal place. For 2414 metres: 2414 / 1000 gives 2.4 km, 2414 /
	 * 1609.344 ≈ 1.49999 gives 1.5 miles.
	 */
	private BigDecimal calculateMetricValue(float distanceMetres, String distanceMetric) {
		BigDecimal distance = new BigDecimal(distanceMetres);
		BigDecimal metricDivider;
		if("kms".equalsIgnoreCase(distanceMetric)) {
			metricDivider = new BigDecimal("1000");
		}
		else {
			metricDivider = new BigDecimal("1609.344");
		}
		return distance.divide(metricDivider, 1, BigDecimal.ROUND_HALF_UP);
	}
	
	/**
	 * Row adapter showing a thumbnail, title, feature icons in rows of up to eight, and the
	 * distance with its unit. Loaded images are cached by URL in this adapter, so a new adapter
	 * starts with an empty cache.
	 */
	public class OutAndAboutListAdapter extends ArrayAdapter {

		private LayoutInflater inflater = null;
		private Map<String, Drawable> simpleDrawableCache = new HashMap<String, Drawable>();
		private String distanceMetric;
		
		public OutAndAboutListAdapter(Context context, int textViewResourceId, List objects) {
			super(context, textViewResourceId, objects); 
			inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The unit suffix is read once here, while calculateDistanceFromMe reads the setting
			// on each call.
			distanceMetric = SharedPreferenceUtil.getInstance(OutAndAboutFeaturesActivity.this).getString("DISTANCE_METRIC", "mls");
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			
			ViewHolder viewHolder;
			// A new row is inflated and its child views kept in a ViewHolder on its tag; a
			// recycled row reuses them without lookups.
			if (vi == null) {
				vi = inflater.inflate(R.layout.outandabout_list_row, null);
				
				viewHolder = new ViewHolder();
				viewHolder.locationThumbnailImageView = (ImageView)vi.findViewById(R.id.locationThumbnail);
				viewHolder.locationTitle = (TextView)vi.findViewById(R.id.locationTitle);
				viewHolder.locationFiltersRowLayout = (LinearLayout)vi.findViewById(R.id.locationsFilterVerticalLayout);
				viewHolder.distanceTextView = (TextView)vi.findViewById(R.id.distance);
				
				vi.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			ie.velvinor.lx.feeds.Location location = (ie.velvinor.lx.feeds.Location)getItem(position);
			ImageLoaderExecutor imageLoaderExecutor = ImageLoaderExecutor.getInstance();
			
			//getCustom detail image or default detail image as the view is the detail view
			String detailImageUrl = null;
			// The custom detail image is preferred; the URL stays null when the location has
			// neither image.
			if(location.getCustomDetailImage() != null && location.getCustomDetailImage().length() > 0) {
				detailImageUrl = location.getBaseUrl() + location.getCustomDetailImage();
			}
			else if (location.getDefaultDetailImage() != null && location.getDefaultDetailImage().length() > 0){
				detailImageUrl = location.getBaseUrl() + location.getDefaultDetailImage();
			}
			
			// A recycled row is tagged with this location's URL, so a load started for the location
			// it showed before does not land on it.
			viewHolder.locationThumbnailImageView.setTag(detailImageUrl);
			final ViewHolder finalViewHolder = viewHolder;
			final String finalDetailImageUrl = detailImageUrl;
			// A cached image is shown at once; otherwise a load starts and the row stays empty
			// until it arrives.
			if(simpleDrawableCache.containsKey(detailImageUrl)) {
				viewHolder.locationThumbnailImageView.setImageDrawable(simpleDrawableCache.get(detailImageUrl));
			}
			else {
				// no picture until this location's own has loaded, and none if it has no image
				viewHolder.locationThumbnailImageView.setImageDrawable(null);
				imageLoaderExecutor.execute(detailImageUrl, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if(msg.obj != null) {
							final Drawable drawable = (Drawable)msg.obj;
							// For example a row recycled from location A to B has B's URL as its
							// tag, so A's late image is cached but not shown on it.
							if(finalDetailImageUrl.equals(finalViewHolder.locationThumbnailImageView.getTag())) {
								finalViewHolder.locationThumbnailImageView.setImageDrawable(drawable);
							}
							// Cached even when the row has moved on, so the next bind of that
							// location shows it immediately.
							simpleDrawableCache.put(finalDetailImageUrl, drawable);
						}
					}
				}, getApplicationContext());
			}
					
			viewHolder.locationTitle.setText(location.getTitle());
			
			List<String> features = location.getFeatures();
			// Recycled rows still hold the previous location's icons, so they are removed
			// before rebuilding, also for a location without features.
			viewHolder.locationFiltersRowLayout .removeAllViews();
			if(features != null && features.size() != 0) {
				LinearLayout locationFiltersLayout = new LinearLayout(OutAndAboutFeaturesActivity.this);
				locationFiltersLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				
				for(int i = 0; i < features.size(); i++) {
					boolean isLastFeature = i == features.size() - 1;
					String featureId = features.get(i);
					// A feature without an image URL gets no icon but still counts towards the
					// eight per row.
					final String featureImageUrl = outAndAboutAdvancedFeed.getFilterImageUrlMatchingId(featureId);
					
					if(featureImageUrl != null) {
						final ImageView featureImageView = new ImageView(OutAndAboutFeaturesActivity.this);
						
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						// Margins are in pixels: 5 to the right of each icon.
						layoutParams.setMargins(0, 0, 5, 0);
						
						featureImageView.setLayoutParams(layoutParams);
						
						if(simpleDrawableCache.containsKey(featureImageUrl)) {
							featureImageView.setImageDrawable(simpleDrawableCache.get(featureImageUrl));
						}
						else {
							imageLoaderExecutor.execute(featureImageUrl, new Handler() {
								@Override
								public void handleMessage(Message msg) {
									if(msg.obj != null) {
										final Drawable drawable = (Drawable)msg.obj;
										featureImageView.setImageDrawable(drawable);
										simpleDrawableCache.put(featureImageUrl, drawable);
									}
								}
							}, getApplicationContext());
						}
						
						locationFiltersLayout.addView(featureImageView);
					}
					
					//at most 8 feature icons per row
					if((i + 1) % 8 == 0 || isLastFeature) {
						viewHolder.locationFiltersRowLayout.addView(locationFiltersLayout);
						
						if(!isLastFeature) {
							locationFiltersLayout = new LinearLayout(OutAndAboutFeaturesActivity.this);
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							// Rows after the first get a 5-pixel top margin.
							layoutParams.setMargins(0, 5, 0, 0);
							locationFiltersLayout.setLayoutParams(layoutParams);
						}
					}				
				}
			}
			
			setDistanceOnTextView(location, viewHolder.distanceTextView);
			
			return vi;
		}
		
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		class ViewHolder {
			ImageView locationThumbnailImageView;
			TextView locationTitle;
			LinearLayout locationFiltersRowLayout;
			TextView distanceTextView;
		}
		
		/**
		 * Shows the distance with the unit suffix, such as "1.5mls", or a waiting message until a
		 * position has given the location a distance.
		 */
		private void setDistanceOnTextView(ie.velvinor.lx.feeds.Location location, TextView distanceTextView) {
			if(location.getDistance() != null) {
				distanceTextView.setText(location.getDistance().toString() + distanceMetric);
			}
			else {
				distanceTextView.setText(getString(R.string.waitingForLocationMessage));
			}
		}
	}

	/*
	 * This is required to create the options menu. 
	 */
	public boolean createOptionsMenu(Menu menu) {
		//create options menu from specific activity
		//in case of no options menu, just simply return true as in this method.
		return true;
	}
	
	/*
	 * This is used to handle the action on option menu item selection. 
	 */
	public boolean optionsItemSelected(MenuItem item) {
		//perform the action from the Activity's controller
		return activityController.optionItemSelected(this, item);
	}
	
	/**
	 * Resets the model, removes the markers and reloads the feed in the background. The load is
	 * asynchronous, so the ListView field is cleared before the new feed arrives and the next list
	 * build looks the view up again.
	 */
	public void resetContents() throws Exception {
		if(lxModel != null) {
			lxModel.reset();
		}
		removeAllOverlayMarkers();
		mapView.invalidate();
		
		setUpCustomTitleBar();
		initializeModelAndFeed();
		outAndAboutFeaturesListView = null;//This is required to refresh the contents
	}

	/**
	 * Taps each marker whose overlay type equals the title ignoring case, opening its balloon at
	 * the point; filtered markers have type title plus category, so the title must be given in
	 * that form to match them.
	 */
	public void showSelectedLocationOnMap(String title, GeoPoint geoPoint) {
		if(locationsInView == null) {
			//if locationsInView is not initialised i.e null, that means that map overlays have not been drawn. 
			//initialise it here. 
			drawOverlayMarkersForFilteredProperties();
		}
		
		final List<com.google.android.maps.Overlay> mapOverlays = mapView.getOverlays();
		for(int i = 0; i < mapOverlays.size(); i++) {
			Overlay overlay = mapOverlays.get(i);
			if(overlay instanceof OutAndAboutOverlay 
					&& title.equalsIgnoreCase(((OutAndAboutOverlay)overlay).getOverlayType())) {
				((OutAndAboutOverlay)overlay).onTap(geoPoint, mapView);
			}
		}
	}
	
	public void performListMapButtonClick() {
		// The click toggles map and list only while the button has its listener, which
		// hideButtonsInTitle removes.
		titleCenter.setText(feedLinkKey);
		outAndAboutFeaturesListMapButton.performClick();
	}
	
	public OutAndAboutAdvancedFeed getOutAndAboutAdvancedFeed() {
		return outAndAboutAdvancedFeed;
	}

	public ViewFlipper getLocationViewFlipper() {
		return locationViewFlipper;
	}

	public RelativeLayout getLocationDetailRelativeLayout() {
		return locationDetailRelativeLayout;
	}
	
	/**
	 * Fades out both title buttons and removes their listeners; showButtonsInTitle reverses it,
	 * bringing the refine button back only when the feed has features.
	 */
	public void hideButtonsInTitle() {
		if(outAndAboutAdvancedFeed != null 
				&& outAndAboutAdvancedFeed.getOutAndAboutFeatures() != null
				&& !outAndAboutAdvancedFeed.getOutAndAboutFeatures().isEmpty()) {
			outAndAboutFeaturesRefineButton.startAnimation(fadeOutAnimation);
		}
		
		outAndAboutFeaturesListMapButton.startAnimation(fadeOutAnimation);
		outAndAboutFeaturesListMapButton.setOnClickListener(null);
		outAndAboutFeaturesRefineButton.setOnClickListener(null);
	}

	public void showButtonsInTitle() {
		outAndAboutFeaturesListMapButton.setOnClickListener(listMapButtonOnClickListener);
		outAndAboutFeaturesListMapButton.startAnimation(fadeInAnimation);
		
		if(outAndAboutAdvancedFeed != null 
				&& outAndAboutAdvancedFeed.getOutAndAboutFeatures() != null
				&& !outAndAboutAdvancedFeed.getOutAndAboutFeatures().isEmpty()) {
			outAndAboutFeaturesRefineButton.setOnClickListener(refineButtonOnClickListener);
			outAndAboutFeaturesRefineButton.startAnimation(fadeInAnimation);
		}
	}

	public void setCentreTitle(String centreTitle) {
		titleCenter.setText(centreTitle);
	}
	
	/**
	 * Refills the adapter with the locations whose title or address starts with the search text,
	 * ignoring case. Filter "ma" matches title "Main Street" through its prefix "Ma"; a filter
	 * longer than the title, such as "Bog" against "Bo", compares the whole title and fails; an
	 * empty filter matches every location.
	 */
	private void refreshList() {
		// Notifications are off while clearing and adding, so the list redraws once at the end
		// instead of for each change.
		outAndAboutListAdapter.setNotifyOnChange(false);
		outAndAboutListAdapter.clear();
		String filterCriteria = reduceLocationsEditText.getText().toString();
		for(int j = 0; j < locationsInView.size(); j++) {
				ie.velvinor.lx.feeds.Location location = locationsInView.get(j);
				
				String title = location.getTitle() != null ? location.getTitle() : "";
				String address = location.getAddress() != null ? location.getAddress() : "";
				
					//match against the first few characters in title and address attriute.
					//defaults these to the whole string if its not long enough
				title = filterCriteria.length() <= title.length() ? title.substring(0, filterCriteria.length()) : title;
				address = filterCriteria.length() <= address.length() ? address.substring(0, filterCriteria.length()) : address;
				
				if(title.equalsIgnoreCase(filterCriteria)
						|| address.equalsIgnoreCase(filterCriteria)) {
					outAndAboutListAdapter.add(location);
				}
		}
		// Besides redrawing once, this turns change notifications back on for the adapter.
		outAndAboutListAdapter.notifyDataSetChanged();
	}
}
