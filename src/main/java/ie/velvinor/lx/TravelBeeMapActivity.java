/*
 * Shows an itinerary's places on a Google map, together with category and filter option panels and
 * a sortable place list, all held in ViewFlipper pages. createActivity looks up the views, wires
 * the listeners and builds the TravelBeeMapController. resumeActivity starts location updates and
 * calls reloadMap, which clears the map and asks the controller to load the itinerary named by the
 * "iid" extra; pauseActivity stops the updates. The public methods setupBuzzMe, animateToPlace,
 * flipToMap and flipListingPlaceForward are entry points for other code. The flags flipToMap,
 * flippedBySelectingRowItem and onAtoZView record which list page is showing, so the Back button
 * and sort toggles know how to flip.
 */
package ie.velvinor.lx;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import aldalin.mobile.R;

import ie.velvinor.lx.activities.LXMapActivity;
import ie.velvinor.lx.activities.controllers.travelbee.TravelBeeMapController;
import ie.velvinor.lx.feeds.travelbee.ItineraryDetailFeed;
import ie.velvinor.lx.feeds.travelbee.ItineraryDetailFeed.Place;
import ie.velvinor.lx.model.travelbee.TravelBeeLocation;
import ie.velvinor.lx.util.TravelBeeAnalyticsTracker;
import ie.velvinor.lx.util.TravelBeeLogoutUtil;

import java.util.LinkedList;
import java.util.List;

/**
 * This Activity handles the display of travelbee itinerary on a map.
 * 
 */
public class TravelBeeMapActivity extends LXMapActivity{

    /*Tab shared defaults*/
    public static final String SORTBY_PREF                 = "sortby_pref";
    /**
     * Sort keys bound to each list toggle in setupListToggleButtons and compared with equals in
     * createListToggleListeners to choose the listing; any key other than A-Z, category or date
     * falls through to the preference listing.
     */
    public static final String SORTBY_ATOZ                 = "sortby_atoz";
    public static final String SORTBY_CATEGORY             = "sortby_category";
    public static final String SORTBY_DATE                 = "sortby_date";

    private MapView         mapView;
    private ToggleButton     categorySelectButton, filterSelectButton;
    private ToggleButton     listCategoryToggleButton, listDateToggleButton, listPrefToggleButton, listAZToggleButton;
    private Vibrator         vibrator;

    private ImageView         buzzMeImage;                               /* The buzz me image button */
    private ImageView         beeImage;                                  /* The bee movement animation */

    public TravelBeeMapController travelBeeMapController;                 /* The map controller */

    private TextView     itineraryNameTextView;
    /**
     * Set only by flipToMap() just before it clicks Back, so Back takes its return-to-map branch;
     * that branch clears it again.
     */
    private boolean      flipToMap;

    private ViewFlipper  tbMapContainerviewFlipper,                     /* The top overall viewflipper */
                         placeListingFlipper;                             /* The viewflipper for main place listings */

    /**
     * Queue of places the bee still has to visit; animateBee polls one place per finished leg
     * until it is empty.
     */
    private LinkedList<ItineraryDetailFeed.Place>    linkedPlacesList;   /* The itinerary places in list format */
    private TextView     categorySelectViewLabelText;
    private TextView     filterSelectViewLabelText;
    private Button       listSelectButton, backFromListButton;
    /**
     * True while placeListingFlipper is moved forward from its first listing page, either by the
     * A-Z toggle or by flipListingPlaceForward; Back and the other sort toggles flip it back and
     * clear it.
     */
    private boolean         flippedBySelectingRowItem;
    /**
     * True while the A-Z listing is selected; Back then returns straight to the map rather than
     * stepping back a listing page.
     */
    private boolean     onAtoZView;
    private DisplayMetrics    metrics;
    private boolean         isHdpiDevice;
    private TravelBeeLocation     travelBeeLocation;


    /* Applications custom title layout */
    private boolean customTitleSupported;
    private String title;
    private TextView  titleCentre;

