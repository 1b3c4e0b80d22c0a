/*
 * Runs a dental provider search screen on a map activity, with a form of location, program,
 * specialty, radius and accepting filters, a sorted results list, a map of result markers and a
 * provider detail view, all switched through one view flipper. renderSearchScreen fills the form's
 * spinners from a search config feed. Choosing a program state, whether directly, from the state
 * spinner, from a geocoded ZIP or from the device's location, starts an async lookup that refills
 * the program spinner. The find button validates the form and passes the search to
 * providerSearchController together with searchResultsHandler; the reply is stored on the
 * controller, given distances, sorted and listed, and the map view redraws its markers from that
 * stored feed. Shared fields link these paths: programStates mirrors the program-state spinner and
 * must be built before any state lookup, and showMapView decides where back navigation returns.
 */
package dental;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import dental.feeds.find.OutAndAboutSearchConfigFeed;
import dental.feeds.find.OutAndAboutSearchConfigFeed.FindParam;
import dental.feeds.find.Program;
import dental.feeds.find.ProgramStatesFeed;
import dental.feeds.find.SearchLocation;
import dental.feeds.find.SearchResult;
import dental.feeds.find.SearchResultsFeed;
import dental.overlays.SearchBalloonTapHandler;
import dental.tasks.ProgramStateLookupAsyncTask;
import dental.tasks.SearchParameters;
import dental.utils.StateUtil;
import dental.widgets.ProviderDetailRenderer;
import dental.widgets.ProviderListAdapter;

import aldalin.mobile.R;

import ie.velvinor.lx.GxObservable;
import ie.velvinor.lx.IOutAndAboutAdvancedActivity;
import ie.velvinor.lx.activities.LXMapActivity;
import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.feeds.outandabout.OutAndAboutAdvancedFeed;
import ie.velvinor.lx.overlays.OutAndAboutOverlay;
import ie.velvinor.lx.util.DrawableManager;
import ie.velvinor.lx.util.LXLocationManager;
import ie.velvinor.lx.util.MapUtils;
import ie.velvinor.lx.widgets.OutAndAboutAdvancedDetailRenderer;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Provider search activity.
 */
