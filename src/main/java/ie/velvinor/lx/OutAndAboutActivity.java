/*
 * Shows the locations of one feed as pins on a map and as drill-down lists of categories,
 * sub-categories and items. createActivity sets up the views and then calls
 * initializeModelAndFeed, which loads the feed on a background thread and posts LOAD_SUCCESS or
 * LOAD_FAILURE to loadActivityHandler. On success that handler shows the category toggles that
 * have locations, draws the property pins and may ask to use the user's location. Toggles add and
 * remove map overlays by an overlay type string. The List button drives a ViewFlipperController
 * whose index tracks the flipper (map, categories, items or sub-categories, sub-category items).
 * The user's last fix feeds the distance sorting of the lists.
 */
package ie.velvinor.lx;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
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
import ie.velvinor.lx.feeds.Location;
import ie.velvinor.lx.feeds.config.FormatEnum;
import ie.velvinor.lx.feeds.outandabout.OutAndAboutFeed;
import ie.velvinor.lx.model.CategoryDrawableEnum;
import ie.velvinor.lx.model.LXModel;
import ie.velvinor.lx.overlays.OutAndAboutOverlay;
import ie.velvinor.lx.util.DrawableManager;
import ie.velvinor.lx.util.LXPropertiesUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Map screen whose fields are shared by the background load, the UI handlers and the list
 * listeners; most of them are set in createActivity and set to null in destroyActivity.
 */
public class OutAndAboutActivity extends LXMapActivity implements GxObservable
{
	
	/**
	 * Created in createActivity; onBackPressed reads its currentIndex to decide between stepping
	 * back through the lists and the default back action.
	 */
	ViewFlipperController viewFlipperController;
	
	/**
	 * Assigned on the AsyncTask's background thread; loadActivityHandler reads it only after the
	 * task has finished and posted LOAD_SUCCESS.
	 */
	OutAndAboutFeed outAndAboutFeed;
	
	/**
	 * Keeps currentIndex in step with the flipper's displayed child, so the title text, the List
	 * button and page tracking match what is on screen. Moves must go through this class; calling
	 * the ViewFlipper directly would leave currentIndex pointing at another view.
	 */
	public class ViewFlipperController
	{
		private final ViewFlipper viewFlipper;
		
		/**
		 * Ranges from 0 to MAX_VIEWS - 1: 0 is the map, 1 the category list, 2 an item or
		 * sub-category list and 3 a sub-category's item list.
		 */
		public int currentIndex = 0;
		
		/**
		 * The index wraps at this count, so a showNext from 3 lands on 0, the map.
		 */
		public final int MAX_VIEWS = 4;
		
		//first is map, seccond is categories, third is category type items
		//fourth is catgorys they are fecthed from feed 
		private final int[] titles = new int[]{-1,R.string.categoriesTitle};
		
		/**
		 * Title given when entering index 2; showPrevious uses it when stepping back from index 3
		 * to 2 with no title, since titles has no entry for 2.
		 */
		private String tempTitle;

		
		public ViewFlipperController(ViewFlipper viewFlipper)
		{
			this.viewFlipper = viewFlipper;
		}
		
		/**
		 * Advances the index, wrapping 3 to 0, hides the List button on the list views and shows
		 * it again on the map. A null title at index 0 or 1 is looked up in titles; for example
		 * the List button calls showNext(null) on the map, giving index 1 and the categories
		 * title.
		 */
		public void showNext(String title)
		{
			currentIndex++;
			if(currentIndex >= MAX_VIEWS)
			{
				this.currentIndex = 0;
				// Coming back to the map by wrapping, so the List button is shown again.
				outAndAboutListImage.setVisibility(View.VISIBLE);
			}
			
			if(currentIndex == 1)
			{
				outAndAboutListImage.setVisibility(View.GONE);
				// Each entry into a list view is recorded as a page view under its own path.
				activityController.trackPageView("/OutAboutListView", getApplicationContext());
			}
			else if(currentIndex == 2)
			{
				outAndAboutListImage.setVisibility(View.GONE);
				activityController.trackPageView("/OutAboutSubCategoryView", getApplicationContext());
				// Saved so that a later back press from index 3 can restore this title.
				tempTitle = title;
			}

			if( currentIndex < 3 && title == null ){
				int titleInt =titles[currentIndex];
				if(titleInt == -1)
					title = feedLinkKey;
				else
					title = getString(titleInt);
			}
			titleCenter.setText(title);

			// ViewFlipper.showNext also wraps from its last child to the first, matching the wrap
			// of currentIndex above.
			this.viewFlipper.showNext();
		}
		
	
		
		/**
		 * Steps the index back, wrapping 0 to MAX_VIEWS - 1, and picks the title: the given one, a
		 * titles entry, or tempTitle for index 2. onBackPressed calls it only when currentIndex is
		 * not 0.
		 */
		public void showPrevious(String title)
		{
			this.currentIndex--;
			if(currentIndex <0 ){
				currentIndex = MAX_VIEWS-1;
			}
			
			if(currentIndex == 0)
			{
				// Back on the map, so the List button returns; it was hidden when the lists were
				// entered.
				outAndAboutListImage.setVisibility(View.VISIBLE);
			}
			if( currentIndex < 3 && title == null ){
				if(currentIndex > titles.length-1){
					// Index 2 has no titles entry; for example going back from a sub-category's
					// items shows the category name stored by showNext.
					titleCenter.setText(tempTitle);
				}
				else{
					int titleInt =titles[currentIndex];
					if(titleInt == -1)
						titleCenter.setText(feedLinkKey);
					else
						titleCenter.setText(titleInt);
				}
			}
			else
				titleCenter.setText(title);
			this.viewFlipper.showPrevious();
		}
		