    @Override
    public void createActivity(Bundle savedInstanceState) {

        // requestWindowFeature has to run before setContentView; its result decides whether
        // setUpCustomTitleBar installs the title bar and its List and Back buttons.
        customTitleSupported = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        /* Get the device metrics */
        metrics = new DisplayMetrics();
        // The filled metrics are handed to the TravelBeeMapController built further down.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        /* Read in the travelbee layout */
        setContentView(R.layout.travelbee_map_layout);
        title = getIntent().getStringExtra("title");
        mapView = (MapView)findViewById(R.id.travelBeeMapView);
        buzzMeImage = (ImageView)findViewById(R.id.buzzMe);
        // The bee starts at the map's top-left corner: its animation moves it by map pixels.
        beeImage = new ImageView(this);
        beeImage.setImageResource(R.drawable.bee);
        beeImage.setVisibility(View.GONE);
        ((ViewGroup)mapView.getParent()).addView(beeImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        itineraryNameTextView = (TextView)findViewById(R.id.itineraryName);
        categorySelectButton = (ToggleButton)findViewById(R.id.tbCategorySelectButton);
        filterSelectButton = (ToggleButton)findViewById(R.id.tbFilterSelectButton);
        listCategoryToggleButton    = (ToggleButton)findViewById(R.id.distanceToggle);
        listAZToggleButton = (ToggleButton)findViewById(R.id.azToggle);
        listDateToggleButton = (ToggleButton)findViewById(R.id.dateToggle);
        listPrefToggleButton = (ToggleButton)findViewById(R.id.prefToggle);


        // Listeners below step this flipper forward by fixed counts of showNext calls, so they
        // depend on the order of its children in the layout; each open/close pair of calls adds up
        // to four steps.
        tbMapContainerviewFlipper = (ViewFlipper)findViewById(R.id.tbMapContainerFlipper);
        tbMapContainerviewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
        tbMapContainerviewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));