public class ProviderSearchActivity extends LXMapActivity implements GxObservable,
        IOutAndAboutAdvancedActivity {

    private boolean customTitleSupported;

    /**
     * Created in createActivity before any other setup; runs the searches, keeps the last results
     * feed and maps state and specialty ids to names for the rest of the activity.
     */
    private ProviderSearchController providerSearchController;

    private Spinner searchRadiusSpinner;

    /**
     * Filled from the default display in createActivity; supplies the density for dip-to-pixel
     * scaling and for the target density of marker bitmaps.
     */
    private DisplayMetrics metrics;

    /**
     * Set when the screen is taller than 480 pixels; reported through isHdpiDevice.
     */
    private boolean isHdpiDevice;

    private MapView mapView;

    /**
     * One dialog shared by feed loading, searching and validation; each show replaces the
     * reference, and the search handler and validateFields dismiss whichever one is current.
     */
    private ProgressDialog progressDialog;
    /**
     * Title strip that stays hidden on the search form and is made visible when the list or map is
     * shown.
     */
    private RelativeLayout providerSearchTitleLayout;

    /**
     * Items of the program-state spinner in spinner order: the default option at index 0, then
     * only the states flagged as program states. getSpinnerPositionForState indexes into this
     * list, so it must be built by renderSearchScreen first.
     */
    private List programStates;

    //View flipper
    private ViewFlipper providerSearchViewFlipper;

    private Animation fadeOutAnimation;

    private Animation fadeInAnimation;

    /**
     * The default state option followed by every state from the config feed; it backs the state
     * spinner and is the source that programStates is filtered from.
     */
    private Object[] states;

    //Title bar
    private String listViewCentreTitle;

    /**
     * Stays null until setUpCustomTitleBar runs, and that method uses the null to decide whether
     * the title views still need to be set up.
     */
    private TextView titleCenter;

    private String listButtonLabel;

    private String mapButtonLabel;

    private Button listMapButton;

    /**
     * Kept so the same map-button listener stays attached to listMapButton across title updates.
     */
    private View.OnClickListener listMapButtonOnClickListener;

    /**
     * Read by onBackPressed to choose between returning to the map or to the list or search form;
     * each goto method clears it and setShowMapView sets it.
     */
    private boolean showMapView = false;
    
    /**
     * The asterisk views start with the active colour and are greyed out or restored by the
     * use-my-location toggle together with their labels and entry fields.
     */
    private TextView zipRequiredStar;
    
    private TextView cityRequiredStar;

    private TextView stateRequiredStar;
    
    private TextView prgStateRequiredStar;
    
    private TextView prgRequiredStar;
    
    private TextView radRequiredStar;

    private TextView accptRequiredStar;
    
    /**
     * Label beside the toggle; it is shown as active only while the toggle is on.
     */
    private TextView useMyLocationLabel;

    private OutAndAboutSearchConfigFeed outAndAboutSearchConfigFeed;

    /**
     * Added to the map overlays in initializeUserLocation, enabled on resume and disabled on
     * pause; removeAllOverlayMarkers leaves it in place because it is not an OutAndAboutOverlay.
     */
    private MyLocationOverlay myLocationOverlay;

    private RelativeLayout providerDetailRelativeLayout;

    /**
     * Replaced each time a list item is tapped; onBackPressed asks it to shrink before leaving the
     * detail or map view.
     */
    private ProviderDetailRenderer providerDetailRenderer;

    private TextView zipParameter;
    
    private TextView cityParameter;

    private TextView stateParameter;

    private EditText zipEditText;
    
    private EditText cityEditText;

    private Spinner stateSpinner;
    
    /**
     * Holds the default option plus the program states; every selection change refills
     * programSpinner through the program lookup.
     */
    private Spinner programStateSpinner;

    /**
     * Shows only a "--" placeholder until a program lookup succeeds, and validateFields rejects
     * both that placeholder and the program default option.
     */
    private Spinner programSpinner;

    private Spinner acceptingSpinner;

    private ToggleButton useMyLocationToggle;

    private Spinner specialtySpinner;

    private ImageView findButton;

    /**
     * The three default-option strings are placed at index 0 of their spinners, and validateFields
     * compares the current selection with them using equals.
     */
    private String programDefaultOption;

    private String specialtyDefaultOption;

    private String stateDefaultOption;
    
    /**
     * Its colour follows whichever param group was activated or deactivated most recently.
     */
    private TextView orTextView;

    /**
     * This handler is used to receive the search results feed from the service and display the
     * results accordingly.
     */
    private Handler searchResultsHandler = new Handler() {
        // Runs on the UI thread when the controller posts the search reply: a null object means
        // the search failed, and a non-null object is the results feed.
        public void handleMessage(Message msg) {
            // Either way the search progress dialog is dismissed before a dialog or the list is
            // shown.
            if (msg.obj == null) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                // A what of -1 with no object marks coordinates that could not be used; any other
                // failure gets the generic error text.
                if (msg.what == -1)
                    showMessageDialog(getString(R.string.invalidCoordinatesMessage),
                            R.string.somethingHasGoneWrong);
                else
                    showMessageDialog(getString(R.string.errorMessage),
                            R.string.somethingHasGoneWrong);
            } else {
                SearchResultsFeed searchResultsFeed = (SearchResultsFeed) msg.obj;
                if (progressDialog != null)
                    progressDialog.dismiss();
                // An empty feed shows a no-results dialog and leaves the current view and stored
                // feed unchanged.
                if (searchResultsFeed.searchResults.isEmpty())
                    showMessageDialog(getString(R.string.noResultsMessage),
                            R.string.noResultsFoundTitle);
                else {
                    // A value of "No" means the server capped the results; the warning is shown
                    // and the partial results are still stored and listed.
                    if ("No".equalsIgnoreCase(searchResultsFeed.allResultsReturned))
                        showMessageDialog(getString(R.string.limitedReachedMessage),
                                R.string.limitReachedTitle);
                    // Stored before the list is built because the map view, back navigation and
                    // the marker URLs later read this feed from the controller.
                    providerSearchController.setSearchResultsFeed(searchResultsFeed);
                    List<SearchResult> allResults = searchResultsFeed.getAllResults();
                    showListViewForResults(searchResultsFeed, allResults, true);
                }
            }
            // The click listener was detached when the search started; putting it back here, after
            // every outcome, stops a second search from being sent while one is running.
            findButton.setOnClickListener(findButtonOnClickListener);
        }
    };
    /**
     * Kept as a field so searchResultsHandler can reattach the same listener after the find click
     * detached it.
     */
    private View.OnClickListener findButtonOnClickListener;

    /**
     * Clears the screen for a fresh load: resets the controller's model when it has one, removes
     * the result markers, sets up the title bar and reloads the config.
     */
    public void resetContents() throws Exception {

        //Reset the model, if there is one.
        if (providerSearchController.getLxModel() != null) {
            // The controller may not have a model yet, so the reset is skipped in that case.
            providerSearchController.getLxModel().reset();
        }

        //Remove all overlays
        providerSearchController.removeAllOverlayMarkers(mapView);
        // Invalidating forces the map to redraw without the markers that were just removed.
        mapView.invalidate();

        //Set up the title bar for the provider search
        setUpCustomTitleBar();

        //Load the model and feed from the server into the activity.
        initializeModelAndFeed();
    }

    /**
     * Shows a non-cancellable loading dialog and hands it to the controller together with
     * feedLinkKey, so the load can run against that dialog.
     */
    private void initializeModelAndFeed() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loadingMessage), true);
        providerSearchController.initializeModelAndFeed(this, feedLinkKey, progressDialog);
    }

    /**
     * Builds the view hierarchy and wires the static listeners; the spinners are not filled here
     * but later in renderSearchScreen. Any exception in this setup is printed and reported through
     * the controller as a connection error.
     */
    public void createActivity(Bundle savedInstanceState) {
        try {
            metrics = new DisplayMetrics();
            // Read before the layout is set so that both the HDPI check and later scaling have the
            // real display size.
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            setContentView(R.layout.provider_search_layout);

            providerSearchTitleLayout = (RelativeLayout) findViewById(R.id.provSearchTitleLayout);
            // The title strip starts hidden because the search form is the first flipper child
            // shown.
            providerSearchTitleLayout.setVisibility(View.GONE);

            //Treat screens taller than 480px as HDPI
            if (metrics.heightPixels > 480)
                isHdpiDevice = true;

            // Created before the title bar and the rest of the setup, since the catch block below
            // calls it to report errors.
            providerSearchController = new ProviderSearchController(getApplicationContext());

            //Set up the title bar
            setUpCustomTitleBar();

            // Read once here, because validateFields and the spinner builders compare against and
            // insert these exact strings.
            programDefaultOption = getString(R.string.programDefault);
            specialtyDefaultOption = getString(R.string.specialtyDefault);
            stateDefaultOption = getString(R.string.stateDefault);
            
            //Build the super-script asterisks for validation
            zipRequiredStar = setSuperScriptStar(R.id.zipRequiredStar);
            cityRequiredStar = setSuperScriptStar(R.id.cityRequiredStar);
            stateRequiredStar = setSuperScriptStar(R.id.stateRequiredStar);
            prgStateRequiredStar = setSuperScriptStar(R.id.prgStateRequiredStar);
            prgRequiredStar = setSuperScriptStar(R.id.prgRequiredStar);
            radRequiredStar = setSuperScriptStar(R.id.radRequiredStar);
            accptRequiredStar = setSuperScriptStar(R.id.accptRequiredStar);

            //Set up the view flipper and animations
            fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.fade_in_anim);
            // setFillAfter keeps the final frame of each fade applied after the animation ends.
            fadeInAnimation.setFillAfter(true);
            fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.fade_out_anim);
            fadeOutAnimation.setFillAfter(true);
            providerSearchViewFlipper = (ViewFlipper) findViewById(R.id.providerSearchFlipper);
            // Every flipper change pushes in from the right and out to the left, whatever
            // direction the user is moving.
            providerSearchViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_left_in));
            providerSearchViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_left_out));
            mapView = (MapView) findViewById(R.id.providerSearchMapView);
            mapView.setBuiltInZoomControls(true);
            // Satellite imagery is switched on or off according to the
            // LXFeedManager.useAlternativeMapping flag.
            mapView.setSatellite(LXFeedManager.useAlternativeMapping);

            // Requires mapView to be set first, because the location overlay is attached to it.
            initializeUserLocation();

            providerDetailRelativeLayout = (RelativeLayout) findViewById(R.id.providerDetailView);
            findButton = (ImageView) findViewById(R.id.findButton);
            // The factory also stores the listener in findButtonOnClickListener for later
            // reattachment.
            findButton.setOnClickListener(createFindButtonOnClickListener());

            useMyLocationLabel = (TextView) findViewById(R.id.useMyLocation);
            useMyLocationToggle = (ToggleButton) findViewById(R.id.useMyLocationToggle);
            useMyLocationToggle.setOnCheckedChangeListener(createMyLocationToggleOnCheckedChangeListener());

            zipParameter = (TextView) findViewById(R.id.zipParameter);
            zipEditText = (EditText) findViewById(R.id.zipEditText);
            // Watches the ZIP field and, once it is long enough, geocodes it in the background to
            // preselect the matching program state.
            zipEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Each edit that leaves five or more characters starts a new lookup, so typing
                    // a sixth character runs a second geocode.
                    if (s.length() >= 5)
                        new android.os.AsyncTask() {

                            @Override
                            protected Object doInBackground(Object... params) {
                                String enteredZip = (String) params[0];
                                Geocoder geocoder = new Geocoder(getApplicationContext());
                                Address address = null;
                                try {
                                    // Appending ", USA" limits the geocoder to United States
                                    // matches, and at most one address is requested.
                                    List<Address> addresses = geocoder.getFromLocationName(
                                            enteredZip + ", USA", 1);
                                    if (addresses != null && !addresses.isEmpty())
                                        address = addresses.get(0);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return address;
                            }

                            @Override
                            protected void onPostExecute(Object result) {
                                // onPostExecute runs on the UI thread, so the spinner can be
                                // updated here; a failed or empty geocode returns null and leaves
                                // the selection unchanged.
                                if (result != null) {
                                    String matchedState = ((Address) result).getAdminArea();
                                    // The geocoder's admin area is a full state name, and it is
                                    // turned into the abbreviation that programStates entries are
                                    // matched on.
                                    String stateAbbrev = StateUtil
                                            .getAbbreviatonForStateName(matchedState);
                                    programStateSpinner
                                            .setSelection(getSpinnerPositionForState(stateAbbrev));
                                }
                            }

                        }.execute(s.toString());
                }
            });
            
            cityParameter = (TextView) findViewById(R.id.cityParameter);
            cityEditText = (EditText) findViewById(R.id.cityEditText);
            
            stateParameter = (TextView) findViewById(R.id.stateParameter);

            orTextView = (TextView) findViewById(R.id.orCityAndState);
 
        } catch (Exception e) {
            e.printStackTrace();
            // Every setup failure, whatever its cause, is reported to the user as a connection
            // error.
            providerSearchController.showConnectionError(this);
        }
    }

    /**
     * Hides the soft keyboard attached to the given field's window; the 0 flag asks for no special
     * hide behaviour.
     */
    private void hideKeyboardIfNecessary(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Adds the device-location overlay to the map, then reverse-geocodes the current fix in the
     * background to preselect a program state.
     */
    private void initializeUserLocation() {
        // MyLocation
        myLocationOverlay = new MyLocationOverlay(this, mapView);
        // Location updates must be enabled for getMyLocation to return a fix later on.
        myLocationOverlay.enableMyLocation();
        mapView.getOverlays().add(myLocationOverlay);
        new android.os.AsyncTask() {

            @Override
            protected Object doInBackground(Object... params) {
                Geocoder geocoder = new Geocoder(getApplicationContext());
                Address address = null;
                try {
                    // Returns null while there is no fix yet; in that case no geocode is made and
                    // nothing is selected.
                    GeoPoint myGeo = myLocationOverlay.getMyLocation();
                    if (myGeo != null) {
                        // GeoPoint stores microdegrees, so 40500000 / 1E6 becomes 40.5 degrees for
                        // the geocoder.
                        double myLat = myGeo.getLatitudeE6() / 1E6;
                        double myLon = myGeo.getLongitudeE6() / 1E6;
                        List<Address> addresses = geocoder.getFromLocation(myLat, myLon, 1);
                        if (addresses != null && !addresses.isEmpty())
                            address = addresses.get(0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return address;
            }

            @Override
            protected void onPostExecute(Object result) {
                // Mirrors the ZIP watcher: the admin-area name is abbreviated and matched against
                // programStates.
                if (result != null) {
                    String matchedState = ((Address) result).getAdminArea();
                    String stateAbbrev = StateUtil.getAbbreviatonForStateName(matchedState);
                    programStateSpinner.setSelection(getSpinnerPositionForState(stateAbbrev));
                }
            }

        }.execute((Object[]) null);
    }

    /**
     * Toggle handler for searching by device location: when on it greys out the ZIP, city and
     * state groups and hides their fields; when off it restores them.
     */
    private CompoundButton.OnCheckedChangeListener createMyLocationToggleOnCheckedChangeListener() {
        return new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //First the label needs to be set to enabled. 
                    activateParamGroup(null, useMyLocationLabel, null);

                    //Attempt to set the program-state spinner to the current state
                    try {
                        // Lookup failures such as missing coordinates are printed and ignored, and
                        // the earlier selection stays.
                        programStateSpinner.setSelection(getSpinnerPositionForState(getCurrentState()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    //Then disable the stuff that we don't need
                    deactivateParamGroup(zipRequiredStar, zipParameter, zipEditText);
                    deactivateParamGroup(cityRequiredStar, cityParameter, cityEditText);
                    deactivateParamGroup(stateRequiredStar, stateParameter, stateSpinner);
                } else {
                    deactivateParamGroup(null, useMyLocationLabel, null);

                    //Then activate the stuff we need back again
                    activateParamGroup(zipRequiredStar, zipParameter, zipEditText);
                    activateParamGroup(cityRequiredStar, cityParameter, cityEditText);
                    activateParamGroup(stateRequiredStar, stateParameter, stateSpinner);
                }
            }

            // Greys the label, pales the star and makes the field INVISIBLE, so the layout keeps
            // its space; a null star or field is skipped.
            private void deactivateParamGroup(TextView superScriptStar, TextView parameterLabel, View entryField) {
                if (superScriptStar != null)
                    superScriptStar.setTextColor(Color.argb(255, 217, 155, 203));
                parameterLabel.setTextColor(Color.argb(255, 190, 190, 190));
                if (entryField != null)
                    entryField.setVisibility(View.INVISIBLE);
                
                orTextView.setTextColor(Color.argb(255, 190, 190, 190));
            }

            // Restores the black label and the stronger star colour and shows the field again.
            private void activateParamGroup(TextView superScriptStar, TextView parameterLabel, View entryField) {
                if (superScriptStar != null)
                    superScriptStar.setTextColor(Color.argb(255, 166, 21, 142));
                parameterLabel.setTextColor(Color.BLACK);
                if (entryField != null)
                    entryField.setVisibility(View.VISIBLE);
                
                orTextView.setTextColor(Color.BLACK);
            }
        };
    }

    private View.OnClickListener createFindButtonOnClickListener() {
        findButtonOnClickListener = new View.OnClickListener() {

            public void onClick(View v) {
                // The dialog is shown before validation, so validateFields has to dismiss it when
                // the form has errors.
                progressDialog = ProgressDialog.show(ProviderSearchActivity.this, "",
                        getString(R.string.searchMessage), true);
                boolean hasErrors = validateFields();
                if (!hasErrors) {
                    // Detaching the listener blocks repeat clicks until searchResultsHandler
                    // reattaches it.
                    v.setOnClickListener(null);
                    // Search mode goes by priority: device location when the toggle is on, else
                    // ZIP when the field has text, else city and state. With toggle off, ZIP
                    // "12345" and a city both filled in, only the ZIP is used.
                    if (useMyLocationToggle.isChecked())
                        providerSearchController.executeProviderSearchByMyLocation(
                                (String) searchRadiusSpinner.getSelectedItem(),
                                (Program) programSpinner.getSelectedItem(),
                                specialtySpinner.getSelectedItem(),
                                (FindParam) acceptingSpinner.getSelectedItem(),
                                searchResultsHandler);
                    else if (zipEditText.getText() != null && zipEditText.getText().length() > 0)
                        providerSearchController.executeProviderSearchByZip(
                                zipEditText.getText().toString(),
                                (String) searchRadiusSpinner.getSelectedItem(),
                                (Program) programSpinner.getSelectedItem(),
                                specialtySpinner.getSelectedItem(),
                                (FindParam) acceptingSpinner.getSelectedItem(),
                                searchResultsHandler);
                    else
                        providerSearchController.executeProviderSearchByCityAndState(
                                cityEditText.getText().toString(),
                                (FindParam) stateSpinner.getSelectedItem(),
                                (String) searchRadiusSpinner.getSelectedItem(),
                                (Program) programSpinner.getSelectedItem(),
                                specialtySpinner.getSelectedItem(),
                                (FindParam) acceptingSpinner.getSelectedItem(),
                                searchResultsHandler);
                }
            }
        };
        // The listener is returned and also kept in findButtonOnClickListener.
        return findButtonOnClickListener;
    }

    /**
     * Returns true and shows one dialog when the form cannot be searched; the messages for program
     * and location problems are combined. With the default program state chosen and both ZIP and
     * city empty, the program-state message is followed by the alternate no-location text.
     */
    private boolean validateFields() {
        boolean hasErrors = false;
        String messageAddendum = null;
        // A missing program state takes precedence, so the program check runs only once a program
        // state has been chosen.
        if (stateDefaultOption.equals(programStateSpinner.getSelectedItem()))
            messageAddendum = getString(R.string.selectAProgramState);
        else if (programDefaultOption.equals(programSpinner.getSelectedItem())
                || "--".equals(programSpinner.getSelectedItem()))
            messageAddendum = getString(R.string.selectAProgram);
        // Location fields are checked only when the device location is not used.
        if (!useMyLocationToggle.isChecked()) {
            // Either ZIP or city must be filled in, and a city alone also needs a state other than
            // the default option.
            if (fieldIsEmpty(zipEditText) && fieldIsEmpty(cityEditText))
                if (messageAddendum == null)
                    messageAddendum = getString(R.string.noZipCityStateEntered);
                else
                    messageAddendum += getString(R.string.noZipCityStateEnteredAlt);
            else if (fieldIsEmpty(zipEditText) && !fieldIsEmpty(cityEditText) && stateDefaultOption.equals(stateSpinner.getSelectedItem()))
                if (messageAddendum == null)
                    messageAddendum = getString(R.string.noZipCityStateEntered);
                else
                    messageAddendum += getString(R.string.noZipCityStateEnteredAlt);
            }
        // On any error the pending search dialog is dismissed before the message dialog appears.
        if (messageAddendum != null) {
            hasErrors = true;
            if (progressDialog != null)
                progressDialog.dismiss();
            showMessageDialog(messageAddendum, R.string.validationOops);
        }
        return hasErrors;
    }
    
    /**
     * Shows a cancellable alert with the given title resource and an OK button whose handler does
     * nothing, so tapping it only closes the dialog.
     */
    public void showMessageDialog(String message, int titleId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(true)
                .setTitle(getString(titleId)).setPositiveButton(getString(R.string.okButtonLabel),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Treats both a null text and a zero-length text as empty; whitespace counts as filled.
     */
    private boolean fieldIsEmpty(EditText field) {
        return field.getText() == null || field.getText().length() == 0;
    }

    /**
     * Replaces the view's text with an HTML-rendered superscript asterisk and returns the view, so
     * the caller can recolour it later.
     */
    private TextView setSuperScriptStar(int superscriptStarId) {
        TextView superScriptStar = (TextView) findViewById(superscriptStarId);
        superScriptStar.setText(Html.fromHtml("<sup>*</sup>"));
        return superScriptStar;
    }

    /**
     * To draw the search screen with the populated data.
     * @param outAndAboutSearchConfigFeed
     */
    public void renderSearchScreen(OutAndAboutSearchConfigFeed outAndAboutSearchConfigFeed) {
        // The feed is also kept in a field. The spinners are built in dependency order: states
        // first, then program states filtered from them, then the program spinner that those
        // selections refill.
        this.outAndAboutSearchConfigFeed = outAndAboutSearchConfigFeed;

        stateSpinner = (Spinner) findViewById(R.id.stateSpinner);
        // One slot larger than the feed's state list, because index 0 holds the default option; a
        // feed with 50 states gives an array of 51.
        states = new Object[outAndAboutSearchConfigFeed.states.size() + 1];
        states[0] = stateDefaultOption;
        int i;
        for (i = 0; i < outAndAboutSearchConfigFeed.states.size(); i++) {
            FindParam state = outAndAboutSearchConfigFeed.states.get(i);
            states[i + 1] = state;
        }
        ArrayAdapter<Object> stateAdapter = new ArrayAdapter<Object>(this,
                android.R.layout.simple_spinner_item, states);
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSpinner.setAdapter(stateAdapter);
        // The state listener is attached after the adapter, so selecting a state moves the
        // program-state spinner to match.
        stateSpinner.setOnItemSelectedListener(createOnStateSelectedListener());

        searchRadiusSpinner = (Spinner) findViewById(R.id.radiusSpinner);
        ArrayAdapter<CharSequence> radiusAdapter = ArrayAdapter.createFromResource(this,
                R.array.radius_array, android.R.layout.simple_spinner_item);
        radiusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchRadiusSpinner.setAdapter(radiusAdapter);
        // Index 3 of the radius resource array is the preselected radius.
        searchRadiusSpinner.setSelection(3); //Default radius selection

        programStateSpinner = (Spinner) findViewById(R.id.programStateSpinner);
        // Builds programStates as a side effect, and that list has to exist before the
        // current-state selection below.
        ArrayAdapter<Object> programStateAdapter = new ArrayAdapter<Object>(this,
                android.R.layout.simple_spinner_item, getProgramStatesFromStates(states));
        programStateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        programStateSpinner.setAdapter(programStateAdapter);
        
        //Attempt to set the program-state spinner to the current state
        try {
            // Geocodes the stored device coordinates; a null state or any exception leaves the
            // default option selected.
            String currentState = getCurrentState();
            if (currentState != null) {
                programStateSpinner.setSelection(getSpinnerPositionForState(currentState));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Attached after the initial selection and the program placeholder, so the spinner change
        // drives the program lookup from here on.
        programStateSpinner.setOnItemSelectedListener(createOnProgramStateSelectedListener());

        programSpinner = (Spinner) findViewById(R.id.programSpinner);
        // Starts with the "--" placeholder until a program state triggers a lookup.
        ArrayAdapter<Object> programAdapter = new ArrayAdapter<Object>(this,
                android.R.layout.simple_spinner_item, new Object[] {"--"});
        programAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        programSpinner.setAdapter(programAdapter);

        specialtySpinner = (Spinner) findViewById(R.id.specialtySpinner);
        // Same layout as the states array: the default option at index 0, then the feed's
        // specialties.
        Object[] specialties = new Object[outAndAboutSearchConfigFeed.specialties.size() + 1];
        specialties[0] = specialtyDefaultOption;
        for (i = 0; i < outAndAboutSearchConfigFeed.specialties.size(); i++) {
            FindParam specialty = outAndAboutSearchConfigFeed.specialties.get(i);
            specialties[i + 1] = specialty;
        }
        ArrayAdapter<Object> specialtyAdapter = new ArrayAdapter<Object>(this,
                android.R.layout.simple_spinner_item, specialties);
        specialtyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        specialtySpinner.setAdapter(specialtyAdapter);

        acceptingSpinner = (Spinner) findViewById(R.id.acceptingSpinner);
        // No default option is added here, and the second entry of the feed's list is preselected.
        ArrayAdapter<Object> acceptingAdapter = new ArrayAdapter<Object>(this,
                android.R.layout.simple_spinner_item, outAndAboutSearchConfigFeed.accepting
                        .toArray());
        acceptingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        acceptingSpinner.setAdapter(acceptingAdapter);
        acceptingSpinner.setSelection(1); //Default accepting selection
    }

    /**
     * Filters the states array into programStates. Index 0 is kept as it is, and later entries are
     * kept only when they are FindParam objects flagged as program states. From [default, A, B, C]
     * with only B flagged, the result is [default, B].
     */
    private Object[] getProgramStatesFromStates(Object[] states) {
        // Overwrites the field on every call, so later position lookups always use the list that
        // matches the current adapter.
        programStates = new ArrayList();
        for (int i = 0; i < states.length; i++) {
            Object state = states[i];

            //Keep the default option and every state that is a program state
            if (i == 0) {
                programStates.add(state);
            } else {
                if (state instanceof FindParam && ((FindParam) state).isProgramState)
                    programStates.add(state);
            }
        }
        return programStates.toArray();
    }

    /**
     * When a real state is picked, the program-state spinner moves to that state's position (0
     * when it is not a program state) and focus jumps to the city field.
     */
    private AdapterView.OnItemSelectedListener createOnStateSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object itemAtPosition = parent.getItemAtPosition(position);
                // Index 0 is the default string, not a FindParam, so selecting it changes nothing.
                if (itemAtPosition instanceof FindParam) {
                    int spinnerPositionForState = getSpinnerPositionForState(((FindParam) itemAtPosition).name);
                    programStateSpinner.setSelection(spinnerPositionForState);
                    
                    //Move the focus onto the city field
                    cityEditText.requestFocus();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    /**
     * A real program state starts a program lookup by its name; the default option resets the
     * program spinner to the "--" placeholder.
     */
    private AdapterView.OnItemSelectedListener createOnProgramStateSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object itemAtPosition = parent.getItemAtPosition(position);
                if (itemAtPosition instanceof FindParam)
                    getProgramStatesForSelectedState(((FindParam) itemAtPosition).name);
                else {
                    ArrayAdapter<Object> programAdapter = new ArrayAdapter<Object>(ProviderSearchActivity.this,
                            android.R.layout.simple_spinner_item, new Object[] {"--"});
                    programAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    programSpinner.setAdapter(programAdapter);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    /**
     * Returns the index in programStates of the entry whose name matches the abbreviation,
     * ignoring case, or 0 when there is no match or the input is null or empty. A match also
     * starts the program lookup; no match resets the program spinner to "--".
     */
    private int getSpinnerPositionForState(String stateAbbrev) {
        int position = 0;
        if (stateAbbrev != null && stateAbbrev.length() > 0) {
            for (int i = 0; i < programStates.size(); i++) {
                Object programState = programStates.get(i);
                if (programState instanceof FindParam) {
                    // Only FindParam entries are compared, which skips the default string at index
                    // 0.
                    if (stateAbbrev.equalsIgnoreCase(((FindParam) programState).name)) {
                        position = i;
                        getProgramStatesForSelectedState(stateAbbrev);
                        break;
                    }
                }
            }
        }
        // A zero result cannot come from a real match, because index 0 always holds the default
        // option.
        if (position == 0) {
            ArrayAdapter<Object> programAdapter = new ArrayAdapter<Object>(this,
                    android.R.layout.simple_spinner_item, new Object[] {"--"});
            programAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            programSpinner.setAdapter(programAdapter);
        }
        return position;
    }

    /**
     * Resolves the state's id through the controller and runs ProgramStateLookupAsyncTask, whose
     * handler rebuilds the program spinner from the reply.
     */
    private void getProgramStatesForSelectedState(String stateAbbrev) {
        ProgramStateLookupAsyncTask programStateLookupAsyncTask = new ProgramStateLookupAsyncTask();
        programStateLookupAsyncTask.execute(getApplicationContext(), getIdByState(stateAbbrev),
                new Handler() {

                    // A feed with two programs gives [default, p1, p2]; a null feed gives only the
                    // "--" placeholder, which validateFields rejects.
                    public void handleMessage(Message msg) {
                        ProgramStatesFeed programStatesFeed = (ProgramStatesFeed) msg.obj;
                        if (programStatesFeed != null) {
                            Object[] programs = new Object[programStatesFeed.programs.size() + 1];
                            programs[0] = programDefaultOption;
                            for (int i = 0; i < programStatesFeed.programs.size(); i++) {
                                Program program = programStatesFeed.programs.get(i);
                                programs[i + 1] = program;
                            }
                            ArrayAdapter<Object> programAdapter = new ArrayAdapter<Object>(
                                    ProviderSearchActivity.this,
                                    android.R.layout.simple_spinner_item, programs);
                            programAdapter
                                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            programSpinner.setAdapter(programAdapter);
                        } else {
                            ArrayAdapter<Object> programAdapter = new ArrayAdapter<Object>(
                                    ProviderSearchActivity.this,
                                    android.R.layout.simple_spinner_item, new Object[] {"--"});
                            programAdapter
                                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            programSpinner.setAdapter(programAdapter);
                        }
                    }
                });
    }

    /**
     * Gets the State ID for the given State name in the cache.
     * @param state
     * @return id
     */
    private String getIdByState(String state) {
        String id = null;
        // Stays null when the controller has not been created yet.
        if (providerSearchController != null)
            id = providerSearchController.getStateIdByState(state);
        return id;
    }

    /**
     * Every resume reloads the model and feed from the server, showing the loading dialog, and
     * listens for the user's location again.
     */
    public void resumeActivity() {
        // The overlay is null if createActivity failed before initializeUserLocation ran, so it is
        // checked first.
        if (myLocationOverlay != null)
            myLocationOverlay.enableMyLocation();
        initializeModelAndFeed();
    }

    /**
     * Stops location updates while the activity is paused; resumeActivity turns them back on.
     */
    public void pauseActivity() {
        if (myLocationOverlay != null)
            myLocationOverlay.disableMyLocation();
    }

    public void destroyActivity() {
    }

    /**
     * Registered and removed under the simple class name "ProviderSearchActivity", so both calls
     * use the same key.
     */
    public void addGxObservable() {
        activityController.addGxObservable(getClass().getSimpleName(), this);
    }

    public void removeGxObservable() {
        activityController.removeGxObservable(getClass().getSimpleName());
    }

    public void setPageViewValue() {
    }

    public boolean isHdpiDevice() {
        return isHdpiDevice;
    }

    /**
     * Left empty; this activity uses setDetailRenderer with a ProviderDetailRenderer instead.
     */
    public void setOutAndAboutAdvancedDetailRenderer(OutAndAboutAdvancedDetailRenderer detailRenderer) {
    }

    public void setDetailRenderer(ProviderDetailRenderer detailRenderer) {
        this.providerDetailRenderer = detailRenderer;
    }

    /**
     * @see ie.velvinor.lx.IOutAndAboutAdvancedActivity#getOutAndAboutAdvancedFeed()
     */
    public OutAndAboutAdvancedFeed getOutAndAboutAdvancedFeed() {
        // Returns null; this activity keeps no advanced feed.
        return null;
    }

    /**
     * @see ie.velvinor.lx.IOutAndAboutAdvancedActivity#getLocationViewFlipper()
     */
    public ViewFlipper getLocationViewFlipper() {
        return providerSearchViewFlipper;
    }

    /**
     * @see ie.velvinor.lx.IOutAndAboutAdvancedActivity#getLocationDetailRelativeLayout()
     */
    public RelativeLayout getLocationDetailRelativeLayout() {
        return providerDetailRelativeLayout;
    }

    /* (non-Javadoc)
     * @see ie.velvinor.lx.IOutAndAboutAdvancedActivity#showButtonsInTitle()
     */
    public void showButtonsInTitle() {
    }

    /* (non-Javadoc)
     * @see ie.velvinor.lx.IOutAndAboutAdvancedActivity#performListMapButtonClick()
     */
    public void performListMapButtonClick() {
        // The click goes through the map-button listener, so gotoMapView runs and sets its own
        // title straight after this one.
        titleCenter.setText(feedLinkKey);
        listMapButton.performClick();
    }

    /**
     * Finds each result overlay whose type equals the given title, ignoring case, and simulates a
     * tap at the point so its balloon opens; drawOverlayMarker sets the type to the location
     * title.
     */
    public void showSelectedLocationOnMap(String overlayTitle, GeoPoint geoPoint) {
        List<Overlay> mapOverlays = mapView.getOverlays();
        Overlay overlay;
        for (int i = 0; i < mapOverlays.size(); i++) {
            overlay = mapOverlays.get(i);
            if (overlay instanceof OutAndAboutOverlay) {
                if (overlayTitle.equalsIgnoreCase(((OutAndAboutOverlay) overlay).getOverlayType())) {
                    ((OutAndAboutOverlay) overlay).onTap(geoPoint, mapView);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see ie.velvinor.lx.IOutAndAboutAdvancedActivity#setCentreTitle(java.lang.String)
     */
    public void setCentreTitle(String title) {
        titleCenter.setText(title);
    }

    /* (non-Javadoc)
     * @see ie.velvinor.lx.IOutAndAboutAdvancedActivity#hideButtonsInTitle()
     */
    public void hideButtonsInTitle() {
    }

    /**
     * The map API requires this method, and false reports that no route is drawn.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Returns true without adding items, so the options menu is still allowed to open.
     */
    public boolean createOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean optionsItemSelected(final MenuItem menuitem) {
        // Menu handling is passed on to the shared activityController.
        return activityController.optionItemSelected(this, menuitem);
    }

    /**
     * Sets up the custom title bar.
     */
    public void setUpCustomTitleBar() {

        // The null check makes later calls, for example from resetContents, skip the setup, so the
        // listener is attached only once.
        if (titleCenter == null) {
            //Set the center title
            titleCenter = (TextView) findViewById(R.id.titleCenter);
            titleCenter.setText(feedLinkKey);

            //Set the button labels
            listButtonLabel = getString(R.string.listButtonLabel);
            mapButtonLabel = getString(R.string.mapButtonLabel);

            //Set the right hand title button to be the map button
            listMapButton = (Button) findViewById(R.id.titleRight);
            // The right title button always opens the map, so it is labelled with the map label.
            listMapButton.setText(mapButtonLabel);
            listMapButtonOnClickListener = createMapButtonOnClickListener();
            listMapButton.setOnClickListener(listMapButtonOnClickListener);
        }
    }

    /**
     * Each click redraws the result markers and switches to the map child.
     */
    private View.OnClickListener createMapButtonOnClickListener() {
        return new View.OnClickListener() {

            public void onClick(View v) {
                gotoMapView();
            }
        };
    }

    /**
     * Draws a marker on the map for every search result.
     */
    private void drawSearchResults() {

        //Get the search results as LX Locations
        List<SearchLocation> searchResultsAsLXLocations = providerSearchController.getSearchResultsAsLXLocations();

        //Remove all existing overlays
        removeAllOverlayMarkers();

        //Next create each of the list-ed locations marker.
        String lastLoadedCustomImage = null;
        Bitmap markerBitmap = null;
        // Markers are built for the results the controller currently holds; an earlier statement
        // removes the old ones first, so calling this again does not stack duplicates.
        for (int i = 0; i < searchResultsAsLXLocations.size(); i++) {
            SearchLocation searchLocation = searchResultsAsLXLocations.get(i);
            Drawable propertyMarkerIcon = null;

            //Now we try and reduce the time spent on downloading the results. 
            try {
                // Reuses the bitmap only when a location has the same custom image as the one just
                // before it. For images A, A, B, A, it downloads A, reuses it, downloads B, then
                // downloads A again.
                if (lastLoadedCustomImage != null
                        && lastLoadedCustomImage.equals(searchLocation.getCustomImage())) {
                    // A new drawable wraps the shared bitmap, so each overlay gets its own
                    // drawable object.
                    propertyMarkerIcon = new BitmapDrawable(markerBitmap);
                    ((BitmapDrawable) propertyMarkerIcon).setTargetDensity(metrics);
                } else {
                    // The image name is remembered only after a successful load, so a failed
                    // download is retried for the next location.
                    propertyMarkerIcon = loadPropertyMarkerFromUrl(searchLocation);
                    ((BitmapDrawable) propertyMarkerIcon).setTargetDensity(metrics);
                    markerBitmap = ((BitmapDrawable) propertyMarkerIcon).getBitmap();
                    lastLoadedCustomImage = searchLocation.getCustomImage();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When no icon was obtained, the bundled property pin is used, so every result still
            // gets a marker.
            if (propertyMarkerIcon == null)
                propertyMarkerIcon = getResources().getDrawable(R.drawable.property_pin);

            // Each marker gets a balloon offset of 20 and responds to taps.
            drawOverlayMarker(searchLocation, searchLocation.getCategory(), propertyMarkerIcon,
                    20, false);

        }
        // Fits the map to the result markers and leaves the user's own location out of the span.
        MapUtils.zoomToSpanIgnoringUserLocation(mapView);
    }

    /**
     * Loads the marker image for the given location.
     * @param location
     * @return the marker drawable
     * @throws Exception
     */
    private Drawable loadPropertyMarkerFromUrl(SearchLocation location) throws Exception {
        // Prefers the location's custom image and uses the default image when the custom one is
        // null or empty.
        String customImage = "";
        if (location.getCustomImage() != null && location.getCustomImage().length() != 0)
            customImage = location.getCustomImage();
        else
            customImage = location.getDefaultImage();
        String propertyMarkerImageUrl;
        // When a results feed is stored, the image comes from the feed's image cache URL with
        // pixel size parameters; otherwise the image name is appended to the location's base URL.
        if (providerSearchController.getSearchResultsFeed() != null) {
            propertyMarkerImageUrl = providerSearchController.getSearchResultsFeed().imageCacheUrl;
            // The marker is sized at 53 by 84 dip in real pixels; on a 1.5 density screen that is
            // 79 by 126, since 79.5 is truncated.
            int width = scaleToDimension(53f);
            int height = scaleToDimension(84f);
            propertyMarkerImageUrl += "&wd=" + width + "&ht=" + height + "&im=" + customImage;
        } else
            propertyMarkerImageUrl = location.getBaseUrl() + customImage;
        // The shared DrawableManager performs the fetch and may return a drawable that was loaded
        // earlier.
        Drawable propertyMarkerIcon = DrawableManager.getInstance().fetchDrawable(
                propertyMarkerImageUrl, getApplicationContext());
        return propertyMarkerIcon;
    }

    /**
     * Convert a dimension in dips to pixels using the display metrics.
     * 
     * @param dimension
     * @return
     */
    private int scaleToDimension(float dimension) {
        // Converts dips to pixels for the current density, and the int cast drops the fraction
        // rather than rounding.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimension, metrics);
    }

    /**
     * This method draws an overlay marker for the given location.
     * @param searchLocation
     * @param category
     * @param overlayDrawable
     * @param bottomOffset
     * @param ignoreBalloonTap
     */
    private final void drawOverlayMarker(SearchLocation searchLocation, String category,
            Drawable overlayDrawable, int bottomOffset, boolean ignoreBalloonTap) {
        // Adds one overlay per location. The latitude and longitude strings become microdegrees,
        // so "40.5" becomes 40500000, and a string that does not parse throws
        // NumberFormatException to the caller.
        List<Overlay> mapOverlays = mapView.getOverlays();
        OutAndAboutOverlay currentOverlay;

        //Create the geo-point
        GeoPoint point = new GeoPoint(
                (int) (Double.parseDouble(searchLocation.getLatitude()) * 1E6),
                (int) (Double.parseDouble(searchLocation.getLongitude()) * 1E6));

        //Create the overlay item
        OverlayItem overlayItem = new OverlayItem(point, searchLocation.getTitle(),
                searchLocation.getAddress());

        //Create a new overlay object
        currentOverlay = new OutAndAboutOverlay(overlayDrawable, mapView, searchLocation,
                providerSearchController.getLxModel());
        // Each overlay gets its own tap handler, tied to its location, the controller and this
        // activity.
        SearchBalloonTapHandler searchBalloonTapHandler = new SearchBalloonTapHandler(searchLocation,
                providerSearchController, this, 3, "mls", true);
        currentOverlay.setBalloonTapHandler(searchBalloonTapHandler);
        currentOverlay.setBalloonBottomOffset(bottomOffset);
        // The overlay type is set to the location title, and showSelectedLocationOnMap finds the
        // overlay by that title.
        currentOverlay.setOverlayType(searchLocation.getTitle());

        //Add the overlay item
        currentOverlay.addOverlay(overlayItem);

        //Do we want to ignore the on-tap balloon event?
        currentOverlay.setIgnoreBalloonTap(ignoreBalloonTap);

        //Add the overlay to the map overlays list.
        mapOverlays.add(currentOverlay);
    }

    /**
     * Removes all search result overlays from the map.
     */
    private void removeAllOverlayMarkers() {
        // Removes through the iterator, the only way to drop elements from the overlay list while
        // looping over it.
        if (mapView != null) {
            List<Overlay> mapOverlays = mapView.getOverlays();
            Iterator<Overlay> mapOverlaysIt = mapOverlays.iterator();
            Object overlay;
            while (mapOverlaysIt.hasNext()) {
                overlay = mapOverlaysIt.next();
                // Only result overlays are removed; the device-location overlay and any other
                // overlay stay on the map.
                if (overlay instanceof OutAndAboutOverlay) {
                    OutAndAboutOverlay currentOverlay = ((OutAndAboutOverlay) overlay);
                    // The balloon is hidden before removal so that no open balloon stays on screen
                    // for a marker that is gone.
                    currentOverlay.hideBalloon();
                    mapOverlaysIt.remove();
                }
            }
        }
    }

    /**
     * This method renders the final result list of providers in a list-view.
     * @param searchResultsFeed
     * @param searchResults 
     * @param showMapButton 
     */
    public void showListViewForResults(final SearchResultsFeed searchResultsFeed,
            final List<SearchResult> searchResults, boolean showMapButton) {
        // Coming from the search form, the title strip is still hidden and has to be shown for the
        // list.
        if (providerSearchTitleLayout.getVisibility() == View.GONE) {
            providerSearchTitleLayout.setVisibility(View.VISIBLE);
        }
        final ListView providerListView = (ListView) findViewById(R.id.providerListView);
        // Fills in each result's distance and sorts the list in place before the adapter is built,
        // so the list shows the nearest provider first.
        calculateDistanceFrom(searchResults, searchResultsFeed.searchParameters);

        final ProviderListAdapter providerListAdapter = new ProviderListAdapter(this,
                R.layout.provider_list_item, searchResults, providerSearchController);

        providerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The map button is hidden while a provider's details are shown.
                listMapButton.setVisibility(View.INVISIBLE);
                SearchResult searchResult = (SearchResult) providerListAdapter.getItem(position);
                // The result stores only a specialty id, so the display name is looked up from the
                // controller before rendering.
                searchResult.specialtyName = providerSearchController
                        .getSpecialtyById(searchResult.specialty);
                // A new renderer is built for every tap and kept in the field so onBackPressed can
                // shrink it.
                providerDetailRenderer = new ProviderDetailRenderer(providerDetailRelativeLayout,
                        searchResult, ProviderSearchActivity.this, providerSearchViewFlipper, 3,
                        searchResultsFeed);
                try {
                    providerDetailRenderer.render(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Replaces the adapter each time, so the list always matches the feed passed in.
        providerListView.setAdapter(providerListAdapter);

        //Head on over to the list view
        gotoListView(showMapButton);
    }

    /**
     * Calculate distance from the given points.
     * @param searchResults 
     * @param searchParameters
     */
    private void calculateDistanceFrom(List<SearchResult> searchResults,
            SearchParameters searchParameters) {
        // Fixed to miles, so calculateMetricValue always divides by metres per mile here.
        final String defaultMetric = "mls";
        if (searchResults != null) {
            Location searchResultLocation = null;
            Location paramLocation = null;
            float returned = -1f;
            for (SearchResult searchResult : searchResults) {
                // Each result's latitude and longitude strings are parsed into a Location; a value
                // that does not parse throws NumberFormatException out of this method.
                searchResultLocation = new Location("network");
                searchResultLocation.setLatitude(Double
                        .parseDouble(searchResult.searchResultLocation.latitude));
                searchResultLocation.setLongitude(Double
                        .parseDouble(searchResult.searchResultLocation.longitude));
                paramLocation = new Location("network");
                paramLocation.setLatitude(Double.parseDouble(searchParameters.latitude));
                paramLocation.setLongitude(Double.parseDouble(searchParameters.longitude));
                // distanceTo gives metres between the search point and the result, which is then
                // turned into miles with one decimal.
                returned = paramLocation.distanceTo(searchResultLocation);
                searchResult.distance = calculateMetricValue(returned, defaultMetric);
            }
            // Sorts in ascending order of distance, so the nearest result comes first.
            Collections.sort(searchResults, new Comparator<SearchResult>() {

                public int compare(SearchResult lArg, SearchResult rArg) {
                    int returnInt = 1;
                    if (lArg != null && lArg.distance != null)
                        returnInt = lArg.distance.compareTo(rArg.distance);
                    return returnInt;
                }
            });
        }
    }

    /**
     * Turns metres into kilometres for "kms", ignoring case, and into miles for any other value,
     * rounded half-up to one decimal. 3218.688 metres gives 2.0 miles, and 2500 metres with "kms"
     * gives 2.5.
     */
    private BigDecimal calculateMetricValue(float distance, String metric) {
        BigDecimal returnBigDecimal = new BigDecimal(distance);
        BigDecimal divider = null;
        if ("kms".equalsIgnoreCase(metric)) {
            divider = new BigDecimal("1000");
        } else {
            divider = new BigDecimal("1609.344");
        }

        // Scale 1 with ROUND_HALF_UP means 1.25 km becomes 1.3 and 1.24 becomes 1.2.
        return returnBigDecimal.divide(divider, 1, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Shows flipper child 1 with the list title, which is loaded once and then reused.
     */
    private void gotoListView(boolean showMapButton) {
        if (listViewCentreTitle == null)
            listViewCentreTitle = getString(R.string.listViewCentreTitle);
        titleCenter.setText(listViewCentreTitle);
        if (showMapButton)
            listMapButton.setVisibility(View.VISIBLE);
        else
        	listMapButton.setVisibility(View.INVISIBLE);
        // Child 1 is the list; clearing showMapView means back from the list returns to the search
        // form.
        providerSearchViewFlipper.setDisplayedChild(1);
        showMapView = false;
    }

    /**
     * Returns to child 0 with the title strip hidden and the feedLinkKey title, the same state the
     * screen starts in.
     */
    private void gotoSearchView() {
    	providerSearchTitleLayout.setVisibility(View.GONE);
        titleCenter.setText(feedLinkKey);
        listMapButton.setVisibility(View.INVISIBLE);
        providerSearchViewFlipper.setDisplayedChild(0);
        showMapView = false;
    }

    /**
     * Draws the markers from the stored feed and shows flipper child 2; the map button is hidden
     * because the map is already on screen.
     */
    private void gotoMapView() {
        //Show the map-view title bar if we appear to be coming in on the search view.
        if (providerSearchTitleLayout.getVisibility() == View.GONE) {
        	providerSearchTitleLayout.setVisibility(View.VISIBLE);
        }
        //Render the search results on the map as well
        drawSearchResults();
        titleCenter.setText(getString(R.string.mapViewTitle));
        listMapButton.setVisibility(View.INVISIBLE);
        providerSearchViewFlipper.setDisplayedChild(2);
        // Cleared here as well, so back from the map goes to the list, not to the map again.
        showMapView = false;
    }

    /*(non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Back steps one level at a time: leave from the form, go from the list to the map or the
        // form, and go from child 2 or 3 to the map or the list.
        switch (providerSearchViewFlipper.getDisplayedChild()) {
            case 0:
                super.onBackPressed();
                break;
            case 1:
                // showMapView is true only when setShowMapView ran after the last goto call.
                if (showMapView)
                    gotoMapView();
                else
                    gotoSearchView();
                break;
            case 2:
            case 3:
                // The detail renderer is asked to shrink before the view changes, when one exists.
                if (providerDetailRenderer != null)
                    providerDetailRenderer.shrinkIfNecessary();
                if (showMapView)
                    gotoMapView();
                else
                    showListViewForResults(
                            providerSearchController.getSearchResultsFeed(),
                            providerSearchController.getSearchResultsFeed().getAllResults(), true);
                break;
        }
    }

    /**
     * Flags that the map view should be shown on back navigation.
     */
    public void setShowMapView() {
        // Makes the next back press return to the map; any goto call clears it again.
        this.showMapView = true;
    }

    /**
     * Gets the State Name for the given State Id in the cache.
     * @param stateId
     * @return state.
     */
    public String getStateById(String stateId) {
        String stateName = null;
        if (providerSearchController != null)
            stateName = providerSearchController.getStateById(stateId);

        return stateName;
    }
    
    /**
     * Reverse-geocodes the coordinates stored by LXLocationManager into a state abbreviation, or
     * null when the geocoder finds no address. Parsing or geocoding failures are thrown, so
     * callers wrap this call in try/catch.
     */
    private String getCurrentState() throws Exception {
        LXLocationManager lxLocationManager = LXLocationManager.getInstance();
        String lat = lxLocationManager.getLatitude();
        String lon = lxLocationManager.getLongitude();
        Geocoder geocoder = new Geocoder(getApplicationContext());
        List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(lat),
                Double.parseDouble(lon), 1);
        String state = null;
        if (addresses != null && !addresses.isEmpty()) {
            Address address = addresses.get(0);
            Log.d(ProviderSearchActivity.class.getSimpleName(), "Address Admin Area: "+address.getAdminArea());
            // An admin area longer than two characters is treated as a full state name and
            // abbreviated; a shorter one is taken as an abbreviation already.
            if (address.getAdminArea().length() > 2)
                state = StateUtil.getAbbreviatonForStateName(address.getAdminArea());
            else
                state = address.getAdminArea();
        }
        return state;
    }
}