		/**
		 * Goes straight back to the map from any list, with the List button and the feed title.
		 */
		public void showMap()
		{
			currentIndex = 0;
			outAndAboutListImage.setVisibility(View.VISIBLE);
			titleCenter.setText(feedLinkKey);
			// Jumps straight to child 0 without stepping through the other views, so no page view
			// is tracked on the way.
			this.viewFlipper.setDisplayedChild(0);
		}
	}
	
	
	/**
	 * Result of requestWindowFeature; when false, setUpCustomTitleBar does nothing and titleCenter
	 * and outAndAboutListImage stay unset.
	 */
	private boolean customTitleSupported;
	/**
	 * Static and only ever set to true, so once a tall screen is seen it stays true for the rest
	 * of the process.
	 */
	public static boolean isHdpiDevice = false;
	/**
	 * Static, so the user's answer to the location prompt outlives this activity; createActivity
	 * sets up the locate-me toggle directly when it is true.
	 */
	private static boolean allowLocation = false;
	/**
	 * Cleared once the user presses either button of the location prompt, so the prompt is shown
	 * at most until it is answered.
	 */
	private static boolean askForLocation = true;
	private ToggleButton cultureToggle;
	private ToggleButton emergencyToggle;
	private ToggleButton barToggle;
	private ToggleButton foodToggle;
	private ToggleButton shopToggle;
	private ToggleButton transportToggle;
	private ToggleButton sportToggle;
	private MapView mapView;
	private ToggleButton locateMeToggle;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private ProgressDialog progressDialog;
	/**
	 * User's latest fix: the last known location when registerUserLocator runs, then each update.
	 * Null until locate-me is first checked, and calculateDistanceFromMe does nothing while it is
	 * null.
	 */
	private android.location.Location outAndAboutLocation;
	private ListView outAndAboutListView;
	private ViewFlipper outAndAboutViewFlipper;
	private List<Location> currentLocationList;
	private MyLocationOverlay myLocationOverlay;
	
	private Button outAndAboutListImage;
	private TextView titleCenter;
	private DisplayMetrics metrics;
	
	/**
	 * Holds the category toggles that got a listener in showHideCategoryToggle;
	 * uncheckAllCheckedCategoryButtons walks it.
	 */
	private final List<ToggleButton> toggleButtons = new ArrayList<ToggleButton>(7);


	/**
	 * Values carried in Message.what from the background load to loadActivityHandler.
	 */
	private static final int LOAD_SUCCESS = 1;
	private static final int LOAD_FAILURE = 2;

	/**
	 * Built on the background thread during the load and passed to every OutAndAboutOverlay the
	 * activity creates.
	 */
	private LXModel lxModel;


	
	/**
	 * The image URL is the location's base URL joined to its custom image name; on a device
	 * flagged as high density the image is fetched and scaled with the screen metrics. Any
	 * exception goes to the caller, which for the load path ends in showConnectionError.
	 */
	final Drawable loadPropertyMarkerFromUrl(final Location location) throws Exception
	{
		if( isHdpiDevice){
			return DrawableManager.getInstance().fetchAndScaleDrawable( location.getBaseUrl() + location.getCustomImage(), this.getApplicationContext(), metrics, true );
		}
		return DrawableManager.getInstance().fetchDrawable(location.getBaseUrl() + location.getCustomImage(), this.getApplicationContext());
	}

	
	/**
	 * Draws currentLocationList with the "LocateMe" overlay type and the me pin, with balloon taps
	 * ignored and no balloon held open.
	 */
	private final Handler locationFoundHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
						