        placeListingFlipper = (ViewFlipper)findViewById(R.id.placeListingFlipper);
        placeListingFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
        placeListingFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));

        categorySelectViewLabelText = (TextView)findViewById(R.id.categorySelectLabel);
        categorySelectViewLabelText.setText(getString(R.string.categoryOptionsLabel));

        filterSelectViewLabelText = (TextView)findViewById(R.id.filterSelectLabel);
        filterSelectViewLabelText.setText(getString(R.string.filterOptionsLabel));

        // Built after the views exist; the option listeners and list toggles call into it when
        // fired.
        travelBeeMapController = new TravelBeeMapController(metrics);
        setupCategoryOptionsButton();
        setupFilterOptionsButton();
        setupListToggleButtons();
        // Assigns listSelectButton and backFromListButton; the option listeners set up earlier
        // only use them when fired, after this has run.
        setUpCustomTitleBar(title);
        // Fetched here and used by resumeActivity, pauseActivity and reloadMap.
        travelBeeLocation = TravelBeeLocation.getInstance();

    }

    /**
     * Checking the filter toggle steps two pages forward, hides the category button and the List
     * button; unchecking steps two more, four in all, restores them and reloads the map so the new
     * filters take effect. Reload errors are printed and swallowed.
     */
    private void setupFilterOptionsButton() {
        filterSelectButton.setOnCheckedChangeListener(  new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                if (checked){
                    trackPageView("/Travelbee/Map/Conditions");
                    tbMapContainerviewFlipper.showNext();
                    tbMapContainerviewFlipper.showNext();
                    travelBeeMapController.showHideCategorySelectButton(true, categorySelectButton);
                    listSelectButton.setVisibility(View.INVISIBLE);
                }
                else{
                    tbMapContainerviewFlipper.showNext();
                    tbMapContainerviewFlipper.showNext();
                    travelBeeMapController.showHideCategorySelectButton(false, categorySelectButton);
                    listSelectButton.setVisibility(View.VISIBLE);
                    try{
                        reloadMap();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Checking the category toggle steps one page forward; unchecking steps three more, again four
     * in all, then restores the filter and List buttons and reloads the map with the chosen
     * categories.
     */
    private void setupCategoryOptionsButton() {
        categorySelectButton.setOnCheckedChangeListener(  new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                if (checked){
                    trackPageView("/Travelbee/Map/Categories");
                    tbMapContainerviewFlipper.showNext();
                    travelBeeMapController.showHideFilterSelectionButton(true, filterSelectButton);
                    listSelectButton.setVisibility(View.INVISIBLE);
                }
                else{
                    tbMapContainerviewFlipper.showNext();
                    tbMapContainerviewFlipper.showNext();
                    tbMapContainerviewFlipper.showNext();
                    travelBeeMapController.showHideFilterSelectionButton(false, filterSelectButton);
                    listSelectButton.setVisibility(View.VISIBLE);
                    try{
                        reloadMap();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Wires the title-bar buttons; called from setUpCustomTitleBar once both buttons are assigned.
     */
    public void setupListSelectButton(){
        listSelectButton.setOnClickListener(  new View.OnClickListener(){
            public void onClick(View v) {
                v.setVisibility(View.INVISIBLE);
                categorySelectButton.setVisibility(View.INVISIBLE);
                travelBeeMapController.showHideFilterSelectionButton(true, filterSelectButton);
                // Three steps forward reach the list page; Back's single showNext completes the
                // cycle of four.
                tbMapContainerviewFlipper.showNext();
                tbMapContainerviewFlipper.showNext();
                tbMapContainerviewFlipper.showNext();
                backFromListButton.setVisibility(View.VISIBLE);
            }
        });

        backFromListButton.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                // Back returns to the map when flipToMap() triggered it or the A-Z listing is
                // showing; only flipToMap is cleared, onAtoZView stays as the toggles set it.
                if (flipToMap || onAtoZView){
                    flipToMap = false;
                    v.setVisibility(View.INVISIBLE);
                    tbMapContainerviewFlipper.showNext();
                    travelBeeMapController.showHideCategorySelectButton(false, categorySelectButton);
                    travelBeeMapController.showHideFilterSelectionButton(false, filterSelectButton);
                    listSelectButton.setVisibility(View.VISIBLE);
                }
                else if (flippedBySelectingRowItem){
                    flippedBySelectingRowItem = false;
                    placeListingFlipper.showPrevious();
                }
                else {
                    v.setVisibility(View.INVISIBLE);
                    tbMapContainerviewFlipper.showNext();
                    travelBeeMapController.showHideCategorySelectButton(false, categorySelectButton);
                    travelBeeMapController.showHideFilterSelectionButton(false, filterSelectButton);
                    listSelectButton.setVisibility(View.VISIBLE);
                }
            }

        });
    }

    /**
     * The category toggle is checked before any listener is attached, so no listener fires for
     * this initial state.
     */
    private void setupListToggleButtons(){
        listCategoryToggleButton.setChecked(true);
        createListToggleListeners(listCategoryToggleButton, new ToggleButton[]{listAZToggleButton, listDateToggleButton, listPrefToggleButton}, SORTBY_CATEGORY);
        createListToggleListeners(listAZToggleButton, new ToggleButton[]{listCategoryToggleButton, listDateToggleButton, listPrefToggleButton}, SORTBY_ATOZ);
        createListToggleListeners(listDateToggleButton, new ToggleButton[]{listCategoryToggleButton, listAZToggleButton, listPrefToggleButton}, SORTBY_DATE);
        createListToggleListeners(listPrefToggleButton, new ToggleButton[]{listCategoryToggleButton, listAZToggleButton, listDateToggleButton}, SORTBY_PREF);
    }


    /**
     * Makes the four toggles act as a radio group. A touch on the already checked toggle is
     * consumed by onTouch returning true, so it cannot be unchecked by tapping; a touch on an
     * unchecked one passes through and checks it.
     */
    private void createListToggleListeners(final ToggleButton selectedToggle, final ToggleButton[] otherToggleButtons, final String sortBy){
        selectedToggle.setOnTouchListener(  new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event){
                return selectedToggle.isChecked();
            }
        });
        selectedToggle.setOnCheckedChangeListener(  new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                if (checked){
                    for (int x =0; x < otherToggleButtons.length; x++){
                        ToggleButton otherToggleButton = otherToggleButtons[x];
                        if (otherToggleButton.isChecked()){
                            // Unchecking a sibling fires its own listener with checked false,
                            // which does nothing.
                            otherToggleButton.setChecked(false);
                        }
                    }
                    if (SORTBY_ATOZ.equals(sortBy)){
                        trackPageView("/Travelbee/Map/ListView/Atoz");
                        // The A-Z listing lives on the second listing page; the flag stops a
                        // second showNext when that page already shows.
                        if (!flippedBySelectingRowItem){
                            placeListingFlipper.showNext();
                            flippedBySelectingRowItem = true;
                        }
                        onAtoZView = true;
                        travelBeeMapController.listPlacesAToZ(TravelBeeMapActivity.this);

                    }
                    else{
                        onAtoZView = false;
                        // Category, date and preference listings share the first page, so flip
                        // back if the A-Z page is showing.
                        if (flippedBySelectingRowItem){
                            placeListingFlipper.showNext();
                            flippedBySelectingRowItem = false;
                        }
                        if (SORTBY_CATEGORY.equals(sortBy)){
                            trackPageView("/Travelbee/Map/ListView/Category");
                            travelBeeMapController.listPlacesByCategory(TravelBeeMapActivity.this);
                        }
                        else if (SORTBY_DATE.equals(sortBy)){
                            trackPageView("/Travelbee/Map/ListView/Date");
                            travelBeeMapController.listPlacesByDate(TravelBeeMapActivity.this);
                        }
                        else{
                            trackPageView("/Travelbee/Map/ListView/Conditions");
                            travelBeeMapController.listPlacesByPreference(TravelBeeMapActivity.this);
                        }
                    }
                }
            }
        });
    }

    /**
     * Each tap needs more than one place; with zero or one place it does nothing. Map clicks are
     * disabled and the vibrator runs for up to 40000 ms until animateBee cancels it at the end of
     * the tour.
     */
    public void setupBuzzMe(final List<Place> places){
        buzzMeImage.setOnClickListener(  new View.OnClickListener(){
            public void onClick(View v) {
                if ( places.size() > 1){
                    mapView.setClickable(false);
                    vibrator =(Vibrator)getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(40000);
                    // Copies the places into a queue so polling does not change the caller's list;
                    // the first two polls form the first leg.
                    linkedPlacesList = new LinkedList<ItineraryDetailFeed.Place>(places);
                    animateBee(linkedPlacesList.poll(), linkedPlacesList.poll());
                }
            }
        });
    }

    /**
     * Falls back to the title "Travelbee" when the extra is null or empty; without custom title
     * support nothing here runs.
     */
    private void setUpCustomTitleBar(String title){
        if (customTitleSupported){
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_layout);
            titleCentre =  (TextView)findViewById(R.id.titleCenter);
            if (title == null || title.length() == 0){
                title = "Travelbee";
            }
            titleCentre.setText(title);
            // listSelectButton and backFromListButton are assigned only here, when the custom
            // title is supported. The options listeners and setupListSelectButton depend on them
            // being set.
            listSelectButton = (Button)findViewById(R.id.titleRight);
            listSelectButton.setText("List");
            listSelectButton.setVisibility(View.VISIBLE);
            backFromListButton = (Button)findViewById(R.id.titleLeft);
            backFromListButton.setText("Back");
            backFromListButton.setVisibility(View.INVISIBLE);
            setupListSelectButton();
        }
    }

    @Override
    public void resumeActivity() {
        // If reloadMap throws, the itinerary name and page view are skipped and the exception is
        // only printed.
        try{
            /* Track location */
            travelBeeLocation.enableBackgroundUpdates();
            /* Load the map */
            reloadMap();
            itineraryNameTextView.setText(getIntent().getStringExtra("itineraryName"));
            trackPageView("/Travelbee/Map");
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Clears child views and overlays first, so repeated reloads from resume or closing a panel do
     * not stack overlays, then adds the current-location overlay and has the controller load the
     * itinerary from the "iid" and "fb_friends_list" extras.
     */
    private void reloadMap() throws Exception{
        mapView.removeAllViews();
        mapView.getOverlays().clear();
        mapView.invalidate();
        travelBeeLocation.addCurrentLocationOverlay(getApplicationContext(), mapView);
        travelBeeMapController.loadItineraryDetail(getIntent().getStringExtra("iid"), this, getIntent().getStringExtra("fb_friends_list"), mapView);
    }

    @Override
    public void pauseActivity() {
        // Pairs with enableBackgroundUpdates in resumeActivity.
        travelBeeLocation.disableBackgroundUpdates();
    }


    protected boolean isRouteDisplayed() {
        return false;
    }

    /* Moves the bee from one place to the next, continuing through the remaining places */
    private void animateBee(final Place fromPlace, final Place toPlace){
        // Each leg lasts 2000 ms and its end starts the next leg from the place just reached. With
        // places A, B, C the queue gives A→B, then B→C, then animateBee(C, null), which ends the
        // tour: three places make two legs, four seconds.
        if (fromPlace != null && toPlace != null){
            Projection projection = mapView.getProjection();

            // Degrees become integer microdegrees for GeoPoint, e.g. latitude "53.35" becomes
            // 53350000; the cast drops any finer fraction.
            GeoPoint fromGeoPoint = new GeoPoint((int)(Double.parseDouble(fromPlace.latitude) * 1000000), (int)(Double.parseDouble(fromPlace.longitude) * 1000000));
            Point fromPoint = new Point();
            // Pixel positions use the map's projection when the leg starts, so panning during a
            // leg does not move its end point.
            projection.toPixels(fromGeoPoint, fromPoint);
            int fromX = fromPoint.x;
            int fromY = fromPoint.y;

            Point toPoint = new Point();
            GeoPoint toGeoPoint = new GeoPoint((int)(Double.parseDouble(toPlace.latitude) * 1000000), (int)(Double.parseDouble(toPlace.longitude) * 1000000));
            projection.toPixels(toGeoPoint, toPoint);
            int toX = toPoint.x;
            int toY = toPoint.y;


            /* Offset applied to the bee image position */
            int xAdjustment = 30;
            int yAdjustment = 30;

            // TranslateAnimation takes fromX, toX, fromY, toY as offsets from the bee's layout
            // position, the map's top-left.
            TranslateAnimation translateAnimation = new TranslateAnimation(fromX - xAdjustment, toX - xAdjustment, fromY - yAdjustment, toY - yAdjustment);
            translateAnimation.setAnimationListener(   new Animation.AnimationListener() {

                public void onAnimationEnd(Animation animation) {
                    animateBee(toPlace, linkedPlacesList.poll());
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });

            translateAnimation.setDuration(2000);
            // The bee snaps back to its layout position after each leg; the next leg starts from
            // the place's pixel anyway.
            translateAnimation.setFillAfter(false);

            beeImage.setVisibility(View.VISIBLE);
            beeImage.startAnimation(translateAnimation);
        }
        else{
            // vibrator is set by the buzz-me tap before any animateBee call, so it is available
            // here.
            vibrator.cancel();
            beeImage.setVisibility(View.GONE);
            mapView.setClickable(true);
        }
    }

    /**
     * Draws the place's marker through the controller onto the current overlays, then pans the map
     * smoothly to centre on it.
     */
    public void animateToPlace(Place toPlace){
        List<Overlay> mapOverlays = mapView.getOverlays();
        GeoPoint toGeoPoint = new GeoPoint((int)(Double.parseDouble(toPlace.latitude) * 1000000), (int)(Double.parseDouble(toPlace.longitude) * 1000000));
        travelBeeMapController.drawPlaceOnMap(true, 20, false, mapView, this, mapOverlays, toPlace);
        mapView.getController().animateTo(toGeoPoint);
    }

    /**
     * Reuses Back's return-to-map branch by setting the flag and clicking it; backFromListButton
     * is assigned only in setUpCustomTitleBar.
     */
    public void flipToMap(){
        this.flipToMap = true;
        this.backFromListButton.performClick();
    }

    /**
     * Marks the listing as moved forward so Back steps it back with showPrevious instead of
     * leaving the list.
     */
    public void flipListingPlaceForward(){
        flippedBySelectingRowItem = true;
        placeListingFlipper.showNext();
    }

    @Override
    public void destroyActivity() {
    }

    @Override
    public void addGxObservable() {
    }

    @Override
    public void removeGxObservable() {
    }

    @Override
    public void setPageViewValue() {
        // Default page path for analytics.
        pageViewValue = "/Travelbee/Map";
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);

        String activityClass = this.getClass().getSimpleName();
        // The logout item is registered with its string resource id as item id, which
        // optionsItemSelected matches.
        activityController.addMenuItem(activityClass, R.string.logoutLabel, R.string.logoutLabel, android.R.drawable.ic_menu_close_clear_cancel);

        return true;
    }

    @Override
    public boolean optionsItemSelected(MenuItem item) {
        // The shared controller handles the item first; the logout case then forces handled to
        // true.
        boolean handled = activityController.optionItemSelected(this, item);
        switch (item.getItemId()) {
            case R.string.logoutLabel:
                trackPageView("/Travelbee/Logout");
                TravelBeeLogoutUtil.logout(this);
                handled = true;
                break;
            default:
                break;
        }

        return handled;
    }

    public void trackPageView(String pageView){
        // Sends the path through TravelBeeAnalyticsTracker with this activity's controller.
        TravelBeeAnalyticsTracker.trackPageView(this, activityController, pageView);
    }
}