			drawOverlayMarkers(currentLocationList, "LocateMe", getResources().getDrawable(R.drawable.oa_me),false,0,true);
		}
	};
	
	/**
	 * Shows the locate-me error in a cancelable alert with no buttons.
	 */
	private final Handler locationNotFoundHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(OutAndAboutActivity.this);
			builder.setMessage(getString(R.string.locateMeError)).setCancelable(true);

			AlertDialog alert = builder.create();
			alert.show();
		}
	};
	
	/**
	 * Created on the thread that constructs the activity, so it handles messages on the UI thread
	 * where the views may be touched. On success it runs the setup steps in order; any exception
	 * among them turns into the connection error instead.
	 */
	private final Handler loadActivityHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch (msg.what)
			{
				case LOAD_SUCCESS:
				{
					try
					{
						// Each call hides the category's layout when the feed has no locations for
						// it, or shows it and wires the toggle to draw that category's pins.
						showHideCategoryToggle(cultureToggle, CategoryEnum.Culture, R.drawable.pin_cult, R.id.categoryCultureLayout);
						showHideCategoryToggle(emergencyToggle, CategoryEnum.Emergency, R.drawable.pin_emer, R.id.categoryEmergencyLayout);
						showHideCategoryToggle(barToggle, CategoryEnum.Bar, R.drawable.pin_bar, R.id.categoryBarLayout);
						showHideCategoryToggle(foodToggle, CategoryEnum.Food, R.drawable.pin_food, R.id.categoryFoodLayout);
						showHideCategoryToggle(shopToggle, CategoryEnum.Shopping, R.drawable.pin_shop, R.id.categoryShoppingLayout);
						showHideCategoryToggle(transportToggle, CategoryEnum.Transport, R.drawable.pin_tran, R.id.categoryTransportLayout);
						showHideCategoryToggle(sportToggle, CategoryEnum.Sport, R.drawable.pin_spor, R.id.categorySportLayout);
																
						// Fetching custom pin images can throw, which the catch below reports as a
						// connection error.
						setPrimaryPropertyMarker();
					}
					catch(Exception e)
					{
						e.printStackTrace();
						if(progressDialog != null)
							progressDialog.dismiss();
						
						showConnectionError();
						
						// Leaves the switch so the location prompt is not shown after a failed
						// setup.
						break;
					}
					
					if(progressDialog != null)
						progressDialog.dismiss();

					// The prompt comes after the progress dialog is dismissed, so the two are
					// never on screen together.
					if( askForLocation){
						askToUseLocation();
					}
					break;
				}
				case LOAD_FAILURE:
				{
					if(progressDialog != null)
						progressDialog.dismiss();
					
					showConnectionError();
					break;
				}
			}
		}

	};
	
	/**
	 * Pressing OK finishes the activity; since the dialog is cancelable, back only closes the
	 * dialog and the activity stays open.
	 */
	private void showConnectionError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(OutAndAboutActivity.this);
		builder.setMessage(R.string.connectToserverErrorMessage)
			   .setCancelable(true)
			   .setTitle(getString(R.string.connectToServerErrorTitle))
		       .setPositiveButton(getString(R.string.okButtonLabel), new DialogInterface.OnClickListener()
		       {
		           public void onClick(DialogInterface dialog, int id)
		           {
		        		finish();
		           }
		       });

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * The listener is attached only when the category has locations, so a hidden toggle never
	 * draws pins.
	 */
	private void showHideCategoryToggle(ToggleButton toggleButton, CategoryEnum categoryEnum, int categoryPinDrawableId, int layoutId) throws Exception
	{
		if(! outAndAboutFeed.hasLocations(categoryEnum)  )
		{
			findViewById(layoutId).setVisibility(View.GONE);
		}
		else
		{
			findViewById(layoutId).setVisibility(View.VISIBLE);
			toggleButton.setOnCheckedChangeListener(createCategoryOnCheckedListener(categoryEnum, categoryPinDrawableId));
			toggleButtons.add(toggleButton);
		}
	}
	
	
	
	/**
	 * The prompt text is a resource string used as a format, with the primary location's title as
	 * its argument. Allow sets up the toggle, Don't Allow hides it and shows a warning; cancelling
	 * the dialog changes nothing, so it is asked again after the next successful load.
	 */
	private void askToUseLocation()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String locationRequest=getString(R.string.locationRequest);
		locationRequest = String.format(locationRequest, outAndAboutFeed.getPrimaryLocation().getTitle());
		builder.setMessage(  locationRequest)
			   .setCancelable(true)
		       .setPositiveButton(getString(R.string.locationRequestOk), new DialogInterface.OnClickListener()
		       {
		           public void onClick(DialogInterface dialog, int id)
		           {
		        	   allowLocation = true;
		        	   setupLocateMeToggle();
		        	   askForLocation = false; 
		           }
		       }).setNegativeButton(getString(R.string.locationRequestDontAllow), new DialogInterface.OnClickListener()
		       {
			       public void onClick(DialogInterface dialogInterface, int i) 
			       {
			    	   allowLocation = false;
			    	   locateMeToggle.setVisibility(View.GONE);
			    	   askForLocation = false;
			    	   showNoLocationWarning();
			       }
		       }).setTitle(getString(R.string.locationRequestTitle));   
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	/**
	 * Wires the locate-me toggle and makes it visible; called from the Allow button or from
	 * createActivity when allowLocation is already true.
	 */
	private void setupLocateMeToggle()
	{
		locateMeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton toggleButton, boolean checked)
			{
				if (toggleButton.isChecked())
				{
					// The location overlay and location updates are created on the first check
					// only. Later checks add the same overlay again and follow the user again.
					if (myLocationOverlay == null)
					{
						// Starts the updates that fill outAndAboutLocation for the list distances;
						// the overlay below tracks its own fix.
						registerUserLocator();

						myLocationOverlay = new MyLocationOverlay(OutAndAboutActivity.this, mapView);
						// The runnable may run off the UI thread, so the zoom is posted to the UI
						// thread; the mapView check skips it when the fix arrives after
						// destroyActivity has cleared the map.
						myLocationOverlay.runOnFirstFix(new Runnable()
						{
							@Override
							public void run()
							{
								runOnUiThread(new Runnable()
								{

									@Override
									public void run()
									{
										if (mapView != null)
											zoomToSpan(mapView.getOverlays(), mapView);
									}

								});

							}
						});
					}
					myLocationOverlay.enableMyLocation();
					mapView.getOverlays().add(myLocationOverlay);
					// Zooms to include the location overlay just added, even before its first fix.
					zoomToSpan(mapView.getOverlays(), mapView);
				}
				else
				{
					// The overlay stops following the user and is removed. The updates of
					// registerUserLocator keep running until destroyActivity.
					myLocationOverlay.disableMyLocation();
					removeMyLocationOverlay();
				}
			}
		});

		locateMeToggle.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Informs the user that location was declined; its OK button only closes the dialog.
	 */
	private void showNoLocationWarning()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String locationWarningMessage=getString(R.string.locationWarningMessage);
		builder.setMessage(  locationWarningMessage)
			   .setCancelable(true)
		       .setPositiveButton(getString(R.string.okButtonLabel), new DialogInterface.OnClickListener()
		       {
		           public void onClick(DialogInterface dialog, int id)
		           {
		           }
		       }).setTitle(getString(R.string.locationWarningTitle));   
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Builds the screen in a fixed order: the window feature is requested before setContentView,
	 * the metrics are read before the density test, and the feed load starts last so the handler
	 * finds every view set. Any exception shows the connection error, whose OK finishes the
	 * activity.
	 */
	@Override
	public void createActivity(Bundle savedInstanceState)
	{
		try
		{
			customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			metrics = new DisplayMetrics();
			Display display = getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);

			setContentView(R.layout.outandabout);

			// heuristic: taller screens are treated as high density so property pins get scaled
			if( metrics.heightPixels > 480  ){
				isHdpiDevice = true;
			}
			
			setUpCustomTitleBar();

			outAndAboutViewFlipper = (ViewFlipper) findViewById(R.id.outAndAboutFlipper);
			outAndAboutViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			outAndAboutViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));

			viewFlipperController = new ViewFlipperController(outAndAboutViewFlipper);

			mapView = (MapView) findViewById(R.id.outAndAboutMapView);
			mapView.setBuiltInZoomControls(true);
			// Satellite mode follows a static flag of LXFeedManager.
			mapView.setSatellite(LXFeedManager.useAlternativeMapping);

			cultureToggle = (ToggleButton) findViewById(R.id.categoryCulture);
			emergencyToggle = (ToggleButton) findViewById(R.id.categoryEmergency);
			barToggle = (ToggleButton) findViewById(R.id.categoryBar);
			foodToggle = (ToggleButton) findViewById(R.id.categoryFood);
			shopToggle = (ToggleButton) findViewById(R.id.categoryShopping);
			transportToggle = (ToggleButton) findViewById(R.id.categoryTransport);
			sportToggle = (ToggleButton) findViewById(R.id.categorySport);

			locateMeToggle = (ToggleButton) findViewById(R.id.locateMe);

			// Uses the answer given to an earlier instance, since allowLocation is static.
			if (allowLocation == false)
			{
				locateMeToggle.setVisibility(View.GONE);
			}
			else
			{
				setupLocateMeToggle();
			}
			initializeModelAndFeed();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			showConnectionError();
		}
	}
	
	/**
	 * Shows an indeterminate progress dialog and loads the feed on a background thread. The result
	 * always comes back as a Message: LOAD_SUCCESS only when both the model and the feed were
	 * obtained without an exception, LOAD_FAILURE otherwise.
	 */
	private void initializeModelAndFeed()
	{
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loadingMessage), true);


		new AsyncTask()
		{			
			@Override
			protected Object doInBackground(Object... objects)
			{
				int status = LOAD_FAILURE;

				try
				{
					lxModel = new LXModel(getApplicationContext());
					// Boolean.valueOf gives true only for the text "true" in any case; a missing
					// or other value picks getFeedData, true picks getFeedDataFromWeb.
					boolean forceLoad = Boolean.valueOf(LXPropertiesUtil.getProperty("oanda.forceload", getApplicationContext()));
					
					if(forceLoad == false)
						outAndAboutFeed = ((OutAndAboutFeed) lxModel.getFeedData(feedLinkKey, getApplicationContext(), FormatEnum.OutAndAbout));
					else
						outAndAboutFeed = ((OutAndAboutFeed) lxModel.getFeedDataFromWeb(feedLinkKey, getApplicationContext(), FormatEnum.OutAndAbout));
							
					
					status = LOAD_SUCCESS;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				// Built off the UI thread and returned; onPostExecute runs on the UI thread and
				// hands it to loadActivityHandler.
				Message loadMessage = new Message();
				loadMessage.what = status;

				return loadMessage;
			}
			
			
			@Override
			protected void onPostExecute(Object message)
			{
				super.onPostExecute(message);
				
				loadActivityHandler.sendMessage((Message) message);
			}
			
		}.execute((Object[]) null);
	}
	
	@Override
	public void resumeActivity()
	{
		// The user is followed again after a pause while locate-me is still checked.
		if (myLocationOverlay != null && locateMeToggle.isChecked())
			myLocationOverlay.enableMyLocation();
	}

	@Override
	public void pauseActivity()
	{
		if (progressDialog != null)
			progressDialog.dismiss();
		// The user is not followed while the screen is away, nor once it is destroyed.
		if (myLocationOverlay != null)
			myLocationOverlay.disableMyLocation();
	}

	/**
	 * Stops the location updates requested in registerUserLocator before dropping the manager,
	 * then releases the views and lists and requests a garbage collection.
	 */
	@Override
	public void destroyActivity()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		if (locationManager != null)
		{
			// Must come before locationManager is set to null below, or the listener would stay
			// registered.
			locationManager.removeUpdates(locationListener);
		}

		locationManager = null;
		
		cultureToggle = null;
		emergencyToggle = null;
		barToggle = null;
		foodToggle = null;
		shopToggle = null;
		transportToggle = null;
		sportToggle = null;
		
		mapView = null;
		locateMeToggle = null;
		
		locationManager = null;
		outAndAboutLocation = null;
		
		if(currentLocationList != null)
			currentLocationList.clear();
		
		currentLocationList = null;
				
		outAndAboutListView = null;
		outAndAboutViewFlipper = null;
		viewFlipperController = null;
		outAndAboutListImage = null;
		titleCenter = null;
		progressDialog = null;
		
		System.gc();
	}

	@Override
	public void addGxObservable()
	{
		// Registered under the simple class name, the same key removeGxObservable uses.
		activityController.addGxObservable(this.getClass().getSimpleName(), this);
	}

	@Override
	public void removeGxObservable()
	{
		activityController.removeGxObservable(this.getClass().getSimpleName());
	}

	@Override
	public void setPageViewValue()
	{
		// Path under which this screen's page views are reported.
		pageViewValue = "/OutAndAbout";
	}

	/**
	 * Draws the primary location with its custom image, then each property location as its own
	 * overlay so each can carry its own pin, and finally centres the map on the primary location.
	 * Fetching an image can throw, which loadActivityHandler reports as a connection error.
	 */
	private void setPrimaryPropertyMarker() throws Exception
	{
		
		Location primaryLocation = outAndAboutFeed.getPrimaryLocation();
		
		List<Location> primaryLocationList = new ArrayList<Location>();
		primaryLocationList.add(primaryLocation);

		// Draw the default client pin
		this.drawOverlayMarkers(primaryLocationList, CategoryEnum.Properties.name(), this.loadPropertyMarkerFromUrl(primaryLocation), 
				false,20, false);

		// Draw individual property pins
		List<Location> clientPropertyList = outAndAboutFeed.getDefaultCategorySpecificLocations(CategoryEnum.Properties);
		
		// A property with no custom image name, null or empty, gets the built-in property pin
		// instead of a fetched one.
		if(clientPropertyList != null)
		{
			for(int i=0; i<clientPropertyList.size(); i++)
			{
				Location clientLocation = clientPropertyList.get(i);
				String pinImageUrl = clientLocation.getCustomImage();
				Drawable clientPinDrawable;
				if( pinImageUrl == null  || pinImageUrl.length() == 0 ){
					clientPinDrawable =getResources().getDrawable(R.drawable.property_pin);
				}
				else{
					clientPinDrawable = loadPropertyMarkerFromUrl(clientLocation);
				}
				
				ArrayList<Location> propertyLocationList = new ArrayList<Location>(1);
				propertyLocationList.add(clientLocation);
				
				drawOverlayMarkers(propertyLocationList, CategoryEnum.Properties.name(), clientPinDrawable,false,20, false);
			}
		}
		// Coordinates are strings in degrees; both must be present before they are parsed.
		if(primaryLocation != null && primaryLocation.getLatitude() != null && primaryLocation.getLatitude().length() > 0
				&& primaryLocation.getLongitude() != null && primaryLocation.getLongitude().length() > 0 )
		{
			// Move the map to the default primary property location
			GeoPoint geoPoint = new GeoPoint(
					(int) (Double.parseDouble(primaryLocation.getLatitude()) * 1E6), 
					(int) (Double.parseDouble(primaryLocation.getLongitude()) * 1E6));
			
			// Degrees become integer microdegrees, for example 53.349805 gives 53349805.
			mapView.getController().animateTo(geoPoint);
			// Set after all pins are drawn, so this centre and zoom come after the zoomToSpan
			// calls made while drawing.
			mapView.getController().setZoom(17);
		}
		
	}
	
	
	
	/**
	 * The category's enum name is the overlay type on both paths, which is how unchecking finds
	 * the overlays that checking drew.
	 */
	private CompoundButton.OnCheckedChangeListener createCategoryOnCheckedListener(final CategoryEnum categoryEnum, final int categoryPinDrawableId)
	{
		CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton toggleButton, boolean checked)
			{
				if(toggleButton.isChecked())
				{
					// Draws every location of the category, with balloons offset by 20 and not
					// held open.
					drawOverlayMarkers(outAndAboutFeed.getDefaultCategorySpecificLocations(categoryEnum), 
									   categoryEnum.name(), 
									   getResources().getDrawable(categoryPinDrawableId),false, 20,false);
				}
				else
				{
					removeOverlayMarkers(categoryEnum.name());
				}
			}
		};
		
		return toggleListener;
	}
	
	/**
	 * Every OutAndAboutOverlay has its balloon hidden, but only those whose type matches the key,
	 * ignoring case, are removed. Other overlay kinds, such as the user location overlay, are left
	 * in place.
	 */
	private void removeOverlayMarkers(String key)
	{
		List<Overlay> mapOverlays = mapView.getOverlays();
		
		Iterator<Overlay> mapOverlaysIt = mapOverlays.iterator();
		while(mapOverlaysIt.hasNext())
		{
			Overlay overlay = mapOverlaysIt.next();

			if(overlay instanceof OutAndAboutOverlay)
			{
				OutAndAboutOverlay outAndAboutOverlay = (OutAndAboutOverlay) overlay;
				outAndAboutOverlay.hideBalloon();  
				
				if(outAndAboutOverlay.getOverlayType().equalsIgnoreCase(key))
					mapOverlaysIt.remove();
			}
		}
		// Re-fits the map to the overlays that remain.
		zoomToSpan(mapOverlays, mapView);
	}
	
	private void removeMyLocationOverlay()
	{
		List<Overlay> mapOverlays = mapView.getOverlays();
		// Removed by identity; the overlay object is kept so a later check of locate-me can add it
		// again.
		mapOverlays.remove(myLocationOverlay);
		zoomToSpan(mapOverlays, mapView);
	}
	
	/**
	 * Removes every overlay on the map, the user location overlay included, hiding each balloon
	 * first; does nothing when the map is already gone.
	 */
	private void removeAllOverlayMarkers()
	{
		if(mapView !=null){
			List<Overlay> mapOverlays = mapView.getOverlays();
	
			Iterator<Overlay> mapOverlaysIt = mapOverlays.iterator();
			while (mapOverlaysIt.hasNext())
			{
				Overlay overlay = mapOverlaysIt.next();
	
				if (overlay instanceof OutAndAboutOverlay)
				{
					OutAndAboutOverlay outAndAboutOverlay = (OutAndAboutOverlay) overlay;
					outAndAboutOverlay.hideBalloon();
				}
	
				mapOverlaysIt.remove();
			}
		}
	}
	
	/**
	 * setChecked(false) fires each toggle's listener, which removes that category's overlays from
	 * the map.
	 */
	private void uncheckAllCheckedCategoryButtons()
	{	
		for(int i=0; i<toggleButtons.size(); i++)
		{
			ToggleButton toggleButton = toggleButtons.get(i);
			
			if(toggleButton.isChecked())
			{
				toggleButton.setChecked(false);
			}
		}
	}

	/**
	 * Adds one OutAndAboutOverlay per location, each holding a single item, so overlays can be
	 * removed by type later. Overlays already on the map stay, so drawing the same locations twice
	 * adds them twice. Coordinates that do not parse as numbers throw NumberFormatException.
	 */
	final void drawOverlayMarkers(List<Location> currentLocationList, String overlayType, Drawable markerDrawable, boolean keepOpen, int balloonYOffset, boolean ignoreBalloonTap )
	{
		List<Overlay> mapOverlays = mapView.getOverlays();
		
		for (int i = 0; i < currentLocationList.size(); i++) {
			Location location = currentLocationList.get(i);

			GeoPoint geoPoint = new GeoPoint(
					(int) (Double.parseDouble(location.getLatitude()) * 1E6), 
					(int) (Double.parseDouble(location.getLongitude()) * 1E6));
			
			OverlayItem overlayItem = new OverlayItem(geoPoint, location.getTitle(), location.getAddress());
			
			OutAndAboutOverlay outAndAboutOverlay = new OutAndAboutOverlay(markerDrawable, mapView, location, lxModel);
			outAndAboutOverlay.setBalloonBottomOffset(balloonYOffset);
			outAndAboutOverlay.setOverlayType(overlayType);
			outAndAboutOverlay.addOverlay(overlayItem);			
			outAndAboutOverlay.setIgnoreBalloonTap(ignoreBalloonTap);
			
			if(keepOpen){
				// Tapping its own point opens the balloon before the overlay is added, which is
				// how a selected list item shows its details on the map.
				outAndAboutOverlay.onTap(geoPoint, mapView);
			}
			
			mapOverlays.add(outAndAboutOverlay);
		}
		
		// Only zoom to fit all markers when no balloon is being kept open
		if(keepOpen == false)
		{
			zoomToSpan(mapOverlays, mapView);
		}
		
	}

	/**
	 * Reports to the map framework that this screen shows no route.
	 */
	protected boolean isRouteDisplayed()
	{
		return false;
	}
	
	/**
	 * Starts with the last known GPS fix, falling back to the network provider, and then takes
	 * every update from both providers: a time and distance of 0 ask for updates as often as they
	 * come. Called once, on the first check of locate-me; the updates run until destroyActivity
	 * removes them.
	 */
	private void registerUserLocator()
	{	
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		android.location.Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		
		if(lastKnownLocation == null)
			lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		outAndAboutLocation = lastKnownLocation;

		locationListener = new LocationListener()
		{
			public void onLocationChanged(android.location.Location location)
			{
				outAndAboutLocation = location;
			}

			public void onStatusChanged(String s, int i, Bundle bundle)
			{
			}

			public void onProviderEnabled(String s)
			{
			}

			public void onProviderDisabled(String s)
			{
			}

		};

		// Without an explicit looper, the callbacks arrive on the calling thread's looper, here
		// the UI thread.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

	}
	
	/**
	 * Installs the custom title layout, shows the feed title and sets up the List button, which
	 * builds the category list on first use and moves the flipper from the map to index 1.
	 * resetContents calls it again so the title and listener start fresh.
	 */
	public void setUpCustomTitleBar()
    {
    	if( customTitleSupported )
		{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_layout);
			
			titleCenter = (TextView)findViewById(R.id.titleCenter);			
			titleCenter.setText(feedLinkKey);
			
			outAndAboutListImage = (Button) findViewById(R.id.titleRight);
			outAndAboutListImage.setText("List");
			outAndAboutListImage.setVisibility(View.VISIBLE);
			outAndAboutListImage.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{	
					if(outAndAboutListView == null)
					{
						// Built lazily because it needs the loaded feed; resetContents clears the
						// field so it is rebuilt from a reloaded feed.
						initializeOutAndAboutListView();
					}
					
					viewFlipperController.showNext(null);
				}
			});
		}
    }
	
    /**
     * Back steps through the lists toward the map; only on the map does it reach the default
     * behaviour.
     */
    @Override
	public void onBackPressed()
	{
		if(viewFlipperController.currentIndex != 0  ){
			viewFlipperController.showPrevious(null);
		}
		else
		super.onBackPressed();
	}
	
	/**
	 * Builds one row per CategoryDrawableEnum value that has locations in the feed, each row a map
	 * with title, category and drawable. Each value's name must also exist in CategoryEnum, or
	 * valueOf throws IllegalArgumentException. A click opens either the category's items or its
	 * sub-categories.
	 */
	private void initializeOutAndAboutListView()
	{
		outAndAboutListView = (ListView)findViewById(R.id.outAndAboutListView);
		
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();    
		
		CategoryDrawableEnum[] categoryEnums = CategoryDrawableEnum.values();
		for(int i=0; i<categoryEnums.length; i++)
		{
			CategoryDrawableEnum categoryEnum = categoryEnums[i];
			
			List<Location> locationCategoryItemList = outAndAboutFeed.getDefaultCategorySpecificLocations(CategoryEnum.valueOf(categoryEnum.name()));
			
			// Skip empty categories
			if(locationCategoryItemList == null || locationCategoryItemList.isEmpty())
			{
				continue;
			}
			
			Map<String, Object> categoryItemMap = new HashMap<String, Object>();
			
			// Check if we have got a category label from the feed
			Location firstLocation = locationCategoryItemList.get(0);
			// The feed's label on the category's first location wins; otherwise the enum name is
			// the title.
			categoryItemMap.put("title", (firstLocation.getCategoryLabel() !=null && firstLocation.getCategoryLabel().length() > 0 )?firstLocation.getCategoryLabel() : categoryEnum.name());
			
			categoryItemMap.put("category", categoryEnum.name());
			categoryItemMap.put("drawable", categoryEnum.filterDrawableId);			
			
			listItems.add(categoryItemMap);
		}

		
		outAndAboutListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The second list is reused for every category, so its listener and adapter are
				// replaced on each click.
				final ListView categoryOutAndAboutListView = (ListView)findViewById(R.id.outAndAboutCategoryListView);
				List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();   
				
				@SuppressWarnings("unchecked")
				HashMap<String, Object> data = (HashMap<String, Object> )parent.getItemAtPosition(position);
				String titleBarLabel = (String)data.get("title");
				String categoryType = (String)data.get("category");
				
				// A category without sub-categories goes straight to its items at index 2;
				// otherwise its sub-categories are listed there and their items go to index 3.
				if( outAndAboutFeed.hasSubCategories(categoryType) == false ){
					List<Location> categoryLocations = outAndAboutFeed.getDefaultCategorySpecificLocations(CategoryEnum.valueOf(categoryType));
					//SORT LOCATIONS AND ASSIGN DISTANCE METRIC
					calculateDistanceFromMe(  categoryLocations );	
					for(Location location : categoryLocations)
					{
						// Setup the data for the adapter to use in the list
						HashMap<String, Object> categoryItemMap = new HashMap<String, Object>();
						categoryItemMap.put("title", location.getTitle());
						categoryItemMap.put("drawable", data.get("drawable"));
						// Null when no distance was ever set, in which case the row hides its
						// distance text.
						categoryItemMap.put("distance", location.getDistance() );
						categoryItemMap.put("location", location);						
						listItems.add(categoryItemMap);						
					}
					
					categoryOutAndAboutListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, final int position, long id) {
							
						Location location = (Location)((HashMap<String, Object> )parent.getItemAtPosition(position)).get("location");
							
							List<Location> locationList = new ArrayList<Location>();
							locationList.add(location);
							
							// UPDATE THE MAP WITH THE SELECTED LOCATIONS
							OutAndAboutActivity.this.drawOverlayMarkers(locationList,
									location.getCategory(), getResources().getDrawable(
											CategoryDrawableEnum.valueOf(location.getCategory()).pinDrawableId),true,20,false);
							
							// Shows the map: from the item list (index 2) the next view would be
							// the sub-category list, so the controller goes to the map directly.
							viewFlipperController.showMap();
						}
					});
					
					categoryOutAndAboutListView.setAdapter(new OutAndAboutListAdapter( getApplicationContext(), listItems));
	
					viewFlipperController.showNext(titleBarLabel);
				}
				else{
					
					// Each sub-category row also carries categoryType so its click can find the
					// parent category again.
					for (Iterator<String> subCatIt = outAndAboutFeed.getCategorySubCategoryKeys(CategoryEnum.valueOf(categoryType)).iterator(); subCatIt.hasNext();)
					{
						String subCategory = subCatIt.next();
						HashMap<String, Object> categoryItemMap = new HashMap<String, Object>();
						categoryItemMap.put("title", subCategory);
						categoryItemMap.put("drawable", data.get("drawable"));	
						categoryItemMap.put("categoryType", categoryType);
						listItems.add(categoryItemMap);		
					}
					categoryOutAndAboutListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							final ListView subCategoryOutAndAboutListView = (ListView)findViewById(R.id.outAndAboutSubCategoryListView);
							List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();   
							
							@SuppressWarnings("unchecked")
							HashMap<String, Object> data = (HashMap<String, Object> )parent.getItemAtPosition(position);
							String subCategoryType = (String)data.get("title");
							String categoryType = (String)data.get("categoryType");
							// Locations of one sub-category within the category, sorted by
							// distance below like the item list.
							List<Location> categoryLocations = outAndAboutFeed.geSubCategorySpecificLocations(CategoryEnum.valueOf(categoryType),subCategoryType);;

							//SORT LOCATIONS AND ASSIGN DISTANCE METRIC
							calculateDistanceFromMe(  categoryLocations );	
							
							for(Location location : categoryLocations)
							{
								// Setup the data for the adapter to use in the list
								HashMap<String, Object> categoryItemMap = new HashMap<String, Object>();
								categoryItemMap.put("title", location.getTitle());
								categoryItemMap.put("drawable", data.get("drawable"));
								categoryItemMap.put("distance", location.getDistance() );
								categoryItemMap.put("location", location);						
								listItems.add(categoryItemMap);						
							}
							
							subCategoryOutAndAboutListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, final int position, long id) {
									
								Location location = (Location)((HashMap<String, Object> )parent.getItemAtPosition(position)).get("location");
									
									List<Location> locationList = new ArrayList<Location>();
									locationList.add(location);
									 
									// UPDATE THE MAP WITH THE SELECTED LOCATIONS
									OutAndAboutActivity.this.drawOverlayMarkers(locationList,
											location.getCategory(), getResources().getDrawable(
													CategoryDrawableEnum.valueOf(location.getCategory()).pinDrawableId),true,20,false);
									
									// SHOW THE MAP VIEW
									viewFlipperController.showNext(null);
								}
							});
							subCategoryOutAndAboutListView.setAdapter(new OutAndAboutListAdapter( getApplicationContext(), listItems));
							// Moves from index 2 to 3 with the sub-category name as title.
							viewFlipperController.showNext(subCategoryType);
						}
		
						
					});
					categoryOutAndAboutListView.setAdapter(new OutAndAboutListAdapter( getApplicationContext(), listItems));
					viewFlipperController.showNext(titleBarLabel);
					
				}
			}
		});
		
		
		// Rows were built before the listener above could use them; the adapter is attached last.
		outAndAboutListView.setAdapter(new OutAndAboutListAdapter(getApplicationContext(), listItems));
	}
    

	
	/**
	 * Converts each location's string coordinates into an android.location.Location, measures the
	 * metres from the user's fix and stores the distance in the feed's unit, then sorts the list
	 * nearest first. With no fix the list is left untouched.
	 */
	final void calculateDistanceFromMe(  List<Location> categoryLocations){
		String distanceMetric = outAndAboutFeed.getDistanceMetric(); // "k" for kilometres, otherwise miles
		if(outAndAboutLocation !=null){
			for (Location location : categoryLocations)
			{
				// The provider name only labels this holder object for distanceTo.
				android.location.Location categoryItemLocation = new android.location.Location("network");
				categoryItemLocation.setLatitude(Double.parseDouble(location.getLatitude()));
				categoryItemLocation.setLongitude(Double.parseDouble(location.getLongitude()));
	
				float distanceMetres = outAndAboutLocation.distanceTo(categoryItemLocation);
				
				location.setDistance( calculateMetricValue(distanceMetres, distanceMetric));
				
			}
			// Sort the category items by distance from the user
			Collections.sort(categoryLocations, new Comparator<Location>()
			{
				@Override
				public int compare(Location location, Location compareLocation)
				{
					// When the first location or its distance is null, the comparator reports it
					// as greater.
					int retValue = 1;
					
					if(location != null && location.getDistance() != null)
					{
						retValue = location.getDistance().compareTo(compareLocation.getDistance());
					}
					
					return retValue;
				}
			});
		}
	}
	
	/**
	 * Divides metres by 1000 for kilometres or by 1609.344 for miles, keeping one decimal place
	 * rounded half up. For example 1250 m with "k" is 1.25, rounded to 1.3; 2414 m in miles is
	 * about 1.49999, rounded to 1.5.
	 */
	private BigDecimal calculateMetricValue(float distanceMetres, String distanceMetric){
		// BigDecimal(float) takes the float's exact binary value, so rounding works on that value
		// and not on a decimal string.
		BigDecimal distance = new BigDecimal(distanceMetres);
		BigDecimal metricDivider;
		if("k".equalsIgnoreCase(distanceMetric) ){
			metricDivider = new BigDecimal("1000");
		}else{
			//miles
			metricDivider = new BigDecimal("1609.344");
		}
		return distance.divide(metricDivider, 1, BigDecimal.ROUND_HALF_UP);						
	}


	/**
	 * Adapter shared by all three lists; each item is one row map, and getItem returns that map,
	 * which the click listeners cast back to HashMap. Rows are built only as HashMap instances, so
	 * those casts hold.
	 */
	public class OutAndAboutListAdapter extends BaseAdapter
	{		
		private LayoutInflater inflater = null;
		private final List<Map<String, Object>> listItems;
		
	    public OutAndAboutListAdapter(Context context, final List<Map<String, Object>> listItems)
		{		
	    	this.listItems = listItems;
	        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	    
		@Override
		public int getCount()
		{
			return listItems.size();
		}

		@Override
		public Object getItem(int position)
		{	
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Reuses the row view and its ViewHolder when one is passed in, so the child views are
		 * looked up only once per inflated row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View vi = convertView;
			ViewHolder holder = null;
						
			@SuppressWarnings("unchecked")
			HashMap<String, Object> data = (HashMap<String, Object> ) listItems.get(position);
		 
			// Present only on item rows; category and sub-category rows have no distance.
			BigDecimal distanceValue = ((BigDecimal) data.get("distance"));
					 		    	
			if(convertView==null)
			{
				vi = inflater.inflate(R.layout.outandabout_row, null);
			 			 
				holder = new ViewHolder();
				holder.category = (TextView) vi.findViewById(R.id.categoryRowTitle);
				holder.categoryImage = (ImageView) vi.findViewById(R.id.categoryRowImage);		
				holder.distance = (TextView) vi.findViewById(R.id.categoryDistanceItem);

				vi.setTag(holder);
			}
			else 
			{
				holder = (ViewHolder) vi.getTag();
			}
			
			String title = ((String) data.get("title"));
			// Use the first 15 chars of the title
			holder.category.setText(title !=null && title.length() > 15  ? title.subSequence(0, 15) : title );
			holder.categoryImage.setImageDrawable(getResources().getDrawable(((Integer) data.get("drawable"))));
			
			if(distanceValue != null )
			{
				// The unit label uses the same "k" test as calculateMetricValue, so the number and
				// its label agree.
				holder.distance.setText(distanceValue.toString()+ " " + (  "k".equalsIgnoreCase(outAndAboutFeed.getDistanceMetric()) ? "kms" : "mls") );
			}
			else
			{
				holder.distance.setVisibility(View.GONE);
			}
			
			return vi;
		}
		
		public class ViewHolder
		{
			public TextView category;
			public ImageView categoryImage;
			public TextView distance;
			 
		}
	}

	/**
	 * Lets the menu show without adding items of its own here.
	 */
	public boolean createOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean optionsItemSelected(MenuItem menuItem)
	{
		// Menu handling is left to activityController.
		return activityController.optionItemSelected(this, menuItem);
	}

	/**
	 * Clears the model, removes every overlay and starts a new background load. The list view is
	 * released so the List button rebuilds it from the reloaded feed, the title bar is set up
	 * again, and unchecking the toggles fires their listeners to remove category pins.
	 */
	@Override
	public void resetContents() throws Exception
	{
		if(lxModel != null)
			lxModel.reset();
		
		removeAllOverlayMarkers();
		mapView.invalidate();
		initializeModelAndFeed();
		
		outAndAboutListView = null;		

		setUpCustomTitleBar();
		uncheckAllCheckedCategoryButtons();
	}
	
}
